/*
 * Holds one popup row's values, set once in the constructor; QuickAction reads these fields
 * directly to build the row and to report a tap.
 */
package com.velvoria.sapiens;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: its id, title and icon.
 */
public class ActionItem {

	final int actionId;
	final String title;
	final Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}
}
