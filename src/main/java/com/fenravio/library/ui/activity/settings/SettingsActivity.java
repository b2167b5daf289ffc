/*
 * Shows a settings list built by createSettings and answers a row click with a dialog of
 * languages. Codes and names come from two parallel string arrays, language_codes and
 * language_names, paired by index. After a pick, changeLanguage receives the chosen code, and the
 * title and list are rebuilt from resources.
 */
package com.fenravio.library.ui.activity.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.fenravio.library.R;
import com.fenravio.library.data.model.LanguageObject;
import com.fenravio.library.data.model.SettingsObject;
import com.fenravio.library.ui.activity.BaseActivity;
import com.fenravio.library.ui.adapter.SettingsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's settings; the one setting is the language, shown by the name of the current
 * language.
 */
public class SettingsActivity extends BaseActivity implements SettingsAdapter.SettingsAdapterListener {

    private SettingsAdapter mAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    @Override
    protected String getDisplayTitle() {
        return getString(R.string.ui_settings_title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        setContentView(listView);

        mAdapter = new SettingsAdapter(this, createSettings());
        mAdapter.setListener(this);
        listView.setAdapter(mAdapter);
    }

    @Override
    public void onSettingClicked(int position) {
        // The clicked position is ignored, so any row opens the language dialog. codes is final so
        // the listener can read it, and which indexes it in step with names.
        final String[] codes = getResources().getStringArray(R.array.language_codes);
        String[] names = getResources().getStringArray(R.array.language_names);
        new AlertDialog.Builder(this)
                .setTitle(R.string.ui_settings_language)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        changeLanguage(codes[which]);
                        // Show this screen again in the chosen language.
                        setTitle(getDisplayTitle());
                        mAdapter.setData(createSettings(), true);
                    }
                })
                .show();
    }

    private List<SettingsObject> createSettings() {
        String[] codes = getResources().getStringArray(R.array.language_codes);
        String[] names = getResources().getStringArray(R.array.language_names);
        ArrayList<LanguageObject> languages = new ArrayList<LanguageObject>();
        // The loop runs over codes, so names needs at least as many entries or it throws
        // ArrayIndexOutOfBoundsException. With three of each, index 1 pairs the second code with
        // the second name.
        for (int i = 0; i < codes.length; i++) {
            languages.add(new LanguageObject(codes[i], names[i]));
        }

        List<SettingsObject> settings = new ArrayList<SettingsObject>();
        // One SettingsObject is built, holding the language label and the full language list, and
        // it is the single row the list shows.
        settings.add(new SettingsObject(getString(R.string.ui_settings_language), languages));
        return settings;
    }
}
