/*
 * Dialog fragment whose view is the querying layout, with its text line set from the Keys.CONTENT
 * argument.
 */
package com.hf.rain.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hf.rain.R;
import com.hf.rain.constants.Keys;

/**
 * Progress dialog with a line of text, the argument Keys.CONTENT.
 */
public class QueryingDialog extends BaseDialogFragment {

    /**
     * The empty constructor is required for recreation; arguments must be set before show, since
     * onCreateView reads them.
     */
    public QueryingDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.querying_dialog, container, false);
        ((TextView) view.findViewById(R.id.querying_content)).setText(getArguments().getString(Keys.CONTENT));
        return view;
    }
}
