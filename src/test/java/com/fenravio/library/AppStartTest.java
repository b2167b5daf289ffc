/*
 * Gets the launch intent the package manager gives for this app and builds DashboardActivity with
 * it through Robolectric's full setup. It then checks the application class, the action bar title
 * and the tile labels. Each tile is clicked in turn on the same home activity, and the intent it
 * started is checked against the expected screen. The visible texts are gathered by walking the
 * window's view tree.
 */
package com.fenravio.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenravio.library.ui.activity.DashboardActivity;
import com.fenravio.library.ui.activity.DownloadActivity;
import com.fenravio.library.ui.activity.bookshelf.BookshelfActivity;
import com.fenravio.library.ui.activity.settings.SettingsActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would: the manifest's application, then its MAIN/LAUNCHER activity.
 * Prints what the first screen shows (the README's start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsHomeAndEachTileOpensItsScreen() {
        // The application has already been created when the test body runs, so its topic
        // subscriptions, in this order, are checked first.
        assertEquals(Arrays.asList("library_all", "library_android"),
                FirebaseMessaging.getInstance().getSubscribedTopics());

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Null here means no activity is declared with the launcher filter.
        assertNotNull(launch);
        Activity home = Robolectric.buildActivity(DashboardActivity.class, launch).setup().get();
        assertEquals(FenraVioApplication.class, home.getApplication().getClass());

        TextView title = (TextView) home.getActionBar().getCustomView().findViewById(R.id.ab_title);
        List<String> texts = new ArrayList<String>();
        collectVisibleTexts(home.getWindow().getDecorView(), texts);
        System.out.println("Title: " + title.getText());
        System.out.println("Visible texts: " + texts);

        assertEquals("Library", title.getText().toString());
        // containsAll ignores order and any other texts on screen.
        assertTrue(texts.containsAll(Arrays.asList("Bookshelf", "Download", "Settings")));

        assertTileOpens(home, R.id.btn_book_shelf, BookshelfActivity.class);
        assertTileOpens(home, R.id.btn_download, DownloadActivity.class);
        assertTileOpens(home, R.id.btn_settings, SettingsActivity.class);
    }

    private static void assertTileOpens(Activity home, int tileId, Class<?> screen) {
        home.findViewById(tileId).performClick();
        // getNextStartedActivity consumes the intent, so each call sees only the one started by
        // this click.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
    }

    private static void collectVisibleTexts(View view, List<String> texts) {
        // A hidden or gone view skips its whole subtree, even children that are themselves
        // VISIBLE. Empty texts are skipped too, and texts are added parent first, then children in
        // index order.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectVisibleTexts(group.getChildAt(i), texts);
            }
        }
    }
}
