// Stand-in for the GCM token service (play-services-iid, not served): an id and a push token made
// once per install and kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public String getId() {
        return kept("id");
    }

    public String getToken(String authorizedEntity, String scope) {
        return kept("token");
    }

    private String kept(String key) {
        synchronized (InstanceID.class) {
            String value = prefs.getString(key, null);
            if (value == null) {
                value = UUID.randomUUID().toString();
                prefs.edit().putString(key, value).commit();
            }
            return value;
        }
    }
}
