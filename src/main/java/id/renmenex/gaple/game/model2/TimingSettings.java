/*
 * Holds a coin amount and four animation durations with defaults, and loads and saves them as one
 * JSON object. Each value goes through its setter: the coin must be positive to replace the
 * current one, and any duration below 1 is raised to 1. toJson writes the same keys that loadJson
 * reads.
 */
package id.renmenex.gaple.game.model2;

import id.jaltavik.library.util.Validator;
import org.json.JSONObject;

public class TimingSettings {

    private int coin = 1000;
    private int cardDeckToPlayerTime = 200;
    private int cardPlayerToTableTime = 200;
    private int coinPlayerToDeckTime = 800;
    private int coinDeckToPlayerTime = 1500;

    public int getCoin() {
        return coin;
    }

    public void setCoin(int coin) {
        // Zero or negative amounts are ignored, e.g. -5 leaves 1000 in place.
        if (coin > 0) {
            this.coin = coin;
        }
    }

    public boolean loadJson(String json) {
        // Empty input, as judged by Validator.isEmpty, returns false with no field changed.
        if (Validator.isEmpty(json)) return false;
        try {
            JSONObject jo = new JSONObject(json);

            // Values are set in order, so a missing or non-integer key further down leaves the
            // earlier ones applied while the method returns false.
            setCoin(jo.getInt("COIN"));

            setCardDeckToPlayerTime(jo.getInt("ANIMATION_CARD_FROM_DECK_TO_PLAYER_TIME"));
            setCardPlayerToTableTime(jo.getInt("ANIMATION_CARD_FROM_PLAYER_TO_TABLE_TIME"));
            setCoinPlayerToDeckTime(jo.getInt("ANIMATION_COIN_FROM_PLAYER_TO_DECK_TIME"));
            setCoinDeckToPlayerTime(jo.getInt("ANIMATION_COIN_FROM_DECK_TO_PLAYER_TIME"));
            return true;

        } catch (Exception ex) {

        }
        return false;
    }

    // ============ GAME ANIMATION SETTINGS ============

    public int getCardDeckToPlayerTime() {
        return cardDeckToPlayerTime;
    }

    public void setCardDeckToPlayerTime(int cardDeckToPlayerTime) {
        // Clamps rather than ignores: 0 or -200 becomes 1, and the other three duration setters
        // follow the same rule.
        if(cardDeckToPlayerTime < 1){
            this.cardDeckToPlayerTime = 1;
        } else {
            this.cardDeckToPlayerTime = cardDeckToPlayerTime;
        }
    }

    public int getCardPlayerToTableTime() {
        return cardPlayerToTableTime;
    }

    public void setCardPlayerToTableTime(int cardPlayerToTableTime) {
        if(cardPlayerToTableTime < 1){
            this.cardPlayerToTableTime = 1;
        } else {
            this.cardPlayerToTableTime = cardPlayerToTableTime;
        }
    }

    public int getCoinPlayerToDeckTime() {
        return coinPlayerToDeckTime;
    }

    public void setCoinPlayerToDeckTime(int coinPlayerToDeckTime) {
        if(coinPlayerToDeckTime < 1){
            this.coinPlayerToDeckTime = 1;
        } else {
            this.coinPlayerToDeckTime = coinPlayerToDeckTime;
        }
    }

    public int getCoinDeckToPlayerTime() {
        return coinDeckToPlayerTime;
    }

    public void setCoinDeckToPlayerTime(int coinDeckToPlayerTime) {
        if(coinDeckToPlayerTime < 1){
            this.coinDeckToPlayerTime = 1;
        } else {
            this.coinDeckToPlayerTime = coinDeckToPlayerTime;
        }
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("COIN", getCoin());

            json.put("ANIMATION_CARD_FROM_DECK_TO_PLAYER_TIME", getCardDeckToPlayerTime());
            json.put("ANIMATION_CARD_FROM_PLAYER_TO_TABLE_TIME", getCardPlayerToTableTime());
            json.put("ANIMATION_COIN_FROM_PLAYER_TO_DECK_TIME", getCoinPlayerToDeckTime());
            json.put("ANIMATION_COIN_FROM_DECK_TO_PLAYER_TIME", getCoinDeckToPlayerTime());

            return json.toString();
        } catch (Exception ex) {}
        // Null only when building the JSON threw.
        return null;
    }
}
