/*
 * Holds the game's rule options with defaults, and guards each setter so that values outside its
 * accepted set are ignored or snapped. It converts the whole set to and from a JSON object with
 * seven upper-case keys. loadJson passes each value through those setters, so loaded JSON keeps
 * the same ranges. toJson writes the same keys, so its output loads back to the same values.
 */
package id.renmenex.gaple.game.model2;

import id.jaltavik.library.util.Validator;
import org.json.JSONObject;

public class RuleSettings {

    private int startCardRound1 = 2;
    private int startCardRound = 1;
    private int startCardRoundGaple = 6;
    private boolean changeRotationIfGaple = true;
    private int gapleCalculation = 7;
    private int valueGaple0Dead = 25;
    private int valueGaple6Dead = 50;

    public int getStartCardRound1() {
        return startCardRound1;
    }

    public void setStartCardRound1(int startCardRound1) {
        // Only 1 to 5 are stored; any other value, e.g. 0 or 6, leaves the current value
        // unchanged.
        switch (startCardRound1) {
            case 1:
                this.startCardRound1 = 1;
                break;
            case 2:
                this.startCardRound1 = 2;
                break;
            case 3:
                this.startCardRound1 = 3;
                break;
            case 4:
                this.startCardRound1 = 4;
                break;
            case 5:
                this.startCardRound1 = 5;
                break;
            default:
                break;
        }
    }

    public void setChangeRotationIfGaple(boolean changeRotationIfGaple) {
        this.changeRotationIfGaple = changeRotationIfGaple;
    }

    public boolean loadJson(String json) {
        // Returns false with no field changed when Validator.isEmpty reports the input empty.
        if (Validator.isEmpty(json)) return false;
        try {
            JSONObject jo = new JSONObject(json);

            // Keys are applied one by one, so if a later key is missing or of the wrong type, the
            // earlier setters have already taken effect although false is returned.
            setStartCardRound1(jo.getInt("RULE_START_CARD_ROUND_1"));
            setStartCardRound(jo.getInt("RULE_START_CARD_ROUND"));
            setStartCardRoundGaple(jo.getInt("RULE_START_CARD_ROUND_GAPLE"));
            setChangeRotationIfGaple(jo.getBoolean("RULE_CHANGE_ROTATION_IF_GAPLE"));
            setGapleCalculation(jo.getInt("RULE_GAPLE_CALCULATION"));
            setValueGaple0Dead(jo.getInt("RULE_VALUE_GAPLE_0_DEAD"));
            setValueGaple6Dead(jo.getInt("RULE_VALUE_GAPLE_6_DEAD"));
            return true;

        } catch (Exception ex) {

        }
        return false;
    }

    // ============ MATCH TURN ORDER ============

    // for cardRound 1 based
    public int getStartCardRound() {
        return startCardRound;
    }

    // for cardRound 1 based
    public void setStartCardRound(int startCardRound) {
        // Accepts 1 to 6 only; 0 or 7 is ignored and the previous value stays.
        if (startCardRound <= 0 || startCardRound >= 7) return;
        this.startCardRound = startCardRound;
    }

    // for cardRound 1 based
    public int getStartCardRoundGaple() {
        return startCardRoundGaple;
    }

    public void setStartCardRoundGaple(int startCardRoundGaple) {
        // Same 1 to 6 guard as setStartCardRound.
        if (startCardRoundGaple <= 0 || startCardRoundGaple >= 7) return;
        this.startCardRoundGaple = startCardRoundGaple;
    }

    public void setGapleCalculation(int gapleCalculation) {
        // Only 7, 8 or 9 are kept; other input leaves the current value.
        switch (gapleCalculation) {
            case 7:
                this.gapleCalculation = 7;
                break;
            case 8:
                this.gapleCalculation = 8;
                break;
            case 9:
                this.gapleCalculation = 9;
                break;
            default:
                break;
        }
    }

    public boolean isChangeRotationIfGaple() {
        return changeRotationIfGaple;
    }

    public int getGapleCalculation() {
        return gapleCalculation;
    }

    public void setValueGaple0Dead(int valueGaple0Dead) {
        // Snaps any input to one of two values: below 25 gives 0, anything else 25, e.g. 10
        // becomes 0 and 40 becomes 25.
        if (valueGaple0Dead < 25)
            this.valueGaple0Dead = 0;
        else
            this.valueGaple0Dead = 25;
    }

    public int getValueGaple0Dead() {
        return valueGaple0Dead;
    }

    public void setValueGaple6Dead(int valueGaple6Dead) {
        // Below 50 gives 12 and anything else 50, e.g. 0 becomes 12; reloading 12 gives 12 again,
        // so saved values stay stable.
        if (valueGaple6Dead < 50)
            this.valueGaple6Dead = 12;
        else
            this.valueGaple6Dead = 50;
    }

    public int getValueGaple6Dead() {
        return valueGaple6Dead;
    }

    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("RULE_START_CARD_ROUND_1", getStartCardRound1());
            json.put("RULE_START_CARD_ROUND", getStartCardRound());
            json.put("RULE_START_CARD_ROUND_GAPLE", getStartCardRoundGaple());
            json.put("RULE_CHANGE_ROTATION_IF_GAPLE", isChangeRotationIfGaple());
            json.put("RULE_GAPLE_CALCULATION", getGapleCalculation());
            json.put("RULE_VALUE_GAPLE_0_DEAD", getValueGaple0Dead());
            json.put("RULE_VALUE_GAPLE_6_DEAD", getValueGaple6Dead());

            return json.toString();
        } catch (Exception ex) {}
        // Null comes back only when building the JSON threw.
        return null;
    }
}
