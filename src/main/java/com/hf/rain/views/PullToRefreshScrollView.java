/*
 * Supplies the scrolling content for a pull-to-refresh base: a ScrollView holding the inflated
 * rain_fragment page, built when the base asks for its refreshable view.
 */
package com.hf.rain.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ScrollView;

import com.hf.rain.R;

/**
 * Pull-to-refresh around a ScrollView that holds the rain page (layout rain_fragment).
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    @Override
    protected ScrollView createRefreshableView(Context context) {
        ScrollView scrollView = new ScrollView(context);
        // Fill viewport stretches a short page to the scroll view's full height.
        scrollView.setFillViewport(true);
        LayoutInflater.from(context).inflate(R.layout.rain_fragment, scrollView);
        return scrollView;
    }
}
