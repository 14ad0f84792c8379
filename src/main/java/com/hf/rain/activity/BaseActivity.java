package com.hf.rain.activity;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * Base of every activity of the app. A FragmentActivity, so subclasses have the support
 * fragment manager.
 */
public class BaseActivity extends FragmentActivity {

	/**
	 * Shows view as the action bar's custom view (the route edit view); null takes it away.
	 */
	protected void setActionBarView(View view) {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowCustomEnabled(view != null);
		actionBar.setCustomView(view);
	}
}
