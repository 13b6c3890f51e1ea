/*
 * Stand-in for the outside location library, which can't be had here: only what the SDK calls.
 */
package com.baidu.location;

/** Told in Background mode that a new location can be fetched with getLocation(). */
public interface LocationChangedListener {
	void onLocationChanged();
}
