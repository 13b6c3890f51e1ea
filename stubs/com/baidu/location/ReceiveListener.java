/*
 * Stand-in for the outside location library, which can't be had here: only what the SDK calls.
 */
package com.baidu.location;

/** Gets each location as JSON: content.point.x longitude, content.point.y latitude, content.radius accuracy. */
public interface ReceiveListener {
	void onReceive(String location);
}
