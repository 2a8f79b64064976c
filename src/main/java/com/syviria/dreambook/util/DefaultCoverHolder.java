/*
 * Builds one rounded default book cover from the default_pic resource, using the
 * book_item_bg_radius dimension as the corner radius, and shares it through a lazily created
 * singleton.
 */
package com.syviria.dreambook.util;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.syviria.dreambook.R;

public class DefaultCoverHolder {
	private static DefaultCoverHolder instance;
	private Drawable defaultCover;
	private BitmapRounder rounder;

	public static DefaultCoverHolder getInstance(Context context) {
		// Only the first call's context is used. Later contexts are ignored because the cover is
		// built once, in the constructor.
		if (null == instance) {
			instance = new DefaultCoverHolder(context);
		}
		return instance;
	}

	public DefaultCoverHolder(Context context) {
		rounder = new BitmapRounder((int) context.getResources().getDimension(R.dimen.book_item_bg_radius));
		defaultCover = new BitmapDrawable(rounder.transform(
				BitmapFactory.decodeResource(context.getResources(), R.drawable.default_pic)));
	}

	public Drawable getDefaultCover() {
		return defaultCover;
	}

}
