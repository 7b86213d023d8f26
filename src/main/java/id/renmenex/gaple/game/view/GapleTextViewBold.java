/*
 * TextView whose every constructor applies the bold.ttf typeface from FontCache and turns off
 * extra font padding, so views made in code or inflated from layouts look alike.
 */
package id.renmenex.gaple.game.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import id.jaltavik.library.view.FontCache;

public class GapleTextViewBold extends TextView {

    public GapleTextViewBold(Context context) {
        super(context);
        setTypeface(FontCache.getTypeface("bold.ttf", getContext()));
        // Without font padding the text box drops the extra space above and below the glyphs.
        setIncludeFontPadding(false);
    }

    public GapleTextViewBold(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontCache.getTypeface("bold.ttf", getContext()));
        setIncludeFontPadding(false);
    }

    public GapleTextViewBold(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(FontCache.getTypeface("bold.ttf", getContext()));
        setIncludeFontPadding(false);
    }
}
