package com.baidu.wangmeng.remote.util;

import android.util.Log;

/**
 * The SDK's log: each call joins its arguments with spaces (a Throwable adds its stack trace) and
 * writes them under one tag, at the level its name says.
 */
public final class Logger {
	public static final String TAG = "WangmengSdk";

	public static void log(Object... args) {
		Log.d(TAG, join(args));
	}

	public static void debug(Object... args) {
		Log.d(TAG, join(args));
	}

	public static void info(Object... args) {
		Log.i(TAG, join(args));
	}

	public static void warn(Object... args) {
		Log.w(TAG, join(args));
	}

	public static void logError(Object... args) {
		Log.e(TAG, join(args));
	}

	private static String join(Object... args) {
		StringBuilder builder = new StringBuilder();
		for (Object arg : args) {
			if (builder.length() > 0) {
				builder.append(' ');
			}
			if (arg instanceof Throwable) {
				builder.append(Log.getStackTraceString((Throwable) arg));
			} else {
				builder.append(arg);
			}
		}
		return builder.toString();
	}
}
