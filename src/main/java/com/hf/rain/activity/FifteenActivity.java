/*
 * Shows a fifteen-day forecast for the city whose id arrives in the "city_id" intent extra. When
 * that extra is present, onCreate builds the progress dialog and starts one asynchronous weather
 * query. The query callback parses the current temperature, body temperature, description and the
 * daily list into fields, then posts an empty message. The handler reads those fields back, fills
 * the three text views and attaches a FifteenAdapter to the list. Back and the back icon both
 * close the screen with the same up-to-down animation.
 */
package com.hf.rain.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.weather.api.WeatherAPI;
import cn.com.weather.beans.Weather;
import cn.com.weather.listener.AsyncResponseHandler;

import com.hf.rain.R;
import com.hf.rain.adapter.FifteenAdapter;
import com.hf.rain.data.RouteItem;
import com.hf.rain.parser.WeatherParser;
import com.hf.rain.views.MyDialog;

import java.util.List;

public class FifteenActivity extends BaseActivity implements View.OnClickListener {

	private Context mContext = null;
	private ImageView ivBack = null;
	private ListView mListView = null;
	private FifteenAdapter mAdapter = null;
	private List<RouteItem> mList = null;
	private TextView tvCurrentTemp = null;
	private TextView tvBodyTemp = null;
	private TextView tvWeatherDes = null;
	private String cityId = null;
	private String currentTemp = null;
	private String bodyTemp = null;
	private String weatherDes = null;
	
	private MyDialog mDialog = null;

	/**
	 * Anonymous subclass of the empty static MyHandler, created with the activity, so it runs on
	 * the main thread and may touch views the weather callback cannot. Nothing is shown unless the
	 * parsed list holds at least one item, so each text view is updated only in that case and only
	 * for non-null values.
	 */
	private MyHandler mHandler = new MyHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (mList != null && !mList.isEmpty()) {
				if (currentTemp != null) {
					tvCurrentTemp.setText(currentTemp);
				}
				
				if (bodyTemp != null) {
					tvBodyTemp.setText(bodyTemp);
				}
				
				if (weatherDes != null) {
					tvWeatherDes.setText(weatherDes);
				}
				// A new adapter is built on every message rather than reusing mAdapter, so each
				// delivery shows the latest parsed list.
				initListView();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initWidget looks up views, and the dialog must exist
		// before initWidget can start a query that shows it.
		setContentView(R.layout.fifteen);
		mContext = this;
		initMyDialog();
		initWidget();
	}

    private void initMyDialog() {
        mDialog = new MyDialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    
    private void showMyDialog() {
        if (mDialog != null) {
            mDialog.show();
        }
    }
    
    private void cancelMyDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

	private void initWidget() {
		tvCurrentTemp = (TextView) findViewById(R.id.tvCurrentTemp);
		tvBodyTemp = (TextView) findViewById(R.id.tvBodyTemp);
		tvWeatherDes = (TextView) findViewById(R.id.tvWeatherDes);
		
		ivBack = (ImageView) findViewById(R.id.ivBack);
		ivBack.setOnClickListener(this);
		// Without a "city_id" extra no query runs, no dialog appears and the screen keeps its
		// layout defaults.
		cityId = getIntent().getStringExtra("city_id");
		if (cityId != null) {
			queryWeathers();
		}
	}

	private void initListView() {
		mListView = (ListView) findViewById(R.id.listView);
		mAdapter = new FifteenAdapter(mContext, mList);
		mListView.setAdapter(mAdapter);
	}

	private void queryWeathers() {
		showMyDialog();
		WeatherAPI.getWeather2(mContext, cityId, "zh_cn",
				new AsyncResponseHandler() {
					@Override
					public void onComplete(Weather content) {
                        // The fields are written here and read by mHandler, so they are all
                        // assigned before the message is sent.
                        currentTemp = WeatherParser.parseCurrentTemp(mContext, content);
                        bodyTemp = WeatherParser.parseBodyTemp(mContext, content);
                        weatherDes = WeatherParser.parseWeatherDes(mContext, content);
						mList = WeatherParser.parseFifteenWeather(mContext,
								content);
						mHandler.sendEmptyMessage(0);
						// The dialog is dismissed in the callback, so it stays up until the
						// response arrives.
						cancelMyDialog();
						super.onComplete(content);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes the screen with the up-to-down transition, then still passes the event
			// on to the default handling.
			finish();
			overridePendingTransition(R.anim.in_uptodown, R.anim.out_uptodown);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivBack:
			finish();
			overridePendingTransition(R.anim.in_uptodown, R.anim.out_uptodown);
			break;

		default:
			break;
		}
	}

	private static class MyHandler extends Handler {
	}
}
