package com.valnera.crash;

import android.app.Activity;
import android.app.Application;

import com.hjq.toast.ToastUtils;

import org.litepal.LitePal;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application. It sets up the database and toasts, and keeps the list of live activities
 * that CrashBaseActivity adds to and removes from.
 */
public class CrashApplication extends Application {

    private List<Activity> mActivityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        ToastUtils.init(this);
    }

    public void addActivity(Activity activity) {
        mActivityList.add(activity);
    }

    public void removeActivity(Activity activity) {
        mActivityList.remove(activity);
    }

    /**
     * Finishes every live activity. Their onDestroy runs later, so the list is emptied here.
     */
    public void clearAllActivity() {
        for (Activity activity : mActivityList) {
            activity.finish();
        }
        mActivityList.clear();
    }

    /**
     * True when an activity of exactly this class is alive.
     */
    public boolean isExist(Class<?> cls) {
        for (Activity activity : mActivityList) {
            if (activity.getClass() == cls) {
                return true;
            }
        }
        return false;
    }
}
