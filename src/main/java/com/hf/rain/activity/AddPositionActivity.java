/*
 * Lets the user pick one place and name it. RouteEidtFragment does the picking. When it completes,
 * the place name fills both the address label and the nickname field, and the confirm panel
 * appears. OK returns the coordinates, the address and the trimmed nickname with RESULT_OK. Cancel
 * from the fragment, or back, returns RESULT_CANCELED.
 */
package com.hf.rain.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hf.rain.R;
import com.hf.rain.data.RouteResult;
import com.hf.rain.fragments.RouteEidtFragment;

/**
 * Picks a place with RouteEidtFragment and asks for its nickname. The result extras are "latLng"
 * ("lat,lng"), "address" and "nickName".
 */
public class AddPositionActivity extends BaseActivity implements RouteEidtFragment.RouteEditListener, View.OnClickListener {

	private Context mContext = null;
	private LinearLayout llConfirm = null;
	private TextView tvAddress = null;
	private EditText etNickName = null;
	private Button btnOk = null;
	/**
	 * Null until onEditComplete runs. The OK button sits in the confirm panel, which is shown only
	 * from there.
	 */
	private RouteResult mResult = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_position);
		mContext = this;

		llConfirm = (LinearLayout) findViewById(R.id.llConfirm);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		etNickName = (EditText) findViewById(R.id.etNickName);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);

		Bundle args = new Bundle();
		// The fragment is always opened as a start point here; onEditComplete ignores the isStart
		// it gets back.
		args.putBoolean("isStart", true);
		Fragment fragment = Fragment.instantiate(mContext, RouteEidtFragment.class.getName(), args);
		getSupportFragmentManager().beginTransaction().add(R.id.add_position_container, fragment).commit();
	}

	@Override
	public void onEditAttach(View actionBarView) {
		setActionBarView(actionBarView);
	}

	@Override
	public void onEditDetach() {
		setActionBarView(null);
	}

	@Override
	public void onEditComplete(RouteResult result, boolean isStart) {
		mResult = result;
		tvAddress.setText(result.name);
		// The nickname is prefilled with the place name, so the user can confirm without typing.
		etNickName.setText(result.name);
		llConfirm.setVisibility(View.VISIBLE);
	}

	@Override
	public void onEditCancel() {
		cancel();
	}

	@Override
	public void onBackPressed() {
		cancel();
	}

	private void cancel() {
		setResult(RESULT_CANCELED);
		finish();
		// Applied right after finish so the closing uses these animations; the OK path does the
		// same.
		overridePendingTransition(R.anim.in_lefttoright, R.anim.out_righttoleft);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnOk:
			String nickName = etNickName.getText().toString().trim();
			// An empty or whitespace-only nickname makes the click do nothing, and the activity
			// stays open.
			if (TextUtils.isEmpty(nickName)) {
				return;
			}
			Intent intent = new Intent();
			// Latitude 31.2 and longitude 121.5 give "31.2,121.5".
			intent.putExtra("latLng", mResult.geo.latitude + "," + mResult.geo.longitude);
			// RainActivity keeps places as "lat:lng:cityId:address:nickName," records.
			intent.putExtra("address", mResult.name.replace(":", "").replace(",", ""));
			intent.putExtra("nickName", nickName);
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.in_lefttoright, R.anim.out_righttoleft);
			break;

		default:
			break;
		}
	}
}
