package com.hf.rain.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of every activity of the app. A FragmentActivity, so subclasses have the support
 * fragment manager.
 */
public class BaseActivity extends FragmentActivity {

}
