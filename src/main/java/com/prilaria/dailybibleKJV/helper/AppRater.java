/*
 * Decides when to ask for a rating and keeps a first-screen flag, all in the private "apprater"
 * preferences. The first showRate call fixes a due time three days ahead, sumDaysPrompt moves it
 * to seven days past now, and setDontShowAgain silences the prompt for good.
 */
package com.prilaria.dailybibleKJV.helper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The rate prompt is due DAYS_UNTIL_PROMPT days after the first launch, DAYS_POSTPONED after Later.
 */
public class AppRater {
    static final int DAYS_UNTIL_PROMPT = 3;
    static final int DAYS_POSTPONED = 7;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("apprater", Context.MODE_PRIVATE);
    }

    public static boolean showRate(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        if (prefs.getBoolean("dontshowagain", false)) {
            return false;
        }
        // Only the first check starts the clock, so the wait counts from the first call that asks,
        // not from install.
        if (!prefs.contains("date_prompt")) {
            promptIn(prefs, DAYS_UNTIL_PROMPT);
        }
        return System.currentTimeMillis() >= prefs.getLong("date_prompt", 0);
    }

    public static boolean showFirstScreen(Context ctx) {
        return !prefs(ctx).getBoolean("firstscreen", false);
    }

    public static void setFirstScreen(Context ctx) {
        prefs(ctx).edit().putBoolean("firstscreen", true).apply();
    }

    public static void sumDaysPrompt(Context ctx) {
        promptIn(prefs(ctx), DAYS_POSTPONED);
    }

    private static void promptIn(SharedPreferences prefs, int days) {
        // Example: at time T with 3 days this stores T + 259,200,000 ms; DAY is a long, so the
        // product is computed in long arithmetic.
        prefs.edit().putLong("date_prompt", System.currentTimeMillis() + days * DAY).apply();
    }

    public static void setDontShowAgain(Context ctx) {
        prefs(ctx).edit().putBoolean("dontshowagain", true).apply();
    }
}
