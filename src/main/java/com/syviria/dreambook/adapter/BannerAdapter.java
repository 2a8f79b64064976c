/*
 * Feeds banner images to a Gallery and makes it loop: with two or more banners it reports
 * Integer.MAX_VALUE items and maps each position back onto the list by remainder, so scrolling
 * never reaches an end. Images are loaded through the application's FinalBitmap instance, with the
 * hosting activity's banner shadow bitmap passed in both bitmap slots of display.
 */
package com.syviria.dreambook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.syviria.dreambook.MainApplication;
import com.syviria.dreambook.R;
import com.syviria.dreambook.activity.MainManageActivity;
import com.syviria.dreambook.model.PressBanner;
import com.syviria.dreambook.util.AppUtils2;

import java.util.List;

import net.tsz.afinal.FinalBitmap;

public class BannerAdapter extends BaseAdapter {

	private Context context = null;
	private FinalBitmap bitmapLoader = null;
	private int count = 0;
	private List<PressBanner> banners = null;
	private Bitmap defaultBitmap = null;

	public BannerAdapter(List<PressBanner> banners, Context ctx) {
		context = ctx;
		this.banners = banners;
		// The count is taken once here, so later changes to the list are not seen by getCount or
		// the remainder lookups.
		count = banners.size();
		bitmapLoader = ((MainApplication) context.getApplicationContext()).getBitmapLoader();
		// The context must be a MainManageActivity, or this cast throws.
		defaultBitmap = ((MainManageActivity)context).getBannerShadow();
	}

	@Override
	public int getCount() {
		return count > 1 ? Integer.MAX_VALUE : count;
	}

	@Override
	public Object getItem(int position) {
		// Example: with 3 banners, position 7 gives 7 % 3 = 1, the second banner.
		return banners.get(position % count);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View grid = convertView;
		
		if (grid == null) {
			grid = LayoutInflater.from(context).inflate(R.layout.banner_item, null);
			grid.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		ImageView image = (ImageView) grid.findViewById(R.id.gallery_image);
		if(count != 0){
		bitmapLoader.display(image, AppUtils2.getInstance().encodeUrl(banners.get(position
				% count).getBannerURL()), defaultBitmap, defaultBitmap);
		}
		return grid;
	}
}
