/*
 * Stand-in for the outside location library, which can't be had here: only what the SDK calls.
 */
package com.baidu.location;

/** Immediat: one location on request; Background: updates every time span. */
public enum LocServiceMode {
	Immediat, Background
}
