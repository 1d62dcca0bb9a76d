/*
 * First-run screen whose single styled button clears the "Preferences.first_shot" flag, opens Main
 * and closes itself. It can also ask for fine and coarse location. The permission callback for
 * that request takes the same route to Main, whatever the user answered.
 */
package com.prilaria.dailybibleKJV.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.prilaria.dailybibleKJV.R;
import com.prilaria.dailybibleKJV.config.Preferences;
import com.prilaria.dailybibleKJV.helper.GFunction;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class Splash extends AppCompatActivity {
    Button okButton;
    /**
     * Request code that onRequestPermissionsResult matches to continue to Main.
     */
    private static final int REQUEST_RPS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        okButton = (Button) findViewById(R.id.splash_button);
        FacebookSdk.sdkInitialize(getApplicationContext());
        styleOkButton();
        buttonBindings();
    }

    private void buttonBindings() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing this flag marks the first run as done before Main starts.
                Preferences.writeBooleanConfig(getBaseContext(), "Preferences.first_shot", false);
                Intent intent = new Intent(getBaseContext(), Main.class);
                startActivity(intent);
                // Finishing removes the splash from the back stack, so back from Main does not
                // return here.
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this, getResources().getString(R.string.facebook_app_id));
    }

    private void styleOkButton() {
        Typeface boldFont = Typeface.createFromAsset(getAssets(), "fonts/AmericanTypeWriter_bd.ttf");
        Button lBtn = (Button) findViewById(R.id.splash_button);
        lBtn.setTypeface(boldFont);
        // Button height and text size come from dimension resources scaled through
        // GFunction.getSize.
        lBtn.setHeight((int) GFunction.getSize(getResources().getDimension(R.dimen.button_hh), getBaseContext()));
        lBtn.setTextSize(GFunction.getSize(getResources().getDimension(R.dimen.button_ts), getBaseContext()));
        GFunction.setPaddings(getBaseContext(), lBtn, R.dimen.button_pl, R.dimen.button_pt, R.dimen.button_pr, R.dimen.button_pb);
    }

    public void requestLocationPermission() {
        String[] permissions = {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"};
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RPS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantResults is not read, so a denial moves on to Main just as a grant does.
        switch (requestCode) {
            case REQUEST_RPS:
                Preferences.writeBooleanConfig(getBaseContext(), "Preferences.first_shot", false);
                Intent intent = new Intent(getBaseContext(), Main.class);
                startActivity(intent);
                finish();
                break;
            default:
                break;
        }
    }
}
