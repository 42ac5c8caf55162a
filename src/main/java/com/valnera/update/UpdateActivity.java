package com.valnera.update;

import android.content.Intent;

import com.valnera.crash.CrashBaseActivity;

/**
 * Base of StartActivity. checkUpdate asks UpdateHelper for the latest version; when a newer one is
 * found and reminders are on, canUpdate runs on the UI thread and opens AskUpdateActivity.
 */
public class UpdateActivity extends CrashBaseActivity {

    /**
     * Called on UpdateHelper's worker thread.
     */
    private UpdateHelper.UpdateNoticeListener mUpdateNoticeListener = new UpdateHelper.UpdateNoticeListener() {
        @Override
        public void onNoticeUpdate(boolean notice) {
            if (notice) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        canUpdate();
                    }
                });
            }
        }

        @Override
        public void onCheckEnable(boolean enable) {
        }

        @Override
        public void onGooglePlayError() {
        }
    };

    /**
     * UpdateSp.mUpdateNetwork is "Google", so the version is read from the store page.
     */
    protected void checkUpdate() {
        UpdateHelper helper = UpdateHelper.getInstance(getApplicationContext());
        helper.setUpdateNoticeListener(mUpdateNoticeListener);
        helper.checkGooglePlayVersion();
    }

    protected void canUpdate() {
        Intent intent = new Intent(this, AskUpdateActivity.class);
        intent.putExtra("SHOW_UPDATE", true);
        startActivity(intent);
    }
}
