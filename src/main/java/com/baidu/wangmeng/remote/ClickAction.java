package com.baidu.wangmeng.remote;

/**
 * What a click on an ad does. Each action carries an int code, 0 to 4 in declaration order; an
 * unknown code opens the landing page.
 */
public enum ClickAction {

	LANDING_PAGE(0),
	DL(1),
	MAIL(2),
	PHONE(3),
	SMS(4);

	private int value;

	private ClickAction(int value) {
		this.value = value;
	}

	public static ClickAction fromCode(int code) {
		for (ClickAction action : values()) {
			if (action.value == code) {
				return action;
			}
		}
		return LANDING_PAGE;
	}
}
