package com.hf.rain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hf.rain.R;

/**
 * The pull-to-refresh header: a hint text for the state and the last-updated label.
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {

    private State mState = State.NONE;
    private View mContainer;
    private TextView mHintView;
    private TextView mLastUpdatedView;

    public LoadingLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
        mContainer = findViewById(R.id.pull_to_refresh_header_content);
        mHintView = (TextView) findViewById(R.id.pull_to_refresh_header_hint);
        mLastUpdatedView = (TextView) findViewById(R.id.pull_to_refresh_header_time);
        setState(State.RESET);
    }

    @Override
    public State getState() {
        return mState;
    }

    @Override
    public void setState(State state) {
        mState = state;
        switch (state) {
        case RELEASE_TO_REFRESH:
            mHintView.setText(R.string.pull_to_refresh_header_hint_ready);
            break;
        case REFRESHING:
            mHintView.setText(R.string.pull_to_refresh_header_hint_loading);
            break;
        default:
            mHintView.setText(R.string.pull_to_refresh_header_hint_normal);
            break;
        }
    }

    /**
     * The hint text already tells pull from release, so the pulled share is not shown otherwise.
     */
    @Override
    public void onPull(float scaleOfLayout) {
    }

    /**
     * Height of the header content, valid once the header has been measured.
     */
    @Override
    public int getContentSize() {
        return mContainer.getMeasuredHeight();
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mLastUpdatedView.setText(getResources().getString(
                R.string.pull_to_refresh_header_last_time, label));
    }
}
