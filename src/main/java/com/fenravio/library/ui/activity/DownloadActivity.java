/*
 * Opens the download screen. createIntent builds the launch intent, getDisplayTitle gives
 * BaseActivity its title, and onCreate fills the whole content area with a DownloadFragment.
 */
package com.fenravio.library.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenravio.library.R;
import com.fenravio.library.ui.fragment.DownloadFragment;

/**
 * Holds the DownloadFragment, whose refresh item BaseActivity.onAttachFragment puts in the action
 * bar.
 */
public class DownloadActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadActivity.class);
    }

    @Override
    protected String getDisplayTitle() {
        return getString(R.string.ui_download_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the existing fragment. Adding only when
        // there is no saved state keeps a second copy from stacking on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, DownloadFragment.newInstance())
                    .commit();
        }
    }
}
