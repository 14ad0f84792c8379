/*
 * Dialog that shows the loading layout with the loading string. Each setProgress call then
 * replaces that text with the loaded string followed by a percentage.
 */
package com.hf.rain.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.hf.rain.R;

public class MyDialog extends Dialog {

    private Context mContext = null;
    private TextView tvContent = null;

    public MyDialog(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loading);
        tvContent = (TextView) findViewById(R.id.content);
        tvContent.setText(mContext.getResources().getString(R.string.loading));
    }

    /**
     * onCreate must have run first, because tvContent stays null until then. For example, a
     * progress of 42 shows the loaded text followed by 42%.
     */
    public void setProgress(int progress) {
        tvContent
                .setText(new StringBuilder(mContext.getResources().getString(R.string.loaded))
                        .append(progress).append("%").toString());
    }


}
