/*
 * Binds a list of RouteItem daily forecasts to rows of the fifteen_cell layout. getView inflates a
 * row only when no recycled view is passed in, and keeps the row's child views in a ViewHolder
 * stored as the row's tag. It then fills the date, the high and low temperatures and the day and
 * night icons from the item at that position. The first row is labelled as today, or as night when
 * it has no day temperature.
 */
package com.hf.rain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.hf.rain.R;
import com.hf.rain.data.RouteItem;
import com.hf.rain.utils.WeatherUtils;

import java.util.List;

public class FifteenAdapter extends BaseAdapter{
	private Context mContext;
	private LayoutInflater mInflater;
	private ViewHolder mHolder = null;
	private List<RouteItem> mArrayList;

	public FifteenAdapter(Context context, List<RouteItem> arrayList) {
		mContext = context;
		mArrayList = arrayList;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public int getCount() {
		return mArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.fifteen_cell, null);
			mHolder = new ViewHolder();
			mHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
			mHolder.tvHigh = (TextView) convertView.findViewById(R.id.tvHigh);
			mHolder.tvLow = (TextView) convertView.findViewById(R.id.tvLow);
			mHolder.ivWeatherDay = (ImageView) convertView.findViewById(R.id.ivWeatherDay);
			mHolder.ivWeatherNight = (ImageView) convertView.findViewById(R.id.ivWeatherNight);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		RouteItem dto = mArrayList.get(position);
		// Both temperature views are made visible first because a recycled row may have had one
		// hidden while it showed an earlier item.
		mHolder.tvHigh.setVisibility(View.VISIBLE);
		mHolder.tvLow.setVisibility(View.VISIBLE);
		// Row 0 is the current day: a null or empty day temperature shows the night label and
		// hides the high value, otherwise it shows that temperature with the unit_c suffix and the
		// today label.
		if(position == 0){
			if(dto.gettDay() == null || dto.gettDay().equals("")){
				mHolder.tvHigh.setVisibility(View.INVISIBLE);
				mHolder.tvDate.setText(mContext.getResources().getString(R.string.night));
			}else{
				mHolder.tvHigh.setText(String.valueOf(dto.gettDay()) + mContext.getResources().getString(R.string.unit_c));
				mHolder.tvDate.setText(mContext.getResources().getString(R.string.today));
			}
		}else{
			mHolder.tvDate.setText(dto.getDate());
			mHolder.tvHigh.setText(String.valueOf(dto.gettDay()) + mContext.getResources().getString(R.string.unit_c));
		}
		if(dto.gettNight() == null || dto.gettNight().equals("")){
			mHolder.tvLow.setVisibility(View.INVISIBLE);
		}else{
			mHolder.tvLow.setText(String.valueOf(dto.gettNight()) + mContext.getResources().getString(R.string.unit_c));
		}
		short iconDay = dto.getIconDay();
		short iconNight = dto.getIconNight();
		// The same helper picks both icons, called with false for the day code and true for the
		// night code.
		mHolder.ivWeatherDay.setBackgroundResource(WeatherUtils.getWeatherImageMiniId(iconDay, false));
		mHolder.ivWeatherNight.setBackgroundResource(WeatherUtils.getWeatherImageMiniId(iconNight, true));
		return convertView;
	}

	private final class ViewHolder {
		ImageView ivWeatherDay, ivWeatherNight;
		TextView tvDate, tvHigh, tvLow;
	}

}
