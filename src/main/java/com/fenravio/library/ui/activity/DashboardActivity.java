/*
 * Home screen with three tiles that start the bookshelf, download and settings activities. After
 * the content view is inflated, the inner DashboardDisplay reads the display metrics and the tile
 * fields to resize every tile to one square size taken from the screen. On high-density screens it
 * also moves the logo's margins. Up navigation is hidden because there is no parent.
 */
package com.fenravio.library.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenravio.library.R;
import com.fenravio.library.ui.activity.bookshelf.BookshelfActivity;
import com.fenravio.library.ui.activity.settings.SettingsActivity;
import com.drarerio.android.framework.util.SystemUtils;

public class DashboardActivity extends BaseActivity {


    public static Intent createIntent(Context context) {
        return new Intent(context, DashboardActivity.class);
    }
    @Override
    protected String getDisplayTitle() {
        return   this.getString(R.string.ui_home_title);
    }

    @Override
    protected boolean hasParentActivity(){
        return false;
    }

    LinearLayout bookshelfBtn;
    LinearLayout downloadBtn;
    LinearLayout settingsBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Base onCreate turned home-as-up on and then set the options to custom-view only. These
        // calls keep home and up off and turn the native title back on alongside the custom view.
        getActionBar().setDisplayHomeAsUpEnabled(false);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setDisplayShowTitleEnabled(true);
        // Must precede the findViewById calls, which return null until the layout is set.
        this.setContentView(R.layout.activity_dashboard);
        bookshelfBtn = (LinearLayout)findViewById(R.id.btn_book_shelf);
        bookshelfBtn.setClickable(true);
        bookshelfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(BookshelfActivity.createIntent(DashboardActivity.this));
            }
        });
        downloadBtn = (LinearLayout) findViewById(R.id.btn_download);
        downloadBtn.setClickable(true);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(DownloadActivity.createIntent(DashboardActivity.this));
            }
        });
        settingsBtn= (LinearLayout) findViewById(R.id.btn_settings);
        settingsBtn.setClickable(true);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SettingsActivity.createIntent(DashboardActivity.this));
            }
        });

        // Runs last because DashboardDisplay reads the three tile fields assigned above.
        adjustLayout();


    }

    private void adjustLayout(){
        DashboardDisplay display = new DashboardDisplay(getResources().getDisplayMetrics());
        display.optimizeLayout();
    }

    /**
     * Inner, non-static class, so it can call the activity's findViewById and getWindowManager and
     * read its tile fields.
     */
    protected class DashboardDisplay{
        private DisplayMetrics dm;

        public DashboardDisplay (DisplayMetrics metrics){
                this.dm = metrics;
        }

        public void optimizeLayout(){
            // The values are pixels, dp times density. At high density (1.5), 5 rounds from 7.5 to
            // 8 and 15 rounds from 22.5 to 23.
            if(dm.densityDpi == DisplayMetrics.DENSITY_HIGH){
                ImageView imgLogo = (ImageView) findViewById(R.id.img_logo);
                if(imgLogo!=null){
                    int marginTopDP = Math.round(5*dm.density);
                    int marginLeftDP = Math.round(15*dm.density);
                    int marginBottomDP= Math.round(5*dm.density);
                    int marginRightDP = 0;

                    // Copying the existing params keeps the logo's width and height. The cast type
                    // assumes the logo sits in a LinearLayout.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    imgLogo.getLayoutParams());
                            lp.setMargins(marginLeftDP, marginTopDP, marginRightDP, marginBottomDP);
                    imgLogo.setLayoutParams(lp);
                }

            }
            float multiplier;
            Display display;
            Point size;
            int width;
            int height;
            int realSize;
            if(SystemUtils.isTablet(DashboardActivity.this))
            {
                multiplier = 1.8f;
            }else{
                multiplier = 2.00f;
            }
            display = getWindowManager().getDefaultDisplay();
            size = new Point();
            display.getSize(size);
            // The cast applies to the float product before the integer division. For a 1080x1920
            // phone with multiplier 2.0: width = 2160/9 = 240 and height = 3840/9 = 426.
            width = (int) (multiplier*size.x)/9;
            height = (int) (multiplier*size.y)/9;
            // The tiles are square, with a side taken from the larger result. For the example
            // above the side is 426 px.
            realSize = max(width, height);
            // The params object is changed in place without setLayoutParams; the new size applies
            // at the first layout pass, which comes after onCreate. Both branches set the same
            // values and differ only in the cast.
            if(isLinearLayout(bookshelfBtn))
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) bookshelfBtn.getLayoutParams();
                params.height = realSize;
                params.width = realSize;

            }else{
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)bookshelfBtn.getLayoutParams();
                params.height = realSize;
                params.width = realSize;
            }
            if(isLinearLayout(settingsBtn))
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) settingsBtn.getLayoutParams();
                params.height = realSize;
                params.width = realSize;

            }else{
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)settingsBtn.getLayoutParams();
                params.height = realSize;
                params.width = realSize;
            }
            if(isLinearLayout(downloadBtn))
            {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) downloadBtn.getLayoutParams();
                params.height = realSize;
                params.width = realSize;

            }else{
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)downloadBtn.getLayoutParams();
                params.height = realSize;
                params.width = realSize;
            }
        }

        private int max(int num1, int num2){
            return num1>num2?num1:num2;
        }
        /**
         * Any params that are not LinearLayout.LayoutParams go to the RelativeLayout cast.
         */
        private boolean isLinearLayout(View v){
            return (v.getLayoutParams() instanceof  LinearLayout.LayoutParams);
        }

    }

}
