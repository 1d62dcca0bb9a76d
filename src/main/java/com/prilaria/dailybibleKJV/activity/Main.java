/*
 * Shows the newest locally stored Content records in a ListView and keeps them in step with a web
 * API through Contentor. onCreate binds and styles the views, fills the list from the local Sugar
 * store, then lets checkNeedSync pick one of three paths: register, a sync behind a blocking
 * progress dialog, or a background list refresh. Each path registers a receiver for the local
 * "ListCompleted" broadcast, which reads a stored result flag and then either rebuilds the list or
 * shows the retry panel. A two-step rate prompt run by AppRater and Firebase event logging sit
 * alongside, and bindingAndStyles must run before checkShowRate because it assigns the rate
 * panels.
 */
package com.prilaria.dailybibleKJV.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.prilaria.dailybibleKJV.R;
import com.prilaria.dailybibleKJV.adapter.ListAdapter;
import com.prilaria.dailybibleKJV.config.Preferences;
import com.prilaria.dailybibleKJV.gcm.RegistrationIntentService;
import com.prilaria.dailybibleKJV.helper.AppRater;
import com.prilaria.dailybibleKJV.helper.GFunction;
import com.prilaria.dailybibleKJV.model.Badge;
import com.prilaria.dailybibleKJV.model.Content;
import com.prilaria.dailybibleKJV.webApi.Contentor;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.orm.SugarContext;

import java.util.ArrayList;
import java.util.List;

public class Main extends AppCompatActivity {
    ArrayList<Content> contents;
    Context ctx;
    Activity activity;
    private Tracker tracker;
    Contentor contentor;
    ListAdapter adapter;
    /**
     * Panel shown when a list fetch fails; tapping it runs checkNeedSync again.
     */
    private LinearLayout retry;
    /**
     * Shared by every sync path and by closeDialog; it stays null on the no-sync path until a sync
     * path has shown a dialog.
     */
    ProgressDialog dialog;
    ListView listView;
    /**
     * Replaced on each setNewListBroadcast call, and the last one is unregistered in onDestroy.
     */
    private BroadcastReceiver mListBroadcastReceiver;
    private Location location = null;
    NotificationManager mNotificationManager;
    private ImageView cfg;
    /**
     * Both rate panels are assigned in AppRaterStyleAndBindings, so checkShowRate and closeForever
     * need bindingAndStyles to have run first.
     */
    RelativeLayout firstRate;
    RelativeLayout secondRate;
    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Sugar must be initialised before renderContentList and checkNeedSync query Content.
        SugarContext.init(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
        ctx = this;
        activity = this;
        retry = (LinearLayout) findViewById(R.id.retry);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        listView = (ListView) findViewById(R.id.list);
        // When Play Services is missing, checkPlayServices may show a dialog or finish the
        // activity, but onCreate still goes on to render the local list.
        if (checkPlayServices()) {
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }
        bindingAndStyles();
        // Local records appear at once, while checkNeedSync may still be fetching newer ones.
        renderContentList();
        checkNeedSync(activity, adapter);
        checkShowRate();
    }

