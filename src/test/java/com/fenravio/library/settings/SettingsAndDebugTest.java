/*
 * Checks the language setting reached from the home screen's Settings tile and the figures the
 * debug screen shows. chooseLanguage opens the language row's choice dialog and clicks an item,
 * after which the settings screen, the stored preference and newly built home screens all show
 * that language. The French test then resets the locale and resource qualifiers to English to show
 * the stored choice is applied again. restoreLanguage runs after every test to reset the default
 * locale and clear the shared preferences, so a chosen language never carries into another test.
 */
package com.fenravio.library.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravio.library.R;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.activity.DashboardActivity;
import com.fenravio.library.ui.activity.DebugActivity;
import com.fenravio.library.ui.activity.settings.SettingsActivity;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Settings (language) from the home screen, and the debug screen's display figures (shown with
 * two decimals for the densities).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndDebugTest {

    @After
    public void restoreLanguage() {
        Locale.setDefault(Locale.US);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void choosingFrenchShowsFrenchUntilEnglishIsChosen() {
        Activity settings = openSettings();
        assertScreen(settings, "Settings", "Language", "English");

        // Item 1 in the language choice list is French, as the stored "fr" confirms.
        chooseLanguage(settings, 1);
        assertEquals("fr", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString(BaseActivity.LANGUAGE_PREF_KEY, null));
        assertScreen(settings, "Paramètres", "Langue", "Français");
        // A home screen built after the choice shows its title in French too.
        assertEquals("Bibliothèque", title(Robolectric.buildActivity(DashboardActivity.class).setup().get()));

        // A new process starts in the device's language (English); the stored choice is applied again.
        Locale.setDefault(Locale.US);
        // Resets the resource configuration to US English, as for a newly started process.
        RuntimeEnvironment.setQualifiers("en-rUS");
        Activity again = openSettings();
        assertScreen(again, "Paramètres", "Langue", "Français");
        // Item 0 switches back to English.
        chooseLanguage(again, 0);
        assertScreen(again, "Settings", "Language", "English");
        assertEquals("Library", title(Robolectric.buildActivity(DashboardActivity.class).setup().get()));
    }

    @Test
    public void debugScreenShowsDisplayMetrics() {
        Activity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        DisplayMetrics dm = debug.getResources().getDisplayMetrics();
        assertEquals(String.valueOf(dm.widthPixels), text(debug, R.id.txt_debug_wpx));
        assertEquals(String.valueOf(dm.heightPixels), text(debug, R.id.txt_debug_hpx));
        // Densities are parsed back to float and compared within 0.01, so the rounded text still
        // matches.
        assertEquals(dm.density, Float.parseFloat(text(debug, R.id.txt_debug_density)), 0.01);
        assertEquals(dm.scaledDensity, Float.parseFloat(text(debug, R.id.txt_debug_sdensity)), 0.01);
        // Pixel sizes and densityDpi must match their integer text exactly.
        assertEquals(String.valueOf(dm.densityDpi), text(debug, R.id.txt_debug_density_dpi));
    }

    /** Home, then its Settings tile, then the screen that tile started. */
    private static Activity openSettings() {
        // Goes through the home screen's Settings tile and checks it started SettingsActivity
        // before building that screen from the started intent.
        Activity home = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        home.findViewById(R.id.btn_settings).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    private static void chooseLanguage(Activity settings, int index) {
        languageRow(settings).performClick();
        // Idles after the click so the choice dialog shows, and again after picking an item so the
        // change is applied.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View languageRow(Activity settings) {
        // The settings list is the content view's first child, and its first row is the language
        // setting.
        ListView list = (ListView) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        // Idling for 100 ms lets pending and delayed layout run so the list has child rows to
        // return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(0);
    }

    private static void assertScreen(Activity settings, String title, String setting, String desc) {
        // Reads the row first, which idles, so title and row texts reflect the latest choice.
        View row = languageRow(settings);
        assertEquals(title, title(settings));
        assertEquals(setting, ((TextView) row.findViewById(R.id.txt_settings_title)).getText().toString());
        assertEquals(desc, ((TextView) row.findViewById(R.id.txt_settings_desc)).getText().toString());
    }

    private static String title(Activity activity) {
        // The title is the ab_title text in the action bar's custom view, not the activity title.
        return ((TextView) activity.getActionBar().getCustomView().findViewById(R.id.ab_title)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
