/*
 * Saves rule and timing settings to JSON, loads them into fresh objects, and checks that no value
 * is lost. It also checks that loading fails on incomplete or malformed input.
 */
package id.renmenex.gaple.game.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsJsonTest {

    @Test
    public void ruleSettingsKeepTheirValuesThroughJson() {
        RuleSettings rules = new RuleSettings();
        rules.setStartCardRound1(3);
        rules.setStartCardRound(5);
        rules.setStartCardRoundGaple(2);
        rules.setChangeRotationIfGaple(false);
        rules.setGapleCalculation(9);
        rules.setValueGaple0Dead(0);
        rules.setValueGaple6Dead(12);
        RuleSettings loaded = new RuleSettings();
        // loadJson reports success with true. Comparing the two toJson strings catches any field
        // that one side writes or reads differently.
        assertTrue(loaded.loadJson(rules.toJson()));
        assertEquals(rules.toJson(), loaded.toJson());
        // Besides the string match, a few values are read back through their getters.
        assertEquals(9, loaded.getGapleCalculation());
        assertEquals(12, loaded.getValueGaple6Dead());
        assertFalse(loaded.isChangeRotationIfGaple());
    }

    @Test
    public void timingSettingsKeepTheirValuesThroughJson() {
        TimingSettings timing = new TimingSettings();
        timing.setCoin(100);
        timing.setCardDeckToPlayerTime(30);
        timing.setCardPlayerToTableTime(40);
        timing.setCoinPlayerToDeckTime(50);
        timing.setCoinDeckToPlayerTime(60);
        TimingSettings loaded = new TimingSettings();
        assertTrue(loaded.loadJson(timing.toJson()));
        assertEquals(timing.toJson(), loaded.toJson());
        assertEquals(100, loaded.getCoin());
    }

    @Test
    public void jsonWithoutEveryKeyIsRefused() {
        // JSON with a single key is refused just like text that is not JSON: both give false
        // rather than throwing.
        assertFalse(new RuleSettings().loadJson("{\"RULE_START_CARD_ROUND_1\":3}"));
        assertFalse(new TimingSettings().loadJson("not json"));
    }
}
