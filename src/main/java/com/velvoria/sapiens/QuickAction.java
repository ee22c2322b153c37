/*
 * Builds a focusable popup around a vertical LinearLayout and adds one TextView row per
 * ActionItem. The list and the rows are kept in the same order, so a row's position is also its
 * index for getActionItem. Items are added first, then show places the popup below an anchor. A
 * tap closes the popup, then calls whatever listener is set at that moment.
 */
package com.velvoria.sapiens;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A popup menu shown at an anchor view, one row (icon and title) per ActionItem. A tap on a row
 * closes it and tells the listener the row's position and action id.
 */
public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private final ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener mItemClickListener;

	public QuickAction(Context context) {
		mContext = context;
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(LinearLayout.VERTICAL);
		mTrack.setBackgroundColor(Color.rgb(66, 66, 66));
		// The last argument makes the popup focusable, so it takes key and touch focus while it is
		// shown.
		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// with a background, a touch outside the popup closes it
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		mWindow.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		// The position is the list size before the add, so the first item gets 0 and each row
		// reports the same index that getActionItem takes.
		final int pos = actionItems.size();
		actionItems.add(action);

		TextView row = new TextView(mContext);
		row.setText(action.title);
		row.setTextColor(Color.WHITE);
		row.setCompoundDrawablesWithIntrinsicBounds(action.icon, null, null, null);
		row.setCompoundDrawablePadding(8);
		row.setPadding(16, 12, 16, 12);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mWindow.dismiss();
				if (mItemClickListener != null) {
					// The position and id were captured when the row was added, so rows added
					// later do not change what this row reports; with no listener set, a tap only
					// closes the popup.
					mItemClickListener.onItemClick(QuickAction.this, pos, action.actionId);
				}
			}
		});
		mTrack.addView(row);
	}

	public ActionItem getActionItem(int pos) {
		// A position that was never added throws IndexOutOfBoundsException.
		return actionItems.get(pos);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}

	/**
	 * 0 shows the popup without animation; any other style uses the platform's dialog animation.
	 */
	public void setAnimStyle(int animStyle) {
		mWindow.setAnimationStyle(animStyle == 0 ? 0 : android.R.style.Animation_Dialog);
	}
}