    /*
       check if can show the rate
       and then setting the visibility of the button and views
   */
    public void checkShowRate() {
        Log.d("AppRater showRate", String.valueOf(AppRater.showRate(this)));
        // When AppRater says no, neither panel's visibility is touched here, so the layout's own
        // visibility stays.
        if(AppRater.showRate(this)) {
            LogEventFirebase("AppRate", "showRate");
            // AppRater decides which step of the prompt to resume, the first question or the
            // rating request.
            if(AppRater.showFirstScreen(this)) {
                firstRate.setVisibility(View.VISIBLE);
                secondRate.setVisibility(View.GONE);
            }else {
                firstRate.setVisibility(View.GONE);
                secondRate.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Loads the bold and regular fonts from assets and wires the three prompt buttons. Liked moves
     * from the first panel to the second and records that step, later hides the second panel and
     * pushes the prompt back through AppRater.sumDaysPrompt, and want opens the store page and
     * marks the prompt as done.
     */
    public void AppRaterStyleAndBindings() {
        TextView firstTitle = (TextView)findViewById(R.id.firstTitle);
        TextView secondTitle = (TextView)findViewById(R.id.secondTitle);
        Button likedButton = (Button)findViewById(R.id.btn_liked);
        Button wantButton = (Button)findViewById(R.id.btn_want);
        Button lateButton = (Button)findViewById(R.id.btn_later);
        firstRate = (RelativeLayout)findViewById(R.id.firstRate);
        secondRate = (RelativeLayout)findViewById(R.id.secondRate);
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/AmericanTypeWriter_bd.ttf");
        firstTitle.setTypeface(boldFont);
        secondTitle.setTypeface(boldFont);

        Typeface lightFont = Typeface.createFromAsset(getAssets(), "fonts/AmericanTypeWriter_rg.ttf");
        likedButton.setTypeface(boldFont);
        wantButton.setTypeface(boldFont);
        lateButton.setTypeface(lightFont);

        likedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * show the second screen of the rater
                 */
                firstRate.setVisibility(View.GONE);
                secondRate.setVisibility(View.VISIBLE);
                AppRater.setFirstScreen(getBaseContext());
            }
        });
        lateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * close the message and postpone the prompt
                 */
                secondRate.setVisibility(View.GONE);
                LogEventFirebase("AppRate", "rateLater");
                AppRater.sumDaysPrompt(ctx);
            }
        });
        wantButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /**
                 * On click function for click button rate
                 * should open google play but when is closed
                 * should dont show again
                 */
                LogEventFirebase("AppRate", "rateApp");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.prilaria.dailybibleKJV")));
                AppRater.setDontShowAgain(ctx);
                secondRate.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Clears every notification this app has posted; onResume calls it so pending notices go away
     * once the list is open.
     */
    private void cancelNotification() {
        mNotificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
    }

    /**
     * Returns true only on SUCCESS. A user-resolvable error shows Google's fix-up dialog; any
     * other error logs and finishes the activity. Both failure cases return false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    public void bindingAndStyles() {
        bindingButtons();
        headerStyle();
        AppRaterStyleAndBindings();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Badge.BadgeReset(getBaseContext());
        // adapter is set by renderContentList in onCreate. If the list has no adapter because the
        // store was empty, the list is rebuilt; otherwise the existing adapter is refreshed with
        // the latest records.
        if (adapter != null) {
            if (listView.getAdapter() == null) {
                renderContentList();
            } else {
                adapter.refreshAdapter(getContents());
            }
            // Each resume scrolls back to the newest item.
            listView.setSelection(0);
        }
        cancelNotification();
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
    }

    /**
     * Runs from addListFooterView right after the footer is added, so the footer text can be
     * styled.
     */
    public void listFooterStyle() {
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/AmericanTypeWriter_bd.ttf");
        TextView listTxt = (TextView) findViewById(R.id.item_explain);
        listTxt.setTypeface(boldFont);
        listTxt.setTextSize(GFunction.getSize(getResources().getDimension(R.dimen.list_footer_ts), getBaseContext()));
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes whichever receiver setNewListBroadcast registered last.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mListBroadcastReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("Main", "onPause");
    }

    /**
     * The stored flag "Preferences.need_reg" wins first: a blocking dialog is shown and
     * Contentor.register gets the dialog and a fresh adapter. Otherwise the token is refreshed
     * when Contentor.needUpdateToken says so. Then "Preferences.need_sync" chooses between a
     * blocking list sync and a quiet list-plus-usage call that also renders local data right away.
     */
    private void checkNeedSync(Activity ac, ListAdapter adapter) {
        boolean need_register = Preferences.readBooleanConfig(ac.getBaseContext(), "Preferences.need_reg");
        if (need_register) {
            contentor = new Contentor(ac.getBaseContext());
            // The last two arguments make the dialog determinate-off and not cancelable, so the
            // user waits for the broadcast.
            dialog = ProgressDialog.show(ac, getResources().getString(R.string.loading), getResources().getString(R.string.wait_a_moment), false, false);
            dialog.setCancelable(false);
            setNewListBroadcast(dialog);
            List<Content> contents = getContents();
            ListAdapter adapterRender = new ListAdapter(getBaseContext(), contents, location);
            contentor.register(dialog, adapterRender);
        } else {
            boolean need_token = Contentor.needUpdateToken(ac.getBaseContext());
            Log.d("checkNeedSync", String.valueOf(need_token));
            contentor = new Contentor(ac.getBaseContext());
            if (need_token) {
                contentor.updateToken();
            }
            boolean need_sync = Preferences.readBooleanConfig(ac.getBaseContext(), "Preferences.need_sync");
            if (need_sync) {
                Log.d("checkNeedSync", "need sync");
                List<Content> contents = getContents();
                ListAdapter adapterRender = new ListAdapter(getBaseContext(), contents, location);
                dialog = ProgressDialog.show(ac, getResources().getString(R.string.loading), getResources().getString(R.string.wait_a_moment), false, false);
                dialog.setCancelable(false);
                setNewListBroadcast(dialog);
                contentor.list(adapterRender);
            } else {
                // No dialog is shown on this path. The receiver closes the dialog field through
                // closeDialog, which skips it when it is null or not showing.
                setNewListBroadcast(dialog);
                List<Content> contents = getContents();
                ListAdapter adapterRender = new ListAdapter(getBaseContext(), contents, location);
                contentor.list(adapterRender);
                contentor.usage();
                // Local records are drawn now because nothing blocks the screen; the receiver
                // draws again once the list call completes.
                renderContentList();
            }
        }
    }

    private void setNewListBroadcast(final ProgressDialog dialog) {
        // Removing the previous receiver first keeps a single listener, so one broadcast is not
        // handled twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mListBroadcastReceiver);
        mListBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("onReceive", "setNewListBroadcast");
                // The outcome is read from default shared preferences under "listResult", not from
                // the intent, so the sender must store it before broadcasting. A missing key
                // counts as failure.
                boolean result = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("listResult", false);
                if (result) {
                    Log.d("onReceive", "success");
                    disableRetry();
                    addListFooterView();
                    if (listView.getAdapter() == null) {
                        listView.setAdapter(adapter);
                    }
                    closeDialog();
                    // Rebuilds the adapter from the store so newly synced records appear.
                    renderContentList();
                } else {
                    Log.d("onReceive", "failed");
                    closeDialog();
                    // On failure the progress dialog is closed and the retry panel is shown.
                    enabledRetry();
                }
            }
        };
        // Each call replaces the registered receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mListBroadcastReceiver, new IntentFilter("ListCompleted"));
    }

    private List<Content> getContents() {
        // Sugar find with no where, args or group-by, ordered by createdAt descending and limited
        // to "15". With 20 stored records, only the 15 newest come back, newest first.
        return Content.find(Content.class, null, null, null, "createdAt DESC", "15");
    }

    private void closeDialog() {
        if (dialog != null && dialog.isShowing()) {
            Log.d("closeDialog", "close");
            dialog.dismiss();
        }
    }

    private void showTryIfNeeded() {
        enabledRetry();
    }

    /**
     * Always replaces the adapter field. When the store is empty, the adapter is detached so
     * onResume will rebuild the list later; the retry panel is not shown in this case.
     */
    private void renderContentList() {
        List<Content> contents = getContents();
        adapter = new ListAdapter(getBaseContext(), contents, location);
        Log.d("renderContentSize", String.valueOf(contents.size()));
        if (contents.size() == 0) {
            listView.setAdapter(null);
        } else {
            addListFooterView();
            listView.setAdapter(adapter);
            disableRetry();
        }
    }

    public void addListFooterView() {
        // Checking the footer count keeps repeated renders from stacking more than one footer.
        if (listView.getFooterViewsCount() == 0) {
            Log.d("renderContentList", "addFooterView");
            listView.addFooterView(getFooterView());
            listFooterStyle();
        }
    }

    public void enabledRetry() {
        Log.d("enabledRetry", "entra");
        retry.setVisibility(View.VISIBLE);
    }

    public void disableRetry() {
        retry.setVisibility(View.GONE);
    }

    /**
     * Logs eventName with a single "content_type" parameter set to type.
     */
    public void LogEventFirebase(String eventName, String type) {
        Bundle bundle = new Bundle();
        bundle.putString("content_type", type);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /*
        function to close the rate forever.
     */
    public void closeForever(View v) {
        // Hides both rate panels and records through AppRater that the prompt should not come
        // back.
        Log.d("closeForever", "closeForever");
        LogEventFirebase("AppRate", "closeForever");
        AppRater.setDontShowAgain(this);
        firstRate.setVisibility(View.GONE);
        secondRate.setVisibility(View.GONE);
    }

    private void bindingButtons() {
        cfg = (ImageView) findViewById(R.id.cfg);
        cfg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), Config.class);
                startActivity(intent);
            }
        });
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocalBroadcastManager.getInstance(activity).registerReceiver(mListBroadcastReceiver, new IntentFilter("ListCompleted"));
                // Runs the whole sync decision again, which installs a new receiver on every path.
                checkNeedSync(activity, adapter);
            }
        });
    }

    private View getFooterView() {
        LayoutInflater inflater = (LayoutInflater) getApplication().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.list_footer, null, false);
    }

    /**
     * Scales the title's font size and padding through GFunction, then sets the settings icon's
     * width and height to the same pixel size from getPxForIcons.
     */
    private void headerStyle() {
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/AmericanTypeWriter_bd.ttf");
        TextView mTitle = (TextView) findViewById(R.id.contents_title);
        mTitle.setTypeface(boldFont);
        mTitle.setTextSize(GFunction.getSize(getResources().getDimension(R.dimen.contents_title_ts), getBaseContext()));
        GFunction.setPaddings(getBaseContext(), mTitle, R.dimen.contents_title_pl, R.dimen.contents_title_pt, R.dimen.contents_title_pr, R.dimen.contents_title_pb);
        int pxIcons = getPxForIcons();
        ImageView cfg = (ImageView) findViewById(R.id.cfg);
        LinearLayout.LayoutParams paramscfg = (LinearLayout.LayoutParams) cfg.getLayoutParams();
        paramscfg.width = pxIcons;
        paramscfg.height = pxIcons;
        cfg.setLayoutParams(paramscfg);

    }

    /**
     * Picks a dp size for the density bucket and converts it to pixels, adding 0.5 to round. For
     * xhdpi, scale 2.0 gives 30*2+0.5=60.5, so 60 px; for xxhdpi, scale 3.0 gives 35*3+0.5=105.5,
     * so 105 px. The dp size and the scale both grow with density.
     */
    public int getPxForIcons() {
        String dpi = getDensityName();
        final float scale = getResources().getDisplayMetrics().density;
        int pixels = 0;
        switch (dpi) {
            case "ldpi":
                //10
                pixels = (int) (10 * scale + 0.5f);
                break;
            case "mdpi":
                //15
                pixels = (int) (15 * scale + 0.5f);
                break;
            case "hdpi":
                //25
                pixels = (int) (25 * scale + 0.5f);
                break;
            case "xhdpi":
                //30
                pixels = (int) (30 * scale + 0.5f);
                break;
            case "xxhdpi":
                //35
                pixels = (int) (35 * scale + 0.5f);
                break;
            case "xxxhdpi":
                //40
                pixels = (int) (40 * scale + 0.5f);
                break;
            default:
                //30
                pixels = (int) (30 * scale + 0.5f);
                break;
        }
        return pixels;
    }

    /**
     * Maps only the six standard densityDpi constants. Any other value falls back to "hdpi": a 420
     * dpi screen (scale 2.625) gets 25 dp, and 25*2.625+0.5 truncates to 66 px.
     */
    public String getDensityName() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        String dpi = "";
        switch (dm.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                dpi = "ldpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                dpi = "mdpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                dpi = "hdpi";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                dpi = "xhdpi";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                dpi = "xxhdpi";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                dpi = "xxxhdpi";
                break;
            default:
                dpi = "hdpi";
                break;
        }
        return dpi;
    }
}
