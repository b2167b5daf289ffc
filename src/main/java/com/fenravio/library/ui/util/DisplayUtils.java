package com.fenravio.library.ui.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.fenravio.library.R;

/**
 * Screen size helpers for laying out views by hand.
 */
public class DisplayUtils {

    /**
     * Smallest text size, in pixels, that autoResizeTextViewGivenWidth shrinks to.
     */
    private static final float MIN_TEXT_SIZE_PX = 8;

    public static int convertDPtoPX(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Rounded to the nearest pixel, e.g. 7 dp at density 1.5 is 10.5 px, which becomes 11.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm));
    }

    /**
     * Screen width less the view's current width.
     */
    public static int getRemainingScreenWidthAfterSubstract(Context context, View view) {
        // Before layout the view's width is 0, so the whole screen width comes back. A view wider
        // than the screen gives a negative result.
        return context.getResources().getDisplayMetrics().widthPixels - view.getWidth();
    }

    /**
     * Screen height less the view's current height.
     */
    public static int getRemainingScreenHeightAfterSubstract(Context context, View view) {
        return context.getResources().getDisplayMetrics().heightPixels - view.getHeight();
    }

    /**
     * Width left for the title in the custom action bar: the screen width less the up button and
     * the menu items that are shown.
     */
    public static int getAvailableWidthOnCustomActionBar(Activity activity) {
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        View customView = activity.getActionBar().getCustomView();
        // Without a custom view, nothing is subtracted and the full screen width is returned.
        if (customView != null) {
            int[] ids = { R.id.btn_up, R.id.btn_img_action1, R.id.btn_img_action2,
                    R.id.btn_txt_action1, R.id.btn_txt_action2 };
            for (int id : ids) {
                View item = customView.findViewById(id);
                // INVISIBLE items still take space, so only GONE ones are skipped. Ids missing
                // from the custom view are ignored.
                if (item != null && item.getVisibility() != View.GONE) {
                    // Measured with UNSPECIFIED so each item counts at its natural width, even
                    // before the action bar has been laid out.
                    item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    width -= item.getMeasuredWidth();
                }
            }
        }
        return width;
    }

    /**
     * Shrinks the text size one pixel at a time until the whole text fits the width.
     */
    public static void autoResizeTextViewGivenWidth(Context context, int width, TextView textView) {
        CharSequence text = textView.getText();
        float size = textView.getTextSize();
        // Each pass lowers the size one pixel and remeasures with the updated paint. It stops at
        // MIN_TEXT_SIZE_PX even if the text still overflows.
        while (size > MIN_TEXT_SIZE_PX && textView.getPaint().measureText(text, 0, text.length()) > width) {
            size--;
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
