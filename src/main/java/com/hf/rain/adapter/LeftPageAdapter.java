/*
 * Binds LeftPageDto entries to left_page_cell rows that show a nickname and a checkbox. The
 * checkboxes follow the owning RainActivity's isLongPressed flag and the shared isSelected map.
 * While the flag is set, rows other than the first show a checkbox that reflects the map.
 * Otherwise, binding any row other than the first clears the whole map and hides that row's
 * checkbox.
 */
package com.hf.rain.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.hf.rain.R;
import com.hf.rain.activity.RainActivity;
import com.hf.rain.dto.LeftPageDto;

import java.util.HashMap;
import java.util.List;

public class LeftPageAdapter extends BaseAdapter{
	private Context mContext = null;
	private ViewHolder mHolder = null;
	private LayoutInflater inflater = null;
	private List<LeftPageDto> mArrayList = null;
	private RainActivity mActivity = null;
	
	/**
	 * Checked state by row position, public so other code can read and change it; keys are filled
	 * with false once, for the rows the list holds at construction.
	 */
	public HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();

	public LeftPageAdapter(Context context, List<LeftPageDto> arrayList, RainActivity activity) {
		mContext = context;
		mArrayList = arrayList;
		mActivity = activity;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		for(int i = 0; i < mArrayList.size(); i++) {
            isSelected.put(i, false); 
        }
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
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.left_page_cell, null);
			mHolder = new ViewHolder();
			mHolder.tvNickName = (TextView) convertView.findViewById(R.id.tvNickName);
			mHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		LeftPageDto dto = mArrayList.get(position);
		mHolder.tvNickName.setText(dto.getNickName());
		if(mActivity.isLongPressed){
			// The first row never gets a checkbox, so it can't be selected.
			if(position != 0){
				mHolder.checkBox.setVisibility(View.VISIBLE);
				mHolder.checkBox.setChecked(isSelected.get(position));
			}else{
				mHolder.checkBox.setVisibility(View.GONE);
			}
		}else {
			if(position != 0){
				for(int i = 0; i < mArrayList.size(); i++) {
					isSelected.put(i, false); 
					mHolder.checkBox.setVisibility(View.GONE);
					mHolder.checkBox.setChecked(isSelected.get(i));
				}
			}
		}
		return convertView;
	}
	
	private final class ViewHolder {
		TextView tvNickName;
		CheckBox checkBox;
	}

}
