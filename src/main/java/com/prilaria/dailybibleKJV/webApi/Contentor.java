/*
 * Talks to the web API on new threads to register the push token, resend a changed one, report
 * usage and download daily texts into the Sugar database. Each call goes through request, which
 * POSTs the device id plus form fields and yields null on any failure. register and list finish by
 * writing listResult and broadcasting; updateToken and usage report nothing back. Token state is
 * shared with RegistrationIntentService through its TOKEN and TOKEN_SENT keys.
 */
package com.prilaria.dailybibleKJV.webApi;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.prilaria.dailybibleKJV.R;
import com.prilaria.dailybibleKJV.adapter.ListAdapter;
import com.prilaria.dailybibleKJV.config.Preferences;
import com.prilaria.dailybibleKJV.gcm.RegistrationIntentService;
import com.prilaria.dailybibleKJV.model.Content;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * The web API's client; requests run off the main thread. Each list ends with "ListCompleted",
 * its outcome in the default preferences as "listResult".
 */
public class Contentor {
    private static final String TAG = "Contentor";
    private final Context ctx;
    private final SharedPreferences prefs;

    public Contentor(Context ctx) {
        this.ctx = ctx;
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    /**
     * False when no token was ever kept, so nothing is resent before registration; true only for a
     * kept token the server has not yet confirmed.
     */
    public static boolean needUpdateToken(Context ctx) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        return prefs.contains(RegistrationIntentService.TOKEN) && !prefs.getBoolean(RegistrationIntentService.TOKEN_SENT, false);
    }

    public void register(ProgressDialog dialog, ListAdapter adapter) {
        new Thread(() -> {
            // need_reg is cleared before the fetch, so a successful register followed by a failed
            // fetch leaves only need_sync set for the next start.
            if (sendToken("register", RegistrationIntentService.token(ctx))) {
                Preferences.writeBooleanConfig(ctx, "Preferences.need_reg", false);
                fetchContents();
            } else {
                listCompleted(false);
            }
        }).start();
    }

    public void updateToken() {
        final String token = prefs.getString(RegistrationIntentService.TOKEN, null);
        new Thread(() -> sendToken("token", token)).start();
    }

    public void list(ListAdapter adapter) {
        new Thread(this::fetchContents).start();
    }

    public void usage() {
        new Thread(() -> request("usage", "")).start();
    }

    private boolean sendToken(String path, String token) {
        if (request(path, "&token=" + Uri.encode(token)) == null) {
            return false;
        }
        // Written only after an OK answer, so a failed send leaves needUpdateToken true and the
        // token is tried again later.
        prefs.edit().putString(RegistrationIntentService.TOKEN, token).putBoolean(RegistrationIntentService.TOKEN_SENT, true).apply();
        return true;
    }

    private void fetchContents() {
        boolean result = false;
        String body = request("contents", "");
        if (body != null) {
            try {
                JSONArray items = new JSONArray(body);
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // A missing field throws JSONException after earlier items were already saved,
                    // so the list is reported failed while those rows stay stored.
                    new Content(item.getLong("id"), item.getString("title"), item.getString("text"), item.getString("date")).save();
                }
                Preferences.writeBooleanConfig(ctx, "Preferences.need_sync", false);
                result = true;
            } catch (JSONException e) {
                Log.w(TAG, "contents: " + e);
            }
        }
        listCompleted(result);
    }

    private void listCompleted(boolean result) {
        // The outcome is written before the broadcast so a receiver reading listResult sees this
        // run's result.
        prefs.edit().putBoolean("listResult", result).apply();
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ListCompleted"));
    }

    /** POSTs the device id and the form fields; returns the answer, or null on failure. */
    private String request(String path, String fields) {
        try {
            // The path is appended to web_api_url as is, so that string must end with the
            // separator, as in base + "contents".
            HttpURLConnection conn = (HttpURLConnection) new URL(ctx.getString(R.string.web_api_url) + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            String form = "device=" + Uri.encode(InstanceID.getInstance(ctx).getId()) + fields;
            conn.getOutputStream().write(form.getBytes("UTF-8"));
            // Any status other than 200 counts as failure, the same as an IO error.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The \A delimiter makes next return the whole body at once; an empty body gives ""
            // rather than null, so it still counts as success.
            Scanner answer = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A");
            return answer.hasNext() ? answer.next() : "";
        } catch (IOException e) {
            Log.w(TAG, path + ": " + e);
            return null;
        }
    }
}
