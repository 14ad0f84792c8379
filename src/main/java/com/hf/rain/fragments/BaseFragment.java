/*
 * Base fragment that stores its host activity as a Context on attach. It offers launch helpers
 * that print the stack trace of an ActivityNotFoundException rather than letting it propagate.
 */
package com.hf.rain.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * Null until onAttach has run.
     */
    public Context mContext;

    /**
     * Instantiates a fragment from its class name with args. It fails with ClassCastException if
     * that class does not extend BaseFragment.
     */
    public static BaseFragment newInstance(Context context,String name,Bundle args){
        return (BaseFragment)Fragment.instantiate(context,name,args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * finishSelf closes the host activity only when the launch succeeds. A failed launch leaves
     * the activity open.
     */
    public void safeToActivity(Intent intent, boolean finishSelf) {
        try {
            startActivity(intent);
            if (finishSelf) {
                getActivity().finish();
            }
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }


    /**
     * The result is delivered to this fragment's onActivityResult under requestCode.
     */
    public void safeToActivity(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
