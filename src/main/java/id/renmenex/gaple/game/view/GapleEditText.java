/*
 * EditText whose every constructor applies the regular.ttf typeface from FontCache and turns off
 * extra font padding, so fields made in code or inflated from layouts look alike.
 */
package id.renmenex.gaple.game.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import id.jaltavik.library.view.FontCache;

public class GapleEditText extends EditText {

    public GapleEditText(Context context) {
        super(context);
        setTypeface(FontCache.getTypeface("regular.ttf", getContext()));
        // Without font padding the text box drops the extra space above and below the glyphs.
        setIncludeFontPadding(false);
    }

    public GapleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontCache.getTypeface("regular.ttf", getContext()));
        setIncludeFontPadding(false);
    }

    public GapleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(FontCache.getTypeface("regular.ttf", getContext()));
        setIncludeFontPadding(false);
    }
}
