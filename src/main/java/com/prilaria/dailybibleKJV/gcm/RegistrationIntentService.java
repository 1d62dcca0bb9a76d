package com.prilaria.dailybibleKJV.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.iid.InstanceID;
import com.prilaria.dailybibleKJV.R;

/**
 * Obtains the push token and keeps it where Contentor reads it.
 */
public class RegistrationIntentService extends IntentService {
    public static final String TOKEN = "gcm_token";
    public static final String TOKEN_SENT = "gcm_token_sent";

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        token(this);
    }

    /**
     * Returns the push token; one that was not kept before is kept as not yet sent to the web API.
     */
    public static String token(Context ctx) {
        String token = InstanceID.getInstance(ctx).getToken(ctx.getString(R.string.gcm_defaultSenderId), "GCM");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        if (!token.equals(prefs.getString(TOKEN, null))) {
            prefs.edit().putString(TOKEN, token).putBoolean(TOKEN_SENT, false).apply();
        }
        return token;
    }
}
