package com.valnera.crash;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valnera.app.lampcontrol.R;

/**
 * Shows the message of the "CRASH" extra and a button that closes the app. The "AUTO_SEND" extra
 * is not read: nothing is sent anywhere.
 */
public class CrashActivity extends CrashBaseActivity {

    private TextView tv_crash;
    private TextView bt_close;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crash);

        tv_crash = findViewById(R.id.tv_crash);
        tv_crash.setText(getIntent().getStringExtra("CRASH"));
        bt_close = findViewById(R.id.bt_close);
        bt_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCrashApplication.clearAllActivity();
                finish();
            }
        });
    }
}
