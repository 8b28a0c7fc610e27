/*
 * Lets the user page through wallpaper choices and pick one. A ViewPager fed by
 * BackgroundPagerAdapter shows the choices, and the previous and next arrows step one page at a
 * time and hide at the two end pages. The set button returns the chosen value to the calling
 * activity, saves the same value to private preferences, and then closes.
 */
package com.garmerex.offline.mp3.music.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.garmerex.andlocalmusic.R;
import com.garmerex.offline.mp3.music.adapter.BackgroundPagerAdapter;
import com.garmerex.offline.mp3.music.ui.Animations;

public class BgChooserActivity extends AppCompatActivity {

    BackgroundPagerAdapter wallpaperAdapter;
    ViewPager viewPager;
    ImageButton previousButton;
    ImageButton nextButton;
    Button setButton;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        setContentView(R.layout.activity_bgchooser);

        viewPager = (ViewPager) findViewById(R.id.vp_bg_chooser);
        previousButton = (ImageButton) findViewById(R.id.iv_pre_bg);
        nextButton = (ImageButton) findViewById(R.id.iv_next_bg);
        setButton = (Button) findViewById(R.id.btn_set_bg);
        // Page 0 is shown first and onPageSelected does not fire for the initial page, so the
        // previous arrow has to be hidden here by hand.
        previousButton.setVisibility(View.GONE);

        wallpaperAdapter = new BackgroundPagerAdapter(this);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Only the two end pages hide an arrow, and every other page shows both. Stepping
                // from 1 to 0 hides previous while next keeps the visibility it had. Moving from
                // 12 back to 11 falls into the default case and shows both again. Page 12 is
                // treated as the last page.
                switch (position) {
                    case 0:
                        //index 0, hide previous button
                        previousButton.setVisibility(View.GONE);
                        break;
                    case 12:
                        //index max, hide next button
                        nextButton.setVisibility(View.GONE);
                        break;
                    default:
                        previousButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        viewPager.setAdapter(wallpaperAdapter);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                // ViewPager clamps the target to the adapter's range, and the true argument makes
                // it scroll smoothly instead of jumping.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            }
        });

        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(Animations.fadeAnimation);
                Intent data = new Intent();
                // The extra and the preference both hold the int stored in the adapter's
                // backgrounds array at the current page, not the page position itself.
                data.putExtra("SELECTED_WALLPAPER", BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()]);
                // Result code 2 is what the calling activity has to match; it is not RESULT_OK.
                setResult(2, data);

                SharedPreferences prefs = getSharedPreferences("com.garmerex.andlocalmusic.WALLPAPER_PREF", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("WALLPAPER_INDEX", BackgroundPagerAdapter.backgrounds[viewPager.getCurrentItem()]);
                // apply() writes in the background, so finishing right after does not wait for the
                // write.
                editor.apply();

                BgChooserActivity.this.finish();
            }
        });
    }


}
