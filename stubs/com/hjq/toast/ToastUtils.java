// Stand-in for the toast library used by the app, written for this project: short toasts of a
// string resource over android.widget.Toast. Not the real library.
package com.hjq.toast;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtils {

    private static Application sApplication;
    private static Handler sHandler;

    public static void init(Application application) {
        sApplication = application;
        sHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Called on the main thread.
     */
    public static void show(int id) {
        Toast.makeText(sApplication, id, Toast.LENGTH_SHORT).show();
    }

    public static void delayedShow(int id, long delayMillis) {
        sHandler.postDelayed(() -> show(id), delayMillis);
    }
}
