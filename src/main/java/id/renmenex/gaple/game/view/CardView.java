/*
 * Shows a Card in one of three orientations chosen by type: 0 uses the normal drawable, 1 the 90°
 * copy, and 2 the 90° copy turned a further 180°. The flipped flag adds 180° by asking the card
 * for its flipped drawable, which sets the card's shared rotation before the image is set.
 */
package id.renmenex.gaple.game.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import id.renmenex.gaple.game.model.Card;

public class CardView extends ImageView {
    private int type = 0; // 0 => Normal ; 1 => Rotation 90 ; 2 => Rotation -90;
    private Card card = null;
    private boolean flipped = false;

    public CardView(Context context) {
        super(context);
    }

    public CardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void showCard(Card card, boolean flipped) {
        this.card = card;
        this.flipped = flipped;

        if(this.card == null){
            // Clear the view - no card
            setImageResource(android.R.color.transparent);
            return;
        }

        // Show drawable based on card type
        switch (type) {
            case 0:
                // Normal orientation
                setImageDrawable(this.flipped ? card.getNormalDrawableFlipped() : card.getNormalDrawable());
                break;
            case 1:
                // 90 degree rotation
                setImageDrawable(this.flipped ? card.getRotatedDrawableFlipped() : card.getRotatedDrawable());
                break;
            case 2:
                // -90 degree rotation (reverse)
                setImageDrawable(this.flipped ? card.getRotatedDrawable() : card.getRotatedDrawableFlipped());
                break;
        }
    }

    public boolean isFlipped(){
        return flipped;
    }

    public Card getCard() {
        return card;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        // Values outside 0 to 2 are ignored; changing the type does not redraw, so call showCard
        // again afterwards.
        if (type > -1 && type < 3) {
            this.type = type;
        }
    }
}
