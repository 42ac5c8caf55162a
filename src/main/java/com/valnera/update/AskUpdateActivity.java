/*
 * Screen that either offers an update or reports version numbers, chosen once in onCreate from the
 * SHOW_UPDATE extra. Both texts take the latest version from UpdateSp. One click listener serves
 * all three buttons and switches on view id. The update button asks UpdateHelper to start the
 * update and closes only when that succeeds; the no-remind button turns reminders off in UpdateSp;
 * the close button just finishes.
 */
package com.valnera.update;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnera.app.lampcontrol.R;
import com.valnera.crash.CrashBaseActivity;

/**
 * With "SHOW_UPDATE" true it offers the newer version and a way to stop the reminders; with false
 * it shows the app's version and the latest known one.
 */
public class AskUpdateActivity extends CrashBaseActivity {

    private TextView tv_message;
    private TextView bt_update;
    private TextView bt_no_remind;
    private TextView bt_close;

    private UpdateSp mUpdateSp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ask_update);
        mUpdateSp = UpdateSp.getInstance(getApplicationContext());

        tv_message = findViewById(R.id.tv_message);
        bt_update = findViewById(R.id.bt_update);
        bt_update.setOnClickListener(mOnClickListener);
        bt_no_remind = findViewById(R.id.bt_no_remind);
        bt_no_remind.setOnClickListener(mOnClickListener);
        bt_close = findViewById(R.id.bt_close);
        bt_close.setOnClickListener(mOnClickListener);

        // A missing extra counts as false, so a plain start shows the version information.
        if (getIntent().getBooleanExtra("SHOW_UPDATE", false)) {
            tv_message.setText(getString(R.string.update_new_version, mUpdateSp.getLatestVersion()));
            bt_update.setVisibility(View.VISIBLE);
            bt_no_remind.setVisibility(View.VISIBLE);
        } else {
            String versionName;
            try {
                // Flag 0 asks for no extra package details; only versionName is read.
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                // If the lookup fails, an empty version is shown rather than an error.
                versionName = "";
            }
            tv_message.setText(getString(R.string.update_current_version, versionName) + "\n"
                    + getString(R.string.update_latest_version, mUpdateSp.getLatestVersion()));
            // GONE removes the two buttons from the layout entirely, leaving only the message and
            // close.
            bt_update.setVisibility(View.GONE);
            bt_no_remind.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bt_update: {
                    // A helper of its own, so the store app is started from this activity.
                    UpdateHelper helper = new UpdateHelper(AskUpdateActivity.this);
                    // Because of the short-circuit ||, skipGoogle is tried only when
                    // skipGooglePlay returns false. If both return false, the activity stays open
                    // so the user can try again or close it.
                    if (helper.skipGooglePlay() || helper.skipGoogle(AskUpdateActivity.this)) {
                        finish();
                    }
                    break;
                }
                case R.id.bt_no_remind:
                    // The setting is saved before finishing, so it holds even though this screen
                    // is closed straight away.
                    mUpdateSp.setNoticeUpdate(false);
                    finish();
                    break;
                case R.id.bt_close:
                    finish();
                    break;
            }
        }
    };
}
