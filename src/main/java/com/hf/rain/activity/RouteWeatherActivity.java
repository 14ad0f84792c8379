/*
 * Shows weather along a driving route. RouteSearchFragment sits in route_container. editStart and
 * editEnd replace it with an edit fragment on the back stack. onEditComplete hands the picked
 * place to the search fragment as start or end and pops back to it. The search fragment then
 * reports its route and analysed items through onRouteResult, which draws the driving path and one
 * marker per place. The map view receives the activity lifecycle calls.
 */
package com.hf.rain.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.route.DrivePath;
import com.hf.rain.R;
import com.hf.rain.data.DrivingOverlay;
import com.hf.rain.data.Route;
import com.hf.rain.data.RouteItem;
import com.hf.rain.data.RouteResult;
import com.hf.rain.fragments.RouteEidtFragment;
import com.hf.rain.fragments.RouteSearchFragment;
import com.hf.rain.utils.WeatherUtils;

import java.util.List;

/**
 * Weather along a driving route: the search fragment picks the two points and a route, the edit
 * fragment picks one point, and the analysed places are shown on the map below.
 */
public class RouteWeatherActivity extends BaseActivity implements RouteSearchFragment.RouteSearchListener,
		RouteEidtFragment.RouteEditListener {

	private Context mContext = null;
	private MapView mMapView = null;
	private AMap mAMap = null;
	private RouteSearchFragment mSearchFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_weather);
		mContext = this;

		mMapView = (MapView) findViewById(R.id.mapview);
		// The map view receives onCreate here before getMap, and onResume, onPause and onDestroy
		// in the overrides below.
		mMapView.onCreate(savedInstanceState);
		mAMap = mMapView.getMap();

		// Kept as a field so onEditComplete can call setStart or setEnd on this same instance
		// after the back stack restores it.
		mSearchFragment = new RouteSearchFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.route_container, mSearchFragment).commit();
	}

	private void edit(boolean isStart) {
		Bundle args = new Bundle();
		args.putBoolean("isStart", isStart);
		Fragment fragment = Fragment.instantiate(mContext, RouteEidtFragment.class.getName(), args);
		// addToBackStack lets popBackStack bring the search fragment back; onBackPressed counts
		// these entries.
		getSupportFragmentManager().beginTransaction().replace(R.id.route_container, fragment)
				.addToBackStack(null).commit();
	}

	@Override
	public void editStart() {
		edit(true);
	}

	@Override
	public void editEnd() {
		edit(false);
	}

	@Override
	public void onRouteResult(Route route, List<RouteItem> result, int errorCode) {
		// An errorCode of 1 only shows a toast and leaves the map as it was; any other value is
		// drawn as a result.
		if (errorCode == 1) {
			Toast.makeText(mContext, R.string.no_data_finded, Toast.LENGTH_SHORT).show();
			return;
		}
		mMapView.setVisibility(View.VISIBLE);
		// Removes the earlier route and markers so a new search does not draw on top of them.
		mAMap.clear();
		// route.path is cast to DrivePath, so the search must deliver a driving path here.
		DrivingOverlay overlay = new DrivingOverlay(mContext, mAMap, (DrivePath) route.path,
				route.getStartLatLonPoint(), route.getEndLatLonPoint());
		overlay.addToMap();
		overlay.zoomToSpan();

		String unit = getString(R.string.unit_c);
		for (RouteItem item : result) {
			// Items without a point get no marker.
			if (item.point == null) {
				continue;
			}
			StringBuffer weather = new StringBuffer();
			// With tDay "25" and tNight "18", the snippet is "25u/18u", where u is the unit_c
			// text; an empty tDay gives just "18u".
			if (!TextUtils.isEmpty(item.tDay)) {
				weather.append(item.tDay).append(unit).append("/");
			}
			weather.append(item.tNight).append(unit);

			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(new LatLng(item.getLat(), item.getLng()));
			markerOptions.title(item.name);
			markerOptions.snippet(weather.toString());
			// The icon always uses the day code with the day variant (night false).
			markerOptions.icon(BitmapDescriptorFactory.fromResource(WeatherUtils.getWeatherImageMiniId(item.iconDay, false)));
			mAMap.addMarker(markerOptions);
		}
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
		if (isStart) {
			mSearchFragment.setStart(result);
		} else {
			mSearchFragment.setEnd(result);
		}
		// Popping after setting the point returns the search fragment, now holding the new start
		// or end.
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onEditCancel() {
		getSupportFragmentManager().popBackStack();
	}

	@Override
	public void onBackPressed() {
		// An edit fragment is shown exactly while the back stack has an entry.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportFragmentManager().popBackStack();
		} else {
			finish();
			overridePendingTransition(R.anim.in_lefttoright, R.anim.out_righttoleft);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}
}
