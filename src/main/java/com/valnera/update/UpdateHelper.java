/*
 * Checks whether a newer build of the app exists and opens the Play Store to get it. Each check
 * runs on a new background thread, compares the installed versionName with the version found (in a
 * JSON reply or on the Play Store page) using compareVersion, saves a newer one in UpdateSp and
 * reports to the UpdateNoticeListener from that thread. setUpdateNoticeListener must be called
 * before any check, because the threads call the listener without a null test.
 */
package com.valnera.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class UpdateHelper {

    private Context mContext;

    private UpdateSp mUpdateSp;

    /**
     * Shared instance; getInstance has no locking and keeps the context from its first call,
     * ignoring later ones.
     */
    private static UpdateHelper helper;

    private String mVersionName;

    private UpdateNoticeListener mUpdateNoticeListener;

    public static UpdateHelper getInstance(Context context) {
        if (helper == null) {
            helper = new UpdateHelper(context);
        }
        return helper;
    }

    public UpdateHelper(Context context) {
        mContext = context;
        mUpdateSp = UpdateSp.getInstance(mContext);
        try {
            mVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (Exception e) {
            // Any failure to read package info falls back to "1.0", so any found version above 1.0
            // counts as newer.
            mVersionName = "1.0";
        }
    }

    /**
     * Reads the whole body as UTF-8 and joins the lines with their line breaks removed. Failures
     * are printed and swallowed, so an unreachable server or an error status returns what was read
     * so far, often nothing. The callers' JSONObject parse then throws. Only a 2 second read
     * timeout is set.
     */
    public String openUrl(String url) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        BufferedReader reader = null;
        StringBuilder response = new StringBuilder();
        try {
            URL mUrl = new URL(url);
            connection = (HttpURLConnection) mUrl.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.setReadTimeout(2000);
            inputStream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String readerS;
            while ((readerS = reader.readLine()) != null) {
                response.append(readerS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return response.toString();
    }

    /**
     * Returns true as soon as getActiveNetworkInfo returns an entry, without reading its connected
     * state; any exception gives false.
     */
    public boolean checkNetWork() {
        boolean result = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            result = cm.getActiveNetworkInfo() != null;
        } catch (Exception e) {
        }
        return result;
    }

    public void checkLicense(final String url) {
        // With the source set to "Google", the version comes from the Play Store page and url is
        // not fetched.
        if (UpdateSp.mUpdateNetwork == "Google") {
            checkGooglePlayVersion();
            return;
        }
        new Thread(() -> {
            try {
                String s = openUrl(url);
                JSONObject jsonObject = new JSONObject(s);
                // A reply shaped like {"data":{"androidEnable":"1","androidVersion":"2.3"}} is
                // expected. A missing "data", an unparsable reply or any exception reports the
                // check as disabled. A "data" without "androidEnable" reports nothing.
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("androidEnable")) {
                        if ("1".equals(data.getString("androidEnable"))) {
                            mUpdateNoticeListener.onCheckEnable(true);
                            // A newer server version is saved before the notice. onNoticeUpdate
                            // receives the saved notice preference, because it is only called when
                            // an update exists.
                            if (data.has("androidVersion")) {
                                String serverVersion = data.getString("androidVersion");
                                if (compareVersion(mVersionName, serverVersion) < 0) {
                                    mUpdateSp.setLatestVersion(serverVersion);
                                    mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                                }
                            } else {
                                // Without "androidVersion", the last saved version is used, which
                                // is "1.18" if none was ever saved; an installed 1.17 then
                                // compares as -1 and triggers a notice.
                                String serverVersion = mUpdateSp.getLatestVersion();
                                if (compareVersion(mVersionName, serverVersion) < 0) {
                                    mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                                }
                            }
                        } else {
                            mUpdateNoticeListener.onCheckEnable(false);
                        }
                    }
                } else {
                    mUpdateNoticeListener.onCheckEnable(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mUpdateNoticeListener.onCheckEnable(false);
            }
        }).start();
    }

    /**
     * Reads only "data.androidVersion". A missing field, a bad reply or a version that isn't newer
     * produces no callback.
     */
    public void checkUrlVersion(final String url) {
        if (UpdateSp.mUpdateNetwork == "Google") {
            checkGooglePlayVersion();
            return;
        }
        new Thread(() -> {
            try {
                String s = openUrl(url);
                JSONObject jsonObject = new JSONObject(s);
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("androidVersion")) {
                        String serverVersion = data.getString("androidVersion");
                        if (compareVersion(mVersionName, serverVersion) < 0) {
                            mUpdateSp.setLatestVersion(serverVersion);
                            mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public void checkGooglePlayVersion() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                Document doc = null;
                String newVersion = "1.0";
                try {
                    doc = Jsoup.connect("https://play.google.com/store/apps/details?id="
                            + mContext.getPackageName() + "&hl=en").timeout(30000)
                            .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                            .referrer("http://www.google.com").get();
                    if (doc != null) {
                        // Takes the text of the last sibling of the last element whose own text
                        // contains "Current Version". If the page has no such label, newVersion
                        // stays "1.0".
                        Elements new_version = doc.getElementsContainingOwnText("Current Version");
                        for (Element element : new_version) {
                            if (element.siblingElements() != null) {
                                Elements sibElemets = element.siblingElements();
                                for (Element sibElemet : sibElemets) {
                                    newVersion = sibElemet.text();
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    // After a failed fetch the error is reported, and the comparison below still
                    // runs with "1.0".
                    e.printStackTrace();
                    mUpdateNoticeListener.onGooglePlayError();
                }
                if (compareVersion(mVersionName, newVersion) < 0) {
                    mUpdateSp.setLatestVersion(newVersion);
                    mUpdateNoticeListener.onNoticeUpdate(mUpdateSp.getNoticeUpdate());
                }
            }
        }).start();
    }

    /**
     * 跳转到谷歌商店
     */
    public boolean skipGooglePlay() {
        // Targets the Play Store app by package. Returns false when no activity resolves the
        // intent or the launch throws.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + mContext.getPackageName()));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                mContext.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public boolean skipGoogle(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The web URL has no package restriction, so any app handling https links may open it.
            // The id comes from mContext, while resolving and starting use the given context.
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + mContext.getPackageName()));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Compares dot-separated integer versions part by part and returns 1, -1 or 0; extra trailing
     * parts count only when non-zero. "1.10" vs "1.9" gives 1 since 10 > 9, and "1.2" vs "1.2.0"
     * gives 0. A part that isn't an int throws NumberFormatException.
     */
    public static int compareVersion(String version1, String version2) {
        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");
        final int le1 = arr1.length, le2 = arr2.length;
        int i, j, num1, num2;
        for (i = j = 0; i < le1 && j < le2; ++i, ++j) {
            if ((num1 = Integer.parseInt(arr1[i])) > (num2 = Integer.parseInt(arr2[j]))) return 1;
            else if (num1 < num2) return -1;
        }
        while (i < le1) {
            if (Integer.parseInt(arr1[i]) != 0) return 1;
            ++i;
        }
        while (j < le2) {
            if (Integer.parseInt(arr2[j]) != 0) return -1;
            ++j;
        }
        return 0;
    }

    /**
     * Callbacks arrive on the worker threads the check methods start, so UI work has to be posted
     * to the main thread.
     */
    public interface UpdateNoticeListener {
        void onNoticeUpdate(boolean notice);

        void onCheckEnable(boolean enable);

        void onGooglePlayError();
    }

    public void setUpdateNoticeListener(UpdateNoticeListener listener) {
        mUpdateNoticeListener = listener;
    }

}
