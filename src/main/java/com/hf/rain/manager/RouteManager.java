/*
 * Samples points along a driving route and turns them into a list of weather items for an
 * AnalysisListener. The work runs as a chain. analysis starts a thread that picks points with
 * analysisPoints. searchCity then asks WeatherAPI.getGeo for each point's location id, one request
 * at a time. searchWeathers fetches weather for those ids in batches, and result reverse-geocodes
 * each item's name on another thread before calling the listener. The single instance keeps one
 * mListener, which each analysis call replaces, so a pending chain reports to whichever listener
 * was set last.
 */
package com.hf.rain.manager;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import cn.com.weather.api.WeatherAPI;
import cn.com.weather.beans.Weather;
import cn.com.weather.listener.AsyncResponseHandler;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.route.BusPath;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveStep;
import com.hf.rain.data.Point;
import com.hf.rain.data.Route;
import com.hf.rain.data.RouteItem;
import com.hf.rain.parser.ParserUtil;
import com.hf.rain.parser.WeatherParser;
import com.hf.rain.utils.LogUtil;
import com.scene.net.Net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteManager {

	private static final String TAG = "RouteManager";

	/**
	 * Distance limits are in meters, as AMapUtils.calculateLineDistance returns them: 10 km here
	 * and 100 km for MID_DISTANCE.
	 */
	private static final double MIN_DISTANCE = 10000;

	private static final double MID_DISTANCE = 100 * 1000;

	private static final String FACT_POINT_URL = "http://scapi.weather.com.cn/gridDataInterface/getCommentateData";

	/**
	 * Largest number of location ids sent in one WeatherAPI.getWeathers request.
	 */
	private static final int COUNT_WEATHER = 10;

	/**
	 * JSON keys read from the getGeo response.
	 */
	private static final String STATUS = "status";
	private static final String GEO = "geo";
	private static final String ID = "id";

	private static RouteManager sInstance;

	/**
	 * Lazily creates the one shared instance; synchronized so two first callers cannot each build
	 * one.
	 */
	public static synchronized RouteManager instance() {
		if (sInstance == null)
			sInstance = new RouteManager();

		return sInstance;
	}

	private AnalysisListener mListener;
	/**
	 * Status value that getGeo returns for a location it resolved.
	 */
	private static final String WEATHER_API_LOCATION_STATUS_SUCCESSED = "0";

	private RouteManager() {
	}

	/**
	 * Returns at once; the listener is called later from a background thread. A null route reports
	 * null without starting the chain.
	 */
	public void analysis(Context context, Route route, boolean forward,
			AnalysisListener listener) {
		this.mListener = listener;

		if (route == null) {
			result(context, null);
		} else {
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Point selection and the lookups it starts run off the caller's thread.
					List<Point> points = analysisPoints(context, route);
					LogUtil.log("points.size = " + (points == null ? 0 : points.size()));
					analysisCities(context, points);
				}
			});
			thread.start();
		}
	}

	/**
	 * Queries the grid endpoint once for all points, passing their lat/lng strings under
	 * "longi_lati". It expects a response object keyed by those same strings. Points missing from
	 * the response are skipped. A JSON or encoding error returns whatever items were built before
	 * it.
	 */
	private List<RouteItem> analysisCityWeathers(List<Point> points) {
		if (points == null || points.isEmpty())
			return null;

		List<RouteItem> items = new ArrayList<RouteItem>();
		JSONObject jObject = new JSONObject();
		JSONArray array = new JSONArray();
		for (Point point : points) {
			array.put(point.getLatLng());
		}
		try {
			jObject.putOpt("longi_lati", array);
			String weatherURL = new StringBuffer()
					.append(FACT_POINT_URL).append("?")
					.append("str=")
					.append(URLEncoder.encode(jObject.toString(), "UTF-8"))
					.toString();
			LogUtil.log(TAG, weatherURL);

			long time = System.currentTimeMillis();
			AjaxParams params = new AjaxParams();
			params.put("str", URLEncoder.encode(jObject.toString(), "UTF-8"));

			String result = (String) Net.getSync(weatherURL, null);
			LogUtil.log(TAG, "time = " + (System.currentTimeMillis() - time));
			LogUtil.log(TAG, "result = " + result);
			JSONObject object = new JSONObject(result);
			for (Point point : points) {
				String latlng = point.getLatLng();
				if (object.has(latlng)) {
					JSONObject json = object.getJSONObject(latlng);
					String visibilityStr = json.getString("visibility");
					String weatherStr = json.getString("weather");
					String temperatureStr = json.getString("dewpointtemp");

					short weatherCode = ParserUtil.s2Short(weatherStr);

					RouteItem item = new RouteItem();
					item.isCity = true;

					item.point = point;
					// Weather codes above 100 are shown with icon 1; others are used as the icon
					// directly.
					item.icon = weatherCode > 100 ? 1 : weatherCode;
					item.visibility = TextUtils.equals(visibilityStr,
							"999999.00") ? null : visibilityStr;
					item.temperature = temperatureStr;

					items.add(item);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return items;
	}

	/**
	 * Picks the point extractor by the runtime type of route.path; any other path type yields
	 * null.
	 */
	private List<Point> analysisCityPoints(Context context, Route route) {
		List<Point> points = null;

		if (route.path instanceof DrivePath) {
			DrivePath drivePath = (DrivePath) route.path;
			points = analysisDriverPoints(drivePath);
		} else if (route.path instanceof BusPath) {
			BusPath busPath = (BusPath) route.path;
			points = analysisBusPoints(busPath);
		}

		return points;

	}

	/**
	 * Keeps the last polyline point of each step, so each step contributes at most one point (its
	 * end). Steps with empty polylines add nothing.
	 */
	private List<Point> analysisDriverPoints(DrivePath path) {
		List<DriveStep> steps = path.getSteps();
		List<Point> points = new ArrayList<Point>();

		for (DriveStep step : steps) {
			List<LatLonPoint> polyline = step.getPolyline();

			LogUtil.log(
					TAG,
					new StringBuilder().append(step.getRoad())
							.append("; point.size = ").append(polyline.size())
							.toString());
			if (polyline == null || polyline.isEmpty())
				continue;
			LatLonPoint latLonPoint = polyline.get(polyline.size() - 1);
			Point point = toPoint(latLonPoint);
			points.add(point);

		}

		return points;
	}

	private List<Point> analysisBusPoints(BusPath path) {

		return null;
	}

	/**
	 * The listener receives null when items is null. An empty list is passed through without
	 * geocoding.
	 */
	private void result(final Context context, final List<RouteItem> items) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (items != null && !items.isEmpty()) {

					// Gives this worker thread a Looper before the GeocodeSearch is created on it.
					Looper.prepare();
					GeocodeSearch geocoderSearch = new GeocodeSearch(context);
					for (RouteItem item : items) {
						RegeocodeAddress regeocodeAddress = null;
						try {
							// Synchronous reverse geocode within 100 around the item's point; a
							// failure leaves that item's name unchanged.
							regeocodeAddress = geocoderSearch
									.getFromLocation(new RegeocodeQuery(
											new LatLonPoint(item.point.lat,
													item.point.lng), 100,
											GeocodeSearch.AMAP));
						} catch (AMapException exception) {
							exception.printStackTrace();
						}

						if (regeocodeAddress != null) {
							// The name is district followed by township, and is applied only when
							// the joined text is non-empty.
							String road = new StringBuilder()
									.append(regeocodeAddress.getDistrict())
									.append(regeocodeAddress.getTownship())
									.toString();
							if (!TextUtils.isEmpty(road))
								item.name = road;
						}
					}

				}

				// mListener is read when the work finishes, not when analysis was called.
				if (mListener != null) {
					mListener.result(items);
				}
			}

		}).start();

	}

	private void analysisCities(Context context, final List<Point> points) {
		if (points != null && !points.isEmpty()) {
			final List<String> ids = new ArrayList<String>();
			final Map<String, Point> pointsMap = new HashMap<String, Point>();
			searchCity(context, points, 0, ids, pointsMap);
		} else {

			result(context, null);
		}
	}

	/**
	 * Walks points by index, sending the next getGeo request only from the previous one's
	 * callback, so requests never overlap. Past the last index it hands the collected ids to
	 * analysisWeathers. A failed or non-success answer just skips that point. Two points with the
	 * same id add the id twice, and the map keeps the later point.
	 */
	private void searchCity(final Context context, final List<Point> points,
			int currentIndex, final List<String> ids,
			final  Map<String, Point> pointsMap) {
		if (currentIndex >= points.size()) {
			analysisWeathers(context, ids, pointsMap);
			return;
		}

		final Point point = points.get(currentIndex);
		final double lat = point.lat;
		final double lng = point.lng;
		WeatherAPI.getGeo(context, String.valueOf(lng), String.valueOf(lat),
				new AsyncResponseHandler() {

					@Override
					public void onComplete(JSONObject content) {
						super.onComplete(content);

						LogUtil.log("content = " + content.toString());
						try {
							String status = content.getString(STATUS);
							if (TextUtils.equals(status,
									WEATHER_API_LOCATION_STATUS_SUCCESSED)) {
								JSONObject geo = content.getJSONObject(GEO);
								String id = geo.getString(ID);
								// Only the first nine characters of the returned id are used as
								// the key for both ids and pointsMap.
								String geoId = id.substring(0, 9);
								ids.add(geoId);
								pointsMap.put(geoId, point);
							}
						} catch (JSONException e) {
							// unparsable answer: skip this point
						}

						searchCity(context, points, currentIndex + 1,
								ids, pointsMap);
					}

					@Override
					public void onError(Throwable error, String content) {
						super.onError(error, content);
						// The chain continues even after a request error, so one failing point
						// does not stop the rest.
						searchCity(context, points, currentIndex + 1, ids,
								pointsMap);
						LogUtil.log("error = " + error.getMessage());
					}

				});
	}

	/**
	 * No resolved ids means no weather request; the listener gets null.
	 */
	private void analysisWeathers(final Context context,
			final List<String> ids, final Map<String, Point> pointsMap) {
		if (!ids.isEmpty() && !pointsMap.isEmpty()) {
			final List<RouteItem> results = new ArrayList<RouteItem>();
			searchWeathers(context, ids, pointsMap, results);
		} else {
			result(context, null);
		}

	}

	/**
	 * Sends the first COUNT_WEATHER ids, then recurses on the rest from the callback. For example,
	 * 23 ids go as 10, then 10, then 3, and the call with 3 ends in result. Items from every batch
	 * accumulate in results.
	 */
	private void searchWeathers(final Context context, final List<String> ids,
			final Map<String, Point> pointsMap, final List<RouteItem> results) {

		final int size = ids.size();
		List<String> temp = null;
		if (size > COUNT_WEATHER) {
			temp = ids.subList(0, COUNT_WEATHER);
		} else {
			temp = ids;
		}
		WeatherAPI.getWeathers(context, temp, "zh_cn",

		new AsyncResponseHandler() {
				@Override
				public void onComplete(List<Weather> weatherList) {
					super.onComplete(weatherList);

					LogUtil.log("weather = " + weatherList.size());
					for (Weather weather : weatherList) {
						RouteItem item = WeatherParser.parseRouteWeather(
								context, weather);
						// Links each parsed item back to its sampled point through the id the
						// parser sets on it.
						item.point = pointsMap.get(item.id);
						results.add(item);
					}

					LogUtil.log("RouteItem.size = "
							+ results.size());
					if (size > COUNT_WEATHER) {
						searchWeathers(context,
								ids.subList(COUNT_WEATHER, size), pointsMap,
								results);
					} else {
						result(context, results);
					}
				}

				@Override
				public void onError(Throwable error, String content) {
					super.onError(error, content);
					LogUtil.log("weather error = " + content);
					error.printStackTrace();
					// A failed batch is dropped but the remaining batches are still requested.
					if (size > COUNT_WEATHER) {
						searchWeathers(context,
								ids.subList(COUNT_WEATHER, size), pointsMap,
								results);
					} else {
						result(context, results);
					}
				}

			});
	}

	/**
	 * Chooses sample points by the route's total distance s2e. Under 10 km only the end is used.
	 * From 10 up to 100 km the end is used, plus the start when there are at least two steps.
	 * Longer routes start from [start, end] and insert points found along the steps between them.
	 * No steps at all gives null.
	 */
	private final List<Point> analysisPoints(Context context, Route route) {
		List<Point> points = new ArrayList<Point>();
		double s2e = route.path.getDistance();

		List<DriveStep> steps = ((DrivePath) route.path).getSteps();
		if (steps == null || steps.isEmpty()) {
			points = null;
		} else {
			if (s2e < MIN_DISTANCE) {
				points.add(route.end);
			} else if (s2e >= MIN_DISTANCE && s2e < MID_DISTANCE) {
				int stepCount = steps.size();
				if (stepCount > 1) {
					points.add(route.start);
				}
				points.add(route.end);
			} else {

				Point start = route.start;
				Point end = route.end;

				int stepCount = steps.size();
				points.add(route.start);
				points.add(route.end);

				List<Point> startPoints = new ArrayList<Point>();
				List<Point> endPoints = new ArrayList<Point>();

				int endIndex = stepCount - 1;
				// i walks forward and endIndex backward through the steps, so each pass samples
				// one step from each end and the loop stops once they cross; the two ends are
				// chained by the moving start and end anchors.
				for (int i = 0; i <= endIndex; i++, endIndex--) {
					startPoints.clear();
					endPoints.clear();
					List<LatLonPoint> startPolyline = steps.get(i).getPolyline();
					List<LatLonPoint> endPolyline = steps.get(endIndex)
							.getPolyline();

					// When the two indices meet on the same middle step, it is sampled only from
					// the start side so its points are not added twice.
					if (startPolyline == endPolyline) {
						findPointFromStart(context, startPolyline, start, startPoints);
						if (!startPoints.isEmpty()) {
							// New points go right after the current start anchor, and the last one
							// becomes the next anchor, so the start side grows toward the middle.
							points.addAll(points.indexOf(start) + 1,
									startPoints);
							start = startPoints.get(startPoints.size() - 1);
						}
					} else {

						findPointFromStart(context, startPolyline, start, startPoints);
						if (!startPoints.isEmpty()) {
							points.addAll(points.indexOf(start) + 1,
									startPoints);
							start = startPoints.get(startPoints.size() - 1);
						}
						findPointFromEnd(context, endPolyline, end, endPoints);
						if (!endPoints.isEmpty()) {
							// End-side points are inserted before the current end anchor; the
							// first of them, the one nearest the start, becomes the new end
							// anchor.
							points.addAll(points.indexOf(end), endPoints);
							end = endPoints.get(0);
						}
					}
				}
				// If the two anchors finish less than 50 km apart, the end anchor is dropped as
				// too close to its neighbour. For example, anchors 30 km apart lose the end-side
				// anchor.
				float distance = distance(start, end);
				if (distance < MID_DISTANCE / 2) {
					points.remove(end);
				}

			}
		}

		return points;
	}

	private Point toPoint(LatLonPoint latLonPoint) {
		return latLonPoint == null ? null : new Point(latLonPoint.getLatitude(),
				latLonPoint.getLongitude());
	}

	/**
	 * Adds points to resultPoint in route order, each more than about 100 km from the previous
	 * base. basePoint is reassigned only locally; the caller moves its own anchor. For a polyline
	 * whose ends are 250 km apart, count is 2, so every polyline point at least 100 km past the
	 * last kept one is added. At 150 km count is 1 and only the polyline's end is added; under 100
	 * km nothing past the first point is added.
	 */
	private void findPointFromStart(Context context,
			List<LatLonPoint> latlngList, Point basePoint,
			List<Point> resultPoint) {

		int len = latlngList.size();
		if (len > 1) {
			Point s = toPoint(latlngList.get(0));
			Point e = toPoint(latlngList.get(len - 1));

			double distance2Current = distance(basePoint, s);
			if (distance2Current > MID_DISTANCE) {
				resultPoint.add(s);
				basePoint = s;
			}
			int count = (int) (distance(s, e) / MID_DISTANCE);
			if (count > 1) {
				for (LatLonPoint latlng : latlngList) {
					Point tempPoint = toPoint(latlng);
					double distance2Current2 = distance(basePoint, tempPoint);
					if (distance2Current2 >= MID_DISTANCE) {
						resultPoint.add(tempPoint);
						basePoint = tempPoint;
					}
				}
			} else if (count == 1) {
				resultPoint.add(e);
			}
		} else if (len == 1) {
			LatLonPoint latlng = latlngList.get(0);
			Point tempPoint = toPoint(latlng);
			double distance2Current2 = distance(basePoint, tempPoint);
			if (distance2Current2 > MID_DISTANCE) {
				resultPoint.add(tempPoint);
			}
		}
	}

	/**
	 * Mirror of findPointFromStart, walking the polyline backward from its end. Each point is
	 * inserted at index 0 so resultPoint still runs in route order.
	 */
	private void findPointFromEnd(Context context,
			List<LatLonPoint> latlngList, Point basePoint,
			List<Point> resultPoint) {

		int len = latlngList.size();
		if (len > 1) {
			Point s = toPoint(latlngList.get(0));
			Point e = toPoint(latlngList.get(len - 1));

			double distance2Current = distance(basePoint, e);
			if (distance2Current > MID_DISTANCE) {
				resultPoint.add(0, e);
				basePoint = e;
			}

			int count = (int) (distance(e, s) / MID_DISTANCE);
			if (count > 1) {

				for (int i = latlngList.size() - 1; i >= 0; i--) {

					Point tempPoint = toPoint(latlngList.get(i));
					double distance2Current2 = distance(tempPoint, basePoint);
					if (distance2Current2 >= MID_DISTANCE) {
						resultPoint.add(0, tempPoint);
						basePoint = tempPoint;
					}
				}
			} else if (count == 1) {
				resultPoint.add(0, s);
			}
		} else if (len == 1) {
			Point tempPoint = toPoint(latlngList.get(0));
			double distance2Current2 = distance(basePoint, tempPoint);
			if (distance2Current2 > MID_DISTANCE) {
				resultPoint.add(0, tempPoint);
			}
		}

	}

	/**
	 * Straight-line distance in meters between two points, ignoring the road path.
	 */
	private float distance(Point point1, Point point2) {

		return AMapUtils.calculateLineDistance(
				new LatLng(point1.lat, point1.lng),
				new LatLng(point2.lat, point2.lng));
	}

	/**
	 * Receives the finished items, or null when no point or location could be found; it is called
	 * on a background thread.
	 */
	public static interface AnalysisListener {
		public void result(List<RouteItem> items);
	}
}
