package com.taldelin.tablet;

import android.app.Activity;
import android.os.Bundle;

import com.taldelin.R;

/**
 * The launcher: the home screen.
 */
public class HomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);
    }
}
