/*
 * Declares what a fragment supplies for its first custom action bar item: its kind, drawable, text
 * and click handler.
 */
package com.fenravio.library.ui.fragment;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.fenravio.library.ui.activity.BaseActivity;

public interface CustomABMenuFragment {

	public abstract BaseActivity.ActionBarMenuItemType getActionBarMenu1Type();

	/**
	 * The bookshelf fragment returns null here because its item is text.
	 */
	public abstract Drawable getActionBarMenu1Drawable();

	public abstract String getActionBarMenu1Text();

	public abstract View.OnClickListener getActionBarMenu1OnClickListener();

}
