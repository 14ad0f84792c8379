/*
 * A fragment that plans driving routes between a start and an end place and hands a chosen route
 * on for analysis. The start first stands for the device's current location. A search obtains a
 * location fix through Location and then asks AMap RouteSearch for drive paths asynchronously,
 * which fill the list. The hosting activity must implement RouteSearchListener: it is asked to
 * edit either end and pushes choices back through setStart and setEnd. Tapping a path builds a
 * Route, shows a loading dialog and runs RouteManager analysis, whose result is posted through a
 * Handler before the activity receives it.
 */
package com.hf.rain.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DrivePath;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkRouteResult;
import com.hf.rain.R;
import com.hf.rain.data.Point;
import com.hf.rain.data.Route;
import com.hf.rain.data.RouteItem;
import com.hf.rain.data.RouteResult;
import com.hf.rain.location.Location;
import com.hf.rain.manager.RouteManager;
import com.hf.rain.utils.LogUtil;

import java.util.List;

public class RouteSearchFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
        RouteSearch.OnRouteSearchListener {

    private static final String TAG = "RouteSearchFragment";

    /**
     * Message code used to pass the analysis result from the callback to mHandler.
     */
    private static final int HANDLER_ANALYSIS_COMPLETE = 1;

    /**
     * BLANK, CITY_TO_CITY and TIME_TO_DISTANCE are the separators used to build each row's text.
     */
    private static final String BLANK = " ";

    private static final String CITY_TO_CITY = "--";

    private static final String TIME_TO_DISTANCE = "|";

    /**
     * Created in onAttach rather than at construction, because its field initializers read strings
     * through mContext.
     */
    private ResultAdapter mAdapter;

    private RouteSearch mSearch;

    private Context mContext;

    public static interface RouteSearchListener {
        public void editStart();

        public void editEnd();

        /**
         * errorCode is 1 when the analysis returned null or an empty list, and 0 otherwise.
         */
        public void onRouteResult(Route route, List<RouteItem> result, int errorCode);
    }

    private RouteSearchListener mListener;

    private int mInputColor;

    private int mLocationColor;

    /**
     * True while one slot still holds the current-location placeholder. It is cleared once
     * setStart or setEnd replaces that slot.
     */
    private boolean isCurrentLocation = true;

    /**
     * Tells which slot holds the location: true for start, false for end. A swap flips it while
     * isCurrentLocation is true.
     */
    private boolean isLocationFirst = true;

    /**
     * Reused across taps; its path, start and end are overwritten on each one.
     */
    private Route mRoute;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof RouteSearchListener)) {
            throw new ActivityNotFoundException("activity {" + activity.getClass().getName()
                    + "} not implements RouteSearchListener");
        }
        // The activity itself is kept here, not the application context, and is used for toasts,
        // the location helper and the loading dialog.
        mContext = activity;
        mListener = (RouteSearchListener) activity;
        // At first the start has only a label; its city and geo are filled when the location fix
        // arrives. mEnd stays null until setEnd is called.
        mStart = new RouteResult();
        mStart.name = getString(R.string.route_start_location);
        mLocationColor = getResources().getColor(R.color.route_search_location);
        mInputColor = getResources().getColor(R.color.route_search_input);
        mAdapter = new ResultAdapter(mContext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSearch = new RouteSearch(getActivity());
        mSearch.setRouteSearchListener(this);
        // The menu holds the search item, which onCreateOptionsMenu shows or hides from
        // mSearchMenuVisiable.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.route_search_menu, menu);
        // Hidden until search() first gets past locating and sends a route request.
        menu.findItem(R.id.menu_route_search).setVisible(mSearchMenuVisiable);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_route_search) {
            // Runs the whole search again; once a location fix is cached, it goes straight to
            // route planning.
            search();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_route_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View startLayout = view.findViewById(R.id.map_start_layout);
        View endLayout = view.findViewById(R.id.map_end_layout);

        ImageButton swap = (ImageButton) view.findViewById(R.id.route_swap_button);
        startLayout.setOnClickListener(this);
        endLayout.setOnClickListener(this);
        swap.setOnClickListener(this);

        ListView listView = (ListView) view.findViewById(R.id.map_search_result_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        TextView start = (TextView) view.findViewById(R.id.map_start_textview);
        // The watchers are attached before the texts are set, so the icons already match the first
        // text shown.
        start.addTextChangedListener(mStartWatcher);

        TextView end = (TextView) view.findViewById(R.id.map_end_textview);
        end.addTextChangedListener(mEndWatcher);

        start.setText(mStart.name);
        setColor(start, end);
        // A null end shows as empty, which makes the end watcher switch to the no-input icon.
        end.setText(mEnd == null ? null : mEnd.name);

        // Returns at once while no end has been chosen.
        search();
    }

    /**
     * The slot holding the location gets the location color and the other gets the input color.
     * Once no location is involved, both get the input color.
     */
    private void setColor(TextView start, TextView end) {
        if (isCurrentLocation) {
            if (isLocationFirst) {
                start.setTextColor(mLocationColor);
                end.setTextColor(mInputColor);
            } else {
                start.setTextColor(mInputColor);
                end.setTextColor(mLocationColor);
            }
        } else {
            start.setTextColor(mInputColor);
            end.setTextColor(mInputColor);
        }
    }

    private RouteResult mStart;

    private RouteResult mEnd;

    private QueryingDialog mLoadingDialog;

    private Point mLocationResult;

    private boolean mSearchMenuVisiable = false;

    /**
     * Needs both ends; otherwise nothing changes and no loading view appears.
     */
    private void search() {
        if (mStart == null || mEnd == null) {
            return;
        }
        // The loading view replaces the list until a route reply or a location failure turns it
        // back.
        loadingVisiable(true);
        // 先定位，再进行路径规划

        if (isCurrentLocation && mLocationResult == null) {
            // Locating happens only once per fragment, since the fix is stored in mLocationResult.
            // A swap or a menu search later reuses it.
            Location location = new Location(mContext);
            location.location(mLocationListener);
        } else {
            if (!mSearchMenuVisiable) {
                // Set before invalidateOptionsMenu, which rebuilds the menu through
                // onCreateOptionsMenu and so reads the new value.
                mSearchMenuVisiable = true;
                Activity activity = getActivity();
                if (activity != null) {
                    activity.invalidateOptionsMenu();
                }
            }
            // Origin and destination follow the current slots, so after a swap the route is
            // requested in the other direction.
            RouteSearch.FromAndTo ft = new RouteSearch.FromAndTo(mStart.getLatLonPoint(), mEnd.getLatLonPoint());
            RouteSearch.DriveRouteQuery drive = new RouteSearch.DriveRouteQuery(ft, 5, null,
                    null, null);
            mSearch.calculateDriveRouteAsyn(drive);
        }
    }

    private Location.LocationListener mLocationListener = new Location.LocationListener() {

        @Override
        public void onResult(int state, Bundle result) {
            // LOCATION_SUCCESSED carries the fix in the bundle, and LOCATION_FAILED shows a toast
            // and the result list again. Any other state is ignored and the loading view stays up.
            if (state == Location.LOCATION_SUCCESSED) {
                mLocationResult = new Point(result.getDouble("lat"),
                        result.getDouble("lng"));
                mLocationResult.city = result.getString("city");
                mLocationResult.district = result.getString("district");
                mLocationResult.street = result.getString("street");
                // The fix fills in the city and coordinates of the point that stands for the
                // location, in whichever slot a swap has put it. Because mLocationResult is now
                // set, the call to search() below goes straight to route planning.
                RouteResult location = isLocationFirst ? mStart : mEnd;
                location.city = mLocationResult.city;
                location.geo = new LatLng(mLocationResult.lat, mLocationResult.lng);
                search();
            } else if (state == Location.LOCATION_FAILED) {
                Toast.makeText(mContext, R.string.load_failed, Toast.LENGTH_SHORT).show();
                loadingVisiable(false);
            }
        }
    };

    /**
     * Shows either the loading view or the list, never both. It does nothing while the fragment
     * has no view.
     */
    private void loadingVisiable(boolean visiable) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.map_route_search_loading).setVisibility(visiable ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.map_search_result_listview).setVisibility(visiable ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Exchanges the references, so a null end becomes a null start. Example: start = location and
     * end = X give start = X, end = location, isLocationFirst = false, with the end text in the
     * location color.
     */
    private void swap() {
        RouteResult temp = mStart;
        mStart = mEnd;
        mEnd = temp;
        TextView start = (TextView) getView().findViewById(R.id.map_start_textview);
        TextView end = (TextView) getView().findViewById(R.id.map_end_textview);
        start.setText(mStart == null ? null : mStart.name);
        end.setText(mEnd == null ? null : mEnd.name);
        if (isCurrentLocation) {
            isLocationFirst = !isLocationFirst;
            setColor(start, end);
        }
        // Runs the search again for the new direction, or returns at once if either end is null.
        search();
    }

    /**
     * Only the fields change here; onViewCreated later sets the texts from them and starts a
     * search. Replacing the slot that holds the location ends current-location mode. Replacing the
     * other slot keeps it.
     */
    public void setStart(RouteResult result) {
        mStart = result;
        if (isCurrentLocation && isLocationFirst) {
            isCurrentLocation = false;
        }
    }

    public void setEnd(RouteResult result) {
        mEnd = result;
        if (isCurrentLocation && !isLocationFirst) {
            isCurrentLocation = false;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.map_start_layout) {
            mListener.editStart();
        } else if (id == R.id.map_end_layout) {
            mListener.editEnd();
        } else if (id == R.id.route_swap_button) {
            swap();
        }
    }

    private class ResultAdapter extends BaseAdapter {
        private List<DrivePath> mPlans;
        /**
         * A single buffer is shared by all rows and cleared before each text is built.
         */
        private StringBuffer mBuffer = new StringBuffer();
        private String mUnitHour = mContext.getString(R.string.unit_hour);
        private String mUnitMinute = mContext.getString(R.string.unit_minute);
        private String mUnitKm = mContext.getString(R.string.unit_km);

        /**
         * The context argument is not used; inflation and strings go through the outer mContext.
         */
        public ResultAdapter(Context context) {
        }

        void setRoute(List<DrivePath> routes) {
            mPlans = routes;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null list, before any route reply, counts as zero rows.
            return mPlans == null ? 0 : mPlans.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlans.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.map_route_item, null);
                holder = new ViewHolder();
                holder.cities = (TextView) convertView.findViewById(R.id.map_route_item_cities);
                holder.timeAndDistance = (TextView) convertView.findViewById(R.id.map_route_item_time_distance);
                holder.icon = (ImageView) convertView.findViewById(R.id.map_route_item_time_icon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The header is the same for every row: the start and end names joined by
            // CITY_TO_CITY.
            mBuffer.delete(0, mBuffer.length());
            mBuffer.append(mStart.name);
            mBuffer.append(CITY_TO_CITY);
            mBuffer.append(mEnd.name);
            holder.cities.setText(mBuffer.toString());
            DrivePath route = mPlans.get(position);
            mBuffer.delete(0, mBuffer.length());
            // The duration is treated as seconds and split into whole hours and minutes. For
            // example, 5025 gives 5025 / 3600 = 1 hour and (5025 % 3600) / 60 = 1425 / 60 = 23
            // minutes.
            long seconds = route.getDuration();
            mBuffer.append(seconds / 3600);
            mBuffer.append(mUnitHour);
            mBuffer.append(BLANK);
            mBuffer.append((seconds % 3600) / 60);
            mBuffer.append(mUnitMinute);
            mBuffer.append(BLANK);
            mBuffer.append(TIME_TO_DISTANCE);
            mBuffer.append(BLANK);
            // The distance is divided by 1000 to go with the kilometre unit string.
            mBuffer.append(route.getDistance() / 1000);
            mBuffer.append(mUnitKm);
            holder.timeAndDistance.setText(mBuffer.toString());
            holder.icon.setImageResource(R.drawable.route_search_icon);
            return convertView;
        }

        class ViewHolder {
            TextView cities;
            TextView timeAndDistance;
            ImageView icon;
        }
    }

    private TextWatcher mStartWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Shows the no-input icon while the start text is empty, and the start icon otherwise.
            if (TextUtils.isEmpty(s.toString())) {
                ((ImageView) getView().findViewById(R.id.route_start_icon)).setImageResource(R.drawable.route_no_input);
            } else {
                ((ImageView) getView().findViewById(R.id.route_start_icon)).setImageResource(R.drawable.route_start);
            }
        }
    };

    private TextWatcher mEndWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Does the same for the end text, using the end icon.
            if (TextUtils.isEmpty(s.toString())) {
                ((ImageView) getView().findViewById(R.id.route_end_icon)).setImageResource(R.drawable.route_no_input);
            } else {
                ((ImageView) getView().findViewById(R.id.route_end_icon)).setImageResource(R.drawable.route_end);
            }
        }
    };

    /**
     * Shows a QueryingDialog with the loading text as a child fragment, kept in mLoadingDialog so
     * endQueryWeathers can dismiss it.
     */
    private void startQueryWeathers() {
        Bundle args = new Bundle();
        args.putString("content", getString(R.string.loading));
        mLoadingDialog = (QueryingDialog) BaseDialogFragment.newInstance(mContext, QueryingDialog.class.getName(),
                args);
        mLoadingDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        mLoadingDialog.show(getChildFragmentManager(), "dialog");
    }

    private void endQueryWeathers(List<RouteItem> result) {
        if (mLoadingDialog != null) {
            // Dismissing with state loss allowed means it still works if the result comes after
            // the activity has saved its state.
            mLoadingDialog.dismissAllowingStateLoss();
        }
        mListener.onRouteResult(mRoute, result, result == null || result.isEmpty() ? 1 : 0);
    }

    /**
     * Receives the analysis list from the RouteManager callback, so endQueryWeathers runs on the
     * thread whose Looper the handler was built with.
     */
    private MyHandler mHandler = new MyHandler() {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_ANALYSIS_COMPLETE:
                    endQueryWeathers((List<RouteItem>) msg.obj);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DrivePath path = (DrivePath) parent.getItemAtPosition(position);
        if (mRoute == null) {
            mRoute = new Route();
        }
        mRoute.path = path;
        // Both points come from each end's geo; for the location end, that geo was filled in by
        // the location fix.
        mRoute.start = new Point(mStart.geo.latitude, mStart.geo.longitude);
        mRoute.end = new Point(mEnd.geo.latitude, mEnd.geo.longitude);
        startQueryWeathers();
        // The third argument is true when both ends have the same city text, and TextUtils.equals
        // also treats two nulls as equal.
        RouteManager.instance().analysis(mContext, mRoute,
                TextUtils.equals(mStart.city, mEnd.city),
                new RouteManager.AnalysisListener() {

                    @Override
                    public void result(List<RouteItem> items) {
                        LogUtil.log("routeItem.size = " + (items == null ? 0 : items.size()));
                        Message msg = mHandler.obtainMessage();
                        msg.what = HANDLER_ANALYSIS_COMPLETE;
                        msg.obj = items;
                        mHandler.sendMessage(msg);
                    }
                });
    }

    @Override
    public void onBusRouteSearched(BusRouteResult result, int error) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult result, int error) {
        // On an error or a null result, the adapter is left as it is, so the previous paths show
        // again under the toast.
        if (error == 0 && result != null) {
            mAdapter.setRoute(result.getPaths());
            loadingVisiable(false);
        } else {
            Toast.makeText(mContext, R.string.no_data_finded, Toast.LENGTH_SHORT).show();
            loadingVisiable(false);
        }
    }

    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int error) {

    }

    /**
     * Adds nothing to Handler, so the default constructor binds it to the Looper of the thread
     * that creates the fragment.
     */
    private static class MyHandler extends Handler {

    }

}
