/*
 * Base dialog fragment that stores its host activity as a Context when attached. Its launch
 * helpers catch ActivityNotFoundException and print the stack trace instead of crashing.
 */
package com.hf.rain.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Assigned in onAttach, so it is null until the fragment is attached.
     */
    public Context mContext;

    /**
     * Builds the fragment by class name with args as its arguments. The cast throws
     * ClassCastException if name does not refer to a BaseDialogFragment subclass.
     */
    public static BaseDialogFragment newInstance(Context context,String name,Bundle args){
        return (BaseDialogFragment) Fragment.instantiate(context,name,args);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    /**
     * The host activity is finished only after startActivity returns normally. When no activity
     * matches the intent, nothing is finished.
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
     * The result comes back to this fragment's onActivityResult with the same requestCode.
     */
    public void safeToActivity(Intent intent, int requestCode) {
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

}
