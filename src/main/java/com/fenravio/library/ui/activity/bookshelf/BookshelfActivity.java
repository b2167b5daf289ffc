/*
 * Opens the bookshelf screen. createIntent builds the launch intent, getDisplayTitle gives
 * BaseActivity its title, and onCreate fills the whole content area with a BookShelfFragment.
 */
package com.fenravio.library.ui.activity.bookshelf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.fenravio.library.R;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.fragment.BookShelfFragment;

/**
 * Holds the BookShelfFragment, whose Edit item BaseActivity.onAttachFragment puts in the action
 * bar.
 */
public class BookshelfActivity extends BaseActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, BookshelfActivity.class);
    }

    @Override
    protected String getDisplayTitle() {
        return getString(R.string.ui_bookshelf_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragment it already holds. Adding only
        // when there is no saved state avoids a duplicate bookshelf on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, BookShelfFragment.newInstance())
                    .commit();
        }
    }
}
