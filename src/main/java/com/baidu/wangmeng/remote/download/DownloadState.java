package com.baidu.wangmeng.remote.download;

import android.content.Context;
import android.os.Handler;

import com.baidu.wangmeng.remote.util.CommonUtil;
import com.baidu.wangmeng.remote.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;

/**
 * One resumable download of key (its url) into path. It tells the handler what=1, obj=key as its
 * progress grows and what=2, obj=path once the file is complete.
 */
final class DownloadState {
	final String key;
	final String path;
	volatile long size;
	volatile long downloaded;
	volatile long lastTime;
	private final ExecutorService executor;
	private final Context context;
	private final Handler handler;
	private volatile boolean running = false;
	private volatile boolean stopped = false;

	DownloadState(String key, long size, String path, ExecutorService executor, Context context,
			Handler handler) {
		this.key = key;
		this.size = size;
		this.path = path;
		this.executor = executor;
		this.context = context;
		this.handler = handler;
		this.lastTime = System.currentTimeMillis();
	}

	/** The bytes already in the file, and the file's size as the server gives it. */
	Probe probe() {
		int fileSize = -1;
		try {
			HttpURLConnection connection = CommonUtil.openConnection(context, key, 40000, 60000);
			connection.setRequestMethod("HEAD");
			fileSize = connection.getContentLength();
			connection.disconnect();
		} catch (IOException e) {
			Logger.log("DownloadState.probe", key, e);
		}
		if (fileSize > 0) {
			size = fileSize;
		}
		return new Probe(new File(path).length(), fileSize);
	}

	void begin() {
		running = true;
		stopped = false;
		lastTime = System.currentTimeMillis();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					fetch();
				} catch (IOException e) {
					Logger.log("DownloadState.fetch", key, e);
				} finally {
					running = false;
				}
			}
		});
	}

	boolean isRunning() {
		return running;
	}

	void stop() {
		stopped = true;
	}

	/** Fetches the rest of the file from downloaded on, or all of it when the server ignores Range. */
	private void fetch() throws IOException {
		if (downloaded < size) {
			HttpURLConnection connection = CommonUtil.openConnection(context, key, 40000, 60000);
			connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
			boolean append = connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
			if (!append) {
				downloaded = 0;
			}
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(path, append);
			try {
				byte[] buffer = new byte[8192];
				long percent = -1;
				int length;
				while (!stopped && (length = in.read(buffer)) != -1) {
					out.write(buffer, 0, length);
					downloaded += length;
					lastTime = System.currentTimeMillis();
					if (downloaded * 100 / size != percent) {
						percent = downloaded * 100 / size;
						handler.obtainMessage(1, key).sendToTarget();
					}
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
		}
		if (!stopped && downloaded >= size) {
			handler.obtainMessage(1, key).sendToTarget();
			handler.obtainMessage(2, path).sendToTarget();
		}
	}
}
