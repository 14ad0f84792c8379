/*
 * Feeds the conversation list from the caller's RSVPData list, held by reference, and refreshes on
 * setList. getView inflates a row layout or reuses one, shows the question TextView for question
 * entries and the answer TextView otherwise, and hides the other.
 */
package com.dorvonia.voicecognition.android.adapter;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dorvonia.voicecognition.android.MResource;

import java.util.ArrayList;

/**
 * 实例应答数据
 */
public class RSVPAdapter extends BaseAdapter {
	
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Null until setList is called; getCount reports 0 then.
	 */
	private ArrayList<RSVPData> mData = null;
	
	public RSVPAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setList(ArrayList<RSVPData> data) { // 设置列表数据
		mData = data;
		notifyDataSetChanged();
	}
	
    private Application getApplication(){
    	// The context must be an Activity, or this cast throws ClassCastException.
    	Activity activity=(Activity) mContext;
		return activity.getApplication();
    }

	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
	        convertView = mInflater.inflate(MResource.getIdByName(this.getApplication(), "layout", "rsvp_list_item_layout"), null, false);
		}
		
		TextView question = (TextView) convertView.findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_item_question"));
		TextView answer = (TextView) convertView.findViewById(MResource.getIdByName(this.getApplication(), "id", "rsvp_item_answer"));
		// Both views are set on every call, because recycled rows keep the previous entry's
		// visibility.
		if (mData.get(position).getIsQuestion()) {
			question.setText(mData.get(position).getText());
			question.setVisibility(View.VISIBLE);
			answer.setVisibility(View.GONE);
		} else {
			answer.setText(mData.get(position).getText());
			answer.setVisibility(View.VISIBLE);
			question.setVisibility(View.GONE);
		}
		return convertView;
	}

}
