/*
 * Gets one network-based position fix, turns it into a city id and reports the outcome once
 * through a LocationListener. location() arms a 30-second timeout and starts updates. The first
 * update fills a Bundle with address parts and coordinates, stops the updates and hands the Bundle
 * to getCityId. getCityId's geo lookup ends in LOCATION_SUCCESSED with a city_id or in
 * LOCATION_FAILED. cancle() stops updates and reports LOCATION_CANCLE, and isLocating makes
 * further location() calls no-ops until closeLocation clears it.
 */
package com.hf.rain.location;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.com.weather.api.WeatherAPI;
import cn.com.weather.listener.AsyncResponseHandler;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network-based location lookup that also resolves the city id.
 */
public class Location implements AMapLocationListener {

	/**
	 * Result codes passed as the first argument of LocationListener.onResult.
	 */
	public final static int LOCATION_START = 200;
	public final static int LOCATION_FAILED = 201;
	public final static int LOCATION_SUCCESSED = 202;

	public final static int LOCATION_CANCLE = -1;
	private Handler mHandler = new Handler();
	private Context mContext;
	private LocationListener mListener;
	private boolean isLocating = false;

	public Location(Context context) {
		this.mContext = context;
	}

	public void location(LocationListener listener) {
		// A call made while a lookup is running is ignored, and its listener is never stored or
		// called.
		if (!isLocating) {
			mListener = listener;
			// The timeout is armed before updates start, and closeLocation removes it once an
			// update has arrived.
			mHandler.postDelayed(mTask, 30000L);

			isLocating = true;
			LocationManagerProxy locationManagerProxy = LocationManagerProxy
					.getInstance(mContext);
			// With GPS disabled, only network-based fixes are requested.
			locationManagerProxy.setGpsEnable(false);
			locationManagerProxy.requestLocationData(
					"lbs", 2000, 10, this);
		}
	}

	public void cancle() {
		closeLocation();
		if (mListener != null)
			mListener.onResult(LOCATION_CANCLE, null);
	}

	private void closeLocation() {
		LocationManagerProxy locationManagerProxy = LocationManagerProxy
				.getInstance(mContext);
		// Stopping the updates here, together with clearing isLocating, lets a later location()
		// call start over.
		locationManagerProxy.destroy();
		isLocating = false;

		mHandler.removeCallbacks(mTask);
	}

	/**
	 * Reports a failure when no location has arrived within the timeout.
	 */
	private Runnable mTask = new Runnable() {
		@Override
		public void run() {
			mListener.onResult(LOCATION_FAILED, null);
		}
	};

	/**
	 * Only the AMapLocation overload below delivers results; these platform callbacks do nothing.
	 */
	@Override
	public void onLocationChanged(android.location.Location location) {

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		if (amapLocation != null) {
			Bundle bundle = new Bundle();
			bundle.putString("city", amapLocation.getCity());
			bundle.putString("district", amapLocation.getDistrict());
			bundle.putString("address", amapLocation.getAddress());
			bundle.putString("street", amapLocation.getStreet());
			bundle.putDouble("lat", amapLocation.getLatitude());
			bundle.putDouble("lng", amapLocation.getLongitude());
			getCityId(bundle);
		}
		// Updates stop after the first callback, while the city id lookup in getCityId still
		// finishes asynchronously and reports through mListener.
		closeLocation();
	}

	private void getCityId(final Bundle bundle) {
		// Longitude is passed before latitude, both as decimal strings taken from the Bundle.
		WeatherAPI.getGeo(mContext, String.valueOf(bundle.getDouble("lng"))
				, String.valueOf(bundle.getDouble("lat")),
				new AsyncResponseHandler() {
					@Override
					public void onComplete(JSONObject content) {
						super.onComplete(content);
						// isNull is true both for a missing key and for a JSON null, so either
						// skips straight to the failure report.
						if (!content.isNull("status")) {
							try {
								String status = content.getString("status");
								if (status != null && status.equals("0")) {
									if (!content.isNull("geo")) {
										JSONObject geo = content
												.getJSONObject("geo");
										if (!geo.isNull("id")) {
											String id = geo.getString("id");
											// A status other than "0", a missing geo id, an id
											// shorter than nine characters or a JSON error all end
											// in LOCATION_FAILED below.
											if (id.length() >= 9) {
												// the city id is the first nine characters of the geo id
												String cityId = id.substring(0,
														9);
												bundle.putString("city_id",
														cityId);
												if (mListener != null)
													mListener.onResult(
															LOCATION_SUCCESSED,
															bundle);
												return;
											}
										}
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Reached after every path that did not return early, so each lookup
						// reports exactly once.
						if (mListener != null)
							mListener.onResult(LOCATION_FAILED, null);
					}
				});
	}

	public interface LocationListener {

		/**
		 * On LOCATION_SUCCESSED the bundle carries the address fields, lat, lng and city_id; on
		 * the other codes it is null.
		 */
		public void onResult(int result, Bundle bundle);
	}

}
