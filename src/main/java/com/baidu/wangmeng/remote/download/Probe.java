package com.baidu.wangmeng.remote.download;

/**
 * What a download learns before it begins: the bytes already on disk and the file's size on the
 * server (0 or less when unknown).
 */
final class Probe {
	private final long offset;
	private final int fileSize;

	Probe(long offset, int fileSize) {
		this.offset = offset;
		this.fileSize = fileSize;
	}

	long getOffset() {
		return offset;
	}

	int getFileSize() {
		return fileSize;
	}
}
