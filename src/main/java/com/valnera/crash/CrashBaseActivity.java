package com.valnera.crash;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activities. Each one is added to CrashApplication's list in onCreate and
 * removed in onDestroy.
 */
public class CrashBaseActivity extends AppCompatActivity {

    protected CrashApplication mCrashApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mCrashApplication = (CrashApplication) getApplication();
        super.onCreate(savedInstanceState);
        mCrashApplication.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        mCrashApplication.removeActivity(this);
        super.onDestroy();
    }
}
