/*
 * Clears the app icon's unread-count badge through the ShortcutBadger library.
 */
package com.prilaria.dailybibleKJV.model;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class Badge {

    public static void BadgeReset(Context ctx) {
        ShortcutBadger.removeCount(ctx);
    }
}
