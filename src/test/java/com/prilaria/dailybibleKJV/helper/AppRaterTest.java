/*
 * Steps the shadow clock to check the rating prompt's timing around both due times, a minute
 * before and a minute after each; the helper package is instrumented so System.currentTimeMillis
 * follows that clock.
 */
package com.prilaria.dailybibleKJV.helper;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.prilaria.dailybibleKJV.helper")
public class AppRaterTest {
    Context ctx = RuntimeEnvironment.getApplication();

    static void days(int days) {
        // Advances one minute short of the given days, so the next check falls just before the due
        // time.
        ShadowSystemClock.advanceBy(Duration.ofDays(days).minusMinutes(1));
    }

    @Test
    public void dueDaysAfterFirstLaunchThenPostponedByLater() {
        // The first call sets the due time and is not yet due.
        assertFalse(AppRater.showRate(ctx));
        days(AppRater.DAYS_UNTIL_PROMPT);
        assertFalse(AppRater.showRate(ctx));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(AppRater.showRate(ctx));
        // Asking again does not move the due time.
        assertTrue(AppRater.showRate(ctx));
        // Later reschedules from now, seven days ahead.
        AppRater.sumDaysPrompt(ctx);
        days(AppRater.DAYS_POSTPONED);
        assertFalse(AppRater.showRate(ctx));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        assertTrue(AppRater.showRate(ctx));
    }
}
