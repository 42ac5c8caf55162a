/*
 * Base for the app's fragments: it captures the host as a MainListener on attach, and its notice
 * method does nothing, so a page overrides it to react to incoming device data.
 */
package com.valnera.app.lampcontrol.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.util.UUID;

public class BaseFragment extends Fragment {
    /**
     * Stays null when the host does not implement MainListener.
     */
    protected MainListener mMainListener;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainListener) mMainListener = (MainListener)context;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && activity instanceof MainListener) mMainListener = (MainListener)activity;
    }

    public void notice(String address,UUID readUuid,byte[] data){

    }
}
