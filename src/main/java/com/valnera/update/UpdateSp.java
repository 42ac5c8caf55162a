/*
 * Keeps update settings in the app's private "config" SharedPreferences: whether update notices
 * are wanted (default true) and the latest known version (default "1.18" until one is saved). One
 * shared instance comes from the synchronized getInstance.
 */
package com.valnera.update;

import android.content.Context;
import android.content.SharedPreferences;

public class UpdateSp {

    private static UpdateSp instance;

    /**
     * UpdateHelper compares against this value and sends its checks to the Play Store page while
     * it is "Google".
     */
    public final static String mUpdateNetwork = "Google";

    private SharedPreferences mSharedPreferences;

    private Context mContext;

    public static final String NOTICE_UPDATE = "NOTICE_UPDATE";

    public static final String LATEST_VERSION = "LATEST_VERSION";


    public static synchronized UpdateSp getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateSp(context);
        }
        return instance;
    }

    public UpdateSp(Context context) {
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public boolean getNoticeUpdate() {
        return mSharedPreferences.getBoolean(NOTICE_UPDATE, true);
    }

    public void setNoticeUpdate(boolean notice) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(NOTICE_UPDATE, notice);
        // commit writes synchronously before returning, so the value is stored by the time the
        // listener is called.
        editor.commit();
    }

    public String getLatestVersion() {
        return mSharedPreferences.getString(LATEST_VERSION, "1.18");
    }

    public void setLatestVersion(String version) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LATEST_VERSION, version);
        editor.commit();
    }

}
