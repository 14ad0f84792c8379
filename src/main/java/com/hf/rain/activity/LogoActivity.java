/*
 * Splash screen that only inflates the logo layout on creation.
 */
package com.hf.rain.activity;

import android.os.Bundle;

import com.hf.rain.R;

public class LogoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logo);
    }

}
