/*
 * Scales a view by one factor, and through recursion every view below it, so a layout built at one
 * fixed size can be stretched or shrunk. Each call rewrites the view's layout params and padding,
 * and the text size if it is a TextView, then recurses into the children of a group.
 */
package id.jaltavik.library.view;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Multiplies a layout designed at one fixed size by a single factor: the fixed width and height of
 * each view, its margins, padding and text size, down the whole view tree.
 */
public class ViewScaler {

    public static void scale(View view, float factor) {
        if (view == null) return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            // Only positive sizes are scaled, so MATCH_PARENT (-1), WRAP_CONTENT (-2) and 0 stay
            // as they are. The cast truncates: 101 px at 1.5 gives 151.
            if (params.width > 0) params.width = (int) (params.width * factor);
            if (params.height > 0) params.height = (int) (params.height * factor);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams) params;
                margin.setMargins((int) (margin.leftMargin * factor), (int) (margin.topMargin * factor),
                        (int) (margin.rightMargin * factor), (int) (margin.bottomMargin * factor));
            }
            // Setting the params again makes the view request a layout with the changed values.
            view.setLayoutParams(params);
        }
        view.setPadding((int) (view.getPaddingLeft() * factor), (int) (view.getPaddingTop() * factor),
                (int) (view.getPaddingRight() * factor), (int) (view.getPaddingBottom() * factor));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getTextSize returns pixels, so the result is set in pixels too; the default sp unit
            // would apply the font scale a second time.
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each value is read back from the view, so scaling the same tree twice multiplies
                // it by the factor twice.
                scale(group.getChildAt(i), factor);
            }
        }
    }
}
