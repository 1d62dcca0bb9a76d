/*
 * Shows the activity_config layout and nothing more; it keeps no state and reads or writes no
 * preferences.
 */
package com.prilaria.dailybibleKJV.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.prilaria.dailybibleKJV.R;

public class Config extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
    }
}
