/*
 * Checks the update flow that StartActivity sets up, by taking the app's own UpdateHelper listener
 * out of the helper with reflection. The offline test wraps that listener so it can wait for the
 * store error and see whether a notice was raised. The second test calls the listener directly, as
 * the helper would on finding a newer version, then follows the AskUpdateActivity intent through
 * to the no-remind button. next searches the activities the start screen has launched.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.valnera.app.lampcontrol.activity.StartActivity;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.UpdateHelper;
import com.valnera.update.UpdateSp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 17: the update check StartActivity runs through UpdateActivity and UpdateHelper. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void offlineCheckRunsTheErrorPathAndPromptsNothing() throws Exception {
        Phone.ready();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        UpdateHelper helper = UpdateHelper.getInstance(start);
        // The app's own listener is read from the private field so the wrapper below can forward
        // every call to it unchanged.
        final UpdateHelper.UpdateNoticeListener app = ReflectionHelpers.getField(helper, "mUpdateNoticeListener");
        final CountDownLatch error = new CountDownLatch(1);
        // A one-element array lets the anonymous listener record a call from inside its method.
        final boolean[] noticed = {false};
        // Watches the app's own listener while the store page can't be reached.
        helper.setUpdateNoticeListener(new UpdateHelper.UpdateNoticeListener() {
            @Override
            public void onNoticeUpdate(boolean notice) {
                noticed[0] = true;
                app.onNoticeUpdate(notice);
            }

            @Override
            public void onCheckEnable(boolean enable) {
                app.onCheckEnable(enable);
            }

            @Override
            public void onGooglePlayError() {
                app.onGooglePlayError();
                // Counted down only after the app's handler has run, so the await below also waits
                // for it.
                error.countDown();
            }
        });
        helper.checkGooglePlayVersion();
        // The check finishes away from the test thread, so the test blocks up to 60 seconds for
        // the error callback.
        assertTrue(error.await(60, TimeUnit.SECONDS));
        Thread.sleep(200);
        // The sleep and idle let anything the error path posted to the main thread run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, noticed[0]);
        // The stored latest version still reads 1.18 after the failed check.
        assertEquals("1.18", UpdateSp.getInstance(start).getLatestVersion());
        assertEquals(null, next(start, AskUpdateActivity.class));
    }

    @Test
    public void newerVersionPromptsUntilRemindersAreTurnedOff() throws Exception {
        Phone.ready();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        UpdateHelper helper = UpdateHelper.getInstance(start);
        UpdateHelper.UpdateNoticeListener app = ReflectionHelpers.getField(helper, "mUpdateNoticeListener");
        UpdateSp sp = UpdateSp.getInstance(start);
        // What UpdateHelper does on finding a newer store version.
        sp.setLatestVersion("1.20");
        // The notice flag is passed just as stored, so this call prompts only while reminders are
        // on.
        app.onNoticeUpdate(sp.getNoticeUpdate());
        shadowOf(Looper.getMainLooper()).idle();
        Intent ask = next(start, AskUpdateActivity.class);
        assertTrue(ask.getBooleanExtra("SHOW_UPDATE", false));

        Activity prompt = Robolectric.buildActivity(AskUpdateActivity.class, ask).setup().get();
        assertEquals(prompt.getString(R.string.update_new_version, "1.20"),
                ((TextView) prompt.findViewById(R.id.tv_message)).getText().toString());
        // No remind finishes the prompt and turns the stored notice flag off.
        prompt.findViewById(R.id.bt_no_remind).performClick();
        assertTrue(prompt.isFinishing());
        assertEquals(false, sp.getNoticeUpdate());

        // The same call now passes false, so no AskUpdateActivity is started.
        app.onNoticeUpdate(sp.getNoticeUpdate());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, next(start, AskUpdateActivity.class));
    }

    /**
     * Drains the queue of started activities and returns the first intent aimed at the given
     * class, or null; skipped intents are removed too, so a later call sees only newer starts.
     */
    private static Intent next(Activity activity, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
