/*
 * Wraps the platform ProgressBar as an indeterminate spinner, letting callers set one tint colour
 * and switch a plain light background behind it on or off.
 */
package id.jaltavik.library.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The loading spinner: an indeterminate ProgressBar whose colour and circle background can be set.
 */
public class CircleProgressBarView extends ProgressBar {

    public CircleProgressBarView(Context context) {
        this(context, null);
    }

    /**
     * Passes the platform's default progressBarStyle as the style attribute, so the spinner takes
     * the stock look; the one-argument constructor comes through here with null attributes.
     */
    public CircleProgressBarView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyle);
        setIndeterminate(true);
    }

    public void setCircleBackgroundEnabled(boolean enabled) {
        // Resource id 0 clears the background.
        setBackgroundResource(enabled ? android.R.drawable.screen_background_light : 0);
    }

    public void setColorSchemeColors(int... colors) {
        // Only the first colour is used; an empty array leaves the tint unchanged.
        if (colors.length > 0) setIndeterminateTintList(ColorStateList.valueOf(colors[0]));
    }
}
