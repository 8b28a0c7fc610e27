/*
 * Pages through a fixed array of 13 background drawables in a ViewPager. Each page is inflated
 * from item_background with its image set, added to the container and returned as its own key
 * object; destroying a page removes that same view from the container.
 */
package com.garmerex.offline.mp3.music.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmerex.andlocalmusic.R;

public class BackgroundPagerAdapter extends PagerAdapter {

	/**
	 * Page order and page count both come from this array; position n shows backgrounds[n].
	 */
	public static final int[] backgrounds = {
			R.drawable.bg1, R.drawable.bg2,
			R.drawable.bg3, R.drawable.bg4,
			R.drawable.bg5, R.drawable.bg6,
			R.drawable.bg7, R.drawable.bg8,
			R.drawable.bg9, R.drawable.bg10,
			R.drawable.bg11, R.drawable.bg12,
			R.drawable.bg13
	};
	
	Context context;
	LayoutInflater inflater;

	public BackgroundPagerAdapter(Context context) {
		this.context = context;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return backgrounds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		// The page object returned by instantiateItem is the view itself, so identity is the
		// match.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		View itemView = inflater.inflate(R.layout.item_background, container,
				false);

		ImageView backgroundView = (ImageView) itemView.findViewById(R.id.iv_background);
		backgroundView.setImageResource(backgrounds[position]);

		container.addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast requires the root of item_background to be a RelativeLayout.
		container.removeView((RelativeLayout) object);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void destroyItem(View container, int position, Object object) {
		// The older View-based callback logs the position and removes the page view from the
		// ViewPager.
		Log.d("main", "garbaging imageview at: " + position);
		((ViewPager) container).removeView((View) object);
	}
}
