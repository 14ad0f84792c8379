/*
 * A fragment that lets the user type an address and pick one place as a route's start or end,
 * reporting the choice to the hosting activity, which must implement RouteEditListener. Its search
 * box sits in a separate action-bar view that is inflated during onAttach and handed to the
 * activity. Each edit asks AMap Inputtips for suggestions, which fill the list without
 * coordinates. Tapping such a row runs a POI search by its name, whose results carry coordinates.
 * Tapping one of those sends it to the activity together with the "isStart" argument, so arguments
 * must be set before the fragment is attached.
 */
package com.hf.rain.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiItemDetail;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.hf.rain.R;
import com.hf.rain.data.RouteResult;

import java.util.ArrayList;
import java.util.List;

public class RouteEidtFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, View.OnClickListener, Inputtips.InputtipsListener,
        PoiSearch.OnPoiSearchListener {

    private static final String TAG = "RouteEidtFragment";

    /**
     * The hosting activity, set in onAttach; it places the action-bar view and receives the chosen
     * place or a cancel.
     */
    private RouteEditListener mListener;

    /**
     * Application context, kept so inflation and system services don't depend on the activity
     * instance.
     */
    private Context mContext;

    private AutoCompleteTextView mEditText;

    /**
     * Created on the first search and then reused, with only its query swapped.
     */
    private PoiSearch mSearch;

    private Inputtips mTips;

    private String address;

    private ImageButton mSearchButton;

    /**
     * The newest POI query. onPoiSearched accepts a reply only if it carries an equal query, so a
     * late reply to an older search empties the list instead of filling it.
     */
    private PoiSearch.Query query;

    public interface RouteEditListener {
        /**
         * Receives the inflated view that holds the edit text, the cancel view and the search
         * button.
         */
        public void onEditAttach(View actionBarView);

        public void onEditDetach();

        /**
         * @param isStart true = 选择地址为起点, false = 选择地址为终点
         */
        public void onEditComplete(RouteResult result, boolean isStart);

        public void onEditCancel();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity that lacks the interface fails fast with a runtime exception before any
        // field is set.
        if (!(activity instanceof RouteEditListener)) {
            throw new ActivityNotFoundException("activity {"
                    + activity.getClass().getName()
                    + "} not implements RouteEditListener");
        }
        mContext = activity.getApplicationContext();
        mListener = (RouteEditListener) activity;

        // Runs here, before onCreateView, so mEditText already exists when onViewCreated shows the
        // keyboard for it and onDestroyView hides it.
        initActionBar();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener.onEditDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_route_edit, container, false);
    }

    private void initActionBar() {
        // Inflated with no parent, because the view is given to the activity rather than to this
        // fragment's layout.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.map_route_editview, null);
        mEditText = (AutoCompleteTextView) view
                .findViewById(R.id.map_route_edittext);
        mEditText.requestFocus();
        // A missing "isStart" key counts as true, so the start hint is used.
        if (getArguments().getBoolean("isStart", true)) {
            mEditText.setHint(R.string.route_start_hint);
        } else {
            mEditText.setHint(R.string.route_end_hint);
        }
        mEditText.addTextChangedListener(watcher);

        mListener.onEditAttach(view);

        // Both buttons route to onClick on this fragment, which tells them apart by view id.
        view.findViewById(R.id.map_route_edit_cancle_view).setOnClickListener(
                this);
        mSearchButton = (ImageButton) view
                .findViewById(R.id.map_route_edit_search_button);
        mSearchButton.setOnClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ListView resultListView = (ListView) view
                .findViewById(R.id.map_edit_result_listview);
        resultListView.setAdapter(mResultAdapter);
        resultListView.setOnItemClickListener(this);

        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * An empty address starts nothing. Otherwise the query is replaced before the async search
     * starts, and the reply arrives in onPoiSearched.
     */
    private synchronized void search(String address, String city) {
        if (!TextUtils.isEmpty(address)) {
            query = new PoiSearch.Query(address, null, city);
            if (mSearch == null) {
                mSearch = new PoiSearch(mContext, query);
                mSearch.setOnPoiSearchListener(this);
            } else {
                mSearch.setQuery(query);
            }
            mSearch.searchPOIAsyn();
        }
    }

    /**
     * Holds the rows for both stages: suggestion rows have no geo, and POI rows have one.
     */
    private class ResultAdapter extends BaseAdapter {

        private List<RouteResult> mList = new ArrayList<RouteResult>();

        void setList(List<RouteResult> list) {
            // Keeps the given list itself as the backing list, with no copy.
            mList = list;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.map_route_edit_item, null);
                holder = new ViewHolder();
                holder.address = (TextView) convertView
                        .findViewById(R.id.map_route_edit_item_address);
                holder.city = (TextView) convertView
                        .findViewById(R.id.map_route_edit_item_city);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            RouteResult item = mList.get(position);
            if (item != null) {
                holder.address.setText(item.name);
                // An empty city is written as "" so a recycled row doesn't keep the city of the
                // item it showed before.
                if (!TextUtils.isEmpty(item.city)) {
                    holder.city.setText(item.city);
                } else {
                    holder.city.setText("");
                }
            }
            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        private class ViewHolder {
            TextView address;
            TextView city;
        }

    }

    /**
     * Built with the fragment, so it already exists when onViewCreated attaches it to the list.
     */
    private ResultAdapter mResultAdapter = new ResultAdapter();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(),
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        RouteResult item = (RouteResult) parent.getItemAtPosition(position);
        // No geo means the row came from Inputtips, so its name is searched again to get places
        // with coordinates, which then replace the list.
        if (item.geo == null) {
            search(item.name, null);
        } else {
            mListener.onEditComplete(item, getArguments().getBoolean("isStart",
                    true));
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.map_route_edit_cancle_view) {
            mListener.onEditCancel();
        } else if (id == R.id.map_route_edit_search_button) {
            // Clearing the text also fires afterTextChanged, which sends a new suggestion request
            // for the empty string.
            mEditText.setText("");
        }
    }

    private TextWatcher watcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Every finished edit triggers a suggestion request, and the Inputtips helper is
            // created on the first one.
            address = s.toString();
            if (mTips == null) {
                mTips = new Inputtips(mContext, RouteEidtFragment.this);
            }
            try {
                mTips.requestInputtips(address, null);
            } catch (AMapException e) {
                // A failed request is only printed, and the list keeps its current rows.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onGetInputtips(List<Tip> tips, int rCode) {
        // A null reply leaves the list as it is, and rCode is not examined.
        if (tips != null) {
            List<RouteResult> results = new ArrayList<RouteResult>();
            for (Tip tip : tips) {
                RouteResult result = new RouteResult();
                // Only name and district are copied, so geo stays null and a tap on these rows
                // leads to a POI search.
                result.name = tip.getName();
                result.city = tip.getDistrict();
                results.add(result);
            }
            mResultAdapter.setList(results);
            mResultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPoiItemDetailSearched(PoiItemDetail detail, int errorCode) {

    }

    @Override
    public void onPoiSearched(PoiResult poiResult, int errorCode) {
        // The list is always replaced, so a mismatched query, a null result or an empty page all
        // leave it empty, whatever errorCode is.
        List<RouteResult> results = new ArrayList<RouteResult>();
        if (poiResult != null && poiResult.getQuery() != null
                && poiResult.getQuery().equals(query)) {// 是否是同一条
            List<PoiItem> poiItems = poiResult.getPois();// 取得poiitem数据
            if (poiItems != null && poiItems.size() > 0) {
                for (PoiItem item : poiItems) {
                    RouteResult result = new RouteResult();
                    LatLonPoint point = item.getLatLonPoint();
                    // Converts the service's LatLonPoint into a map LatLng, which marks the row as
                    // ready to report.
                    result.geo = new LatLng(point.getLatitude(), point.getLongitude());
                    result.name = item.getTitle();
                    result.city = item.getCityName();
                    results.add(result);
                }
            }
        }
        mResultAdapter.setList(results);
        mResultAdapter.notifyDataSetChanged();
    }

}
