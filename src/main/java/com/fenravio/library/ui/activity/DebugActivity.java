/*
 * Debug screen that shows the current display metrics (pixel size, density, scaled density and
 * density dpi) as text once, in onCreate.
 */
package com.fenravio.library.ui.activity;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.TextView;

import com.fenravio.library.R;

public class DebugActivity extends BaseActivity {

    @Override
    protected String getDisplayTitle() {
        return "Debug Mode";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_display_debug);
        renderDisplayMetrics();
    }

    /**
     * Integers are printed with %d and densities with two decimals, so 1.5 shows as "1.50".
     * String.format uses the default locale, which base onCreate may have changed, so the decimal
     * separator can differ.
     */
    protected void renderDisplayMetrics(){
        DisplayMetrics dm = getResources().getDisplayMetrics();


        TextView txtWpx = (TextView) findViewById(R.id.txt_debug_wpx);
        txtWpx.setText(String.format("%d", dm.widthPixels) );
        TextView txtHpx = (TextView) findViewById(R.id.txt_debug_hpx);
        txtHpx.setText(String.format("%d", dm.heightPixels) );

        TextView txtDensity = (TextView) findViewById(R.id.txt_debug_density);
        txtDensity.setText(String.format("%.2f", dm.density) );

        TextView txtSDensity = (TextView) findViewById(R.id.txt_debug_sdensity);
        txtSDensity.setText(String.format("%.2f", dm.scaledDensity) );

        TextView txtDDPI = (TextView) findViewById(R.id.txt_debug_density_dpi);
        txtDDPI.setText(String.format("%d", dm.densityDpi) );

    }
}
