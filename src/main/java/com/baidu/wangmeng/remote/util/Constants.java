/*
 * Holds SDK-wide values: fixed version and OS name strings, a mutable build code, and a shared
 * integer-to-name map with its counter.
 */
package com.baidu.wangmeng.remote.util;

import java.util.HashMap;
import java.util.Map;

public final class Constants {

	public static final Object version = "1.0";
	public static final Object osName = "android";
	public static int buildCode = 3468;

	public static final Map<Integer, String> idNameMap = new HashMap<Integer, String>();
	public static int counter = 0;
}
