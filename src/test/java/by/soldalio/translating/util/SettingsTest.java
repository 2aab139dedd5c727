/*
 * These tests drive the Settings instance of the Robolectric application. One test covers when the
 * partner-code screen shows, and the other covers when the remaining trial time is shown, reading
 * the message through ShadowToast.
 */
package by.soldalio.translating.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules behind the partner-code screen and the trial's remaining-time message. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final long MINUTE = 60 * 1000L;

    private final Settings settings = Settings.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void codeScreenShowsTwiceAndOnlyWithoutAPartnerCodeOrPayment() {
        assertTrue(settings.isShowCode());
        settings.setCodePartner("P1");
        assertFalse(settings.isShowCode());
        // A partner code of "0" counts as no code, so the screen shows again.
        settings.setCodePartner("0");
        assertTrue(settings.isShowCode());
        // A nonzero end date hides the screen; setting it back to 0 lets it show.
        settings.setDateEnd(1);
        assertFalse(settings.isShowCode());
        settings.setDateEnd(0);
        // One call of incShowCode still leaves the screen showing, and the second call stops it.
        settings.incShowCode();
        assertTrue(settings.isShowCode());
        settings.incShowCode();
        assertFalse(settings.isShowCode());
    }

    @Test
    public void remainingTrialIsToldOnlyWhileTheUnpaidTrialRuns() {
        settings.setTimePay(true);
        // The start lies 2×1440+3×60+5 = 3065 minutes plus 30 s ahead, so the message must read 2
        // дня, 3 часа, 5 минут. The spare 30 s keep the count from losing a minute while the test
        // runs.
        settings.setTimeStart(System.currentTimeMillis() + (2 * 24 * 60 + 3 * 60 + 5) * MINUTE + 30000);
        settings.showTime();
        String told = ShadowToast.getTextOfLatestToast();
        assertTrue(told, told.contains("2 дня") && told.contains("3 часа") && told.contains("5 минут"));

        // With only 30 s left, the message reads "меньше минуты".
        settings.setTimeStart(System.currentTimeMillis() + 30000);
        settings.showTime();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("меньше минуты"));

        // Clearing the toast record lets the null check see only the two calls below: one with the
        // trial ended and one with time pay off.
        ShadowToast.reset();
        settings.setTestEnd(true);
        settings.showTime();
        settings.setTestEnd(false);
        settings.setTimePay(false);
        settings.showTime();
        assertNull(ShadowToast.getLatestToast());
    }
}
