package com.baidu.wangmeng.remote;

/**
 * Each size carries an int code, 0 to 4 in declaration order.
 */
public enum AdSize {

	SIZE_20x3(0),
	SIZE_20x2(1),
	SIZE_20x5(2),
	SIZE_1x1(3),
	SIZE_SCREEN(4);

	private int value;

	private AdSize(int value) {

		this.value = value;
	}

	public int getValue() {
		return this.value;
	}
}
