/*
 * Checks the lamp screen's tab row, back navigation, saved background and drawer-menu dialogs
 * under Robolectric. Each test opens MainActivity for a client through Phone and clicks views. It
 * then reads the dialog Robolectric showed last, the hex Phone.written reports for the lamp link,
 * and the values stored in SpUtil and UpdateSp. tab() lays out a RecyclerView so its rows exist
 * before one is clicked, and keys() presses keypad buttons and idles once. drain() clears the
 * intents queued by opening the screen, so only the clicked view's intent is checked.
 */
package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.activity.OperateActivity;
import com.valnera.app.lampcontrol.activity.ScanActivity;
import com.valnera.app.lampcontrol.activity.StartActivity;
import com.valnera.app.lampcontrol.dialog.AdjustLineDialog;
import com.valnera.app.lampcontrol.dialog.BackgroundDialog;
import com.valnera.app.lampcontrol.dialog.SetPointDialog;
import com.valnera.update.AskUpdateActivity;
import com.valnera.update.UpdateSp;
import com.valnera.widget.CheckedImageView;
import com.valnera.widget.LoadMoreListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 15 (tabs, back, saved background) and 16 (the drawer menu and its dialogs). */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The lamp address that the tests open and connect.
     */
    private static final String A = "AA:BB:CC:DD:EE:01";

    @Test
    public void tabsSwitchPagesBackGoesToStartAndSavedBackgroundShows() throws Exception {
        // The background is stored before the screen opens, so the first layout already uses it;
        // 0xFF0F6E6E, its gradient's first colour, is checked below.
        SpUtil.getInstance(Phone.ready()).setBackground(R.drawable.bg_change_third);
        MainActivity main = Phone.open("5a4400e201", A).get();
        drain(main);
        ViewPager2 pages = main.findViewById(R.id.vp_content);
        assertEquals(0xFF0F6E6E, ((GradientDrawable) pages.getBackground()).getColors()[0]);
        RecyclerView tabs = main.findViewById(R.id.rv_tab);
        // This client's tab row: Colour, Mode, Sound, Timer, Music.
        assertEquals(5, tabs.getAdapter().getItemCount());
        // Picking tab 1 moves the pager and renames the title to Mode, and the back arrow is
        // hidden; returning to tab 0 shows it again.
        tab(tabs, 1);
        assertEquals(1, pages.getCurrentItem());
        assertEquals("Mode", text(main.findViewById(R.id.tv_tab)));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.uiv_back).getVisibility());
        tab(tabs, 0);
        assertEquals(0, pages.getCurrentItem());
        assertEquals("Colour", text(main.findViewById(R.id.tv_tab)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.uiv_back).getVisibility());

        // Both the back arrow and the system back key start StartActivity with
        // FLAG_ACTIVITY_CLEAR_TOP.
        main.findViewById(R.id.uiv_back).performClick();
        assertStart(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        assertStart(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void meteorPairShowsMeteorBackgroundOnlyOverTheDefault() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a44009d035d71", A).get();
        ViewPager2 pages = main.findViewById(R.id.vp_content);
        // With no saved background, this meteor-pair client gets its own default, whose first
        // colour is 0xFF0B1A3A.
        assertEquals(0xFF0B1A3A, ((GradientDrawable) pages.getBackground()).getColors()[0]);
        SpUtil.getInstance(main).setBackground(R.drawable.bg_change_fifth);
        // A fresh screen built from the same intent shows the saved choice, 0xFF2E6B2E as in the
        // background-dialog test, instead of the meteor default.
        main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        pages = main.findViewById(R.id.vp_content);
        assertEquals(0xFF2E6B2E, ((GradientDrawable) pages.getBackground()).getColors()[0]);
    }

    @Test
    public void menuOpensInstructionsAndVersionOffersOnlyANewerOne() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", A).get();
        drain(main);
        // The instructions row starts OperateActivity; the test builds that activity from the same
        // intent to inspect its list.
        main.findViewById(R.id.tv_instructions).performClick();
        Intent instructions = shadowOf(main).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), instructions.getComponent().getClassName());
        // The instructions show one page, and one more each time the last one is scrolled to.
        LoadMoreListView list = Robolectric.buildActivity(OperateActivity.class, instructions).setup().get().findViewById(R.id.lm_operate);
        // Each pass checks the row count, selects the last row, lays the list out and reports
        // scrolling as idle. The count goes 1, 2, 3 and then stays 3, so the list stops growing at
        // three pages.
        for (int pages : new int[] {1, 2, 3, 3}) {
            assertEquals(pages, list.getAdapter().getCount());
            list.setSelection(pages - 1);
            list.layout(0, 0, list.getWidth(), list.getHeight());
            list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }
        // With no latest version known, the notice dot is hidden and no update is offered; 1.18.0
        // is still refused and 1.18.1 is offered.
        assertEquals(View.GONE, main.findViewById(R.id.iv_update_notice).getVisibility());
        assertFalse(version(main));
        UpdateSp.getInstance(main).setLatestVersion("1.18.0");
        assertFalse(version(main));
        UpdateSp.getInstance(main).setLatestVersion("1.18.1");
        assertTrue(version(main));
    }

    @Test
    public void pointKeypadSendsTheCountToTheLamp() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", A).get();
        BluetoothGatt gatt = Phone.connectAndSync(A);
        SetPointDialog dialog = pointDialog(main);
        // The keys 3, 0, 0 and confirm send 0408 plus 012C, which is 300 in hex; the menu text and
        // SpUtil then show 300.
        keys(dialog, R.id.bt_three, R.id.bt_zero, R.id.bt_zero, R.id.bt_confirm);
        assertEquals("0408012C", Phone.written(gatt));
        assertEquals("300", text(main.findViewById(R.id.tv_point_setting)));
        assertEquals(300, SpUtil.getInstance(main).getPointSet());
    }

    @Test
    public void pointKeypadRefusesEmptyAndOutOfRangeAndKeepsAnUnsentValue() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", A).get();
        drain(main);
        SetPointDialog dialog = pointDialog(main);
        View prompt = dialog.findViewById(R.id.tv_prompt);
        // Pressing confirm on an empty field shows can_not_be_null.
        keys(dialog, R.id.bt_confirm);
        assertEquals(main.getString(R.string.can_not_be_null), text(prompt));
        // 9 alone is refused as out of range, below the 300 that the previous test accepted.
        keys(dialog, R.id.bt_nine, R.id.bt_confirm);
        assertEquals(main.getString(R.string.out_of_range), text(prompt));
        // Clear, then 1025, one past the top, is refused as well.
        keys(dialog, R.id.bt_clear, R.id.bt_one, R.id.bt_zero, R.id.bt_two, R.id.bt_five, R.id.bt_confirm);
        assertEquals(main.getString(R.string.out_of_range), text(prompt));
        // 1024 is the top of the menu's range; with no lamp the value is not kept.
        keys(dialog, R.id.bt_backspace, R.id.bt_four, R.id.bt_confirm);
        assertEquals("1024", text(dialog.findViewById(R.id.et_value)));
        assertEquals(main.getString(R.string.input_value), text(prompt));
        // 1024 is accepted and the prompt returns to input_value, but with no lamp linked the
        // screen opens ScanActivity, and both the menu and SpUtil stay at 60.
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("60", text(main.findViewById(R.id.tv_point_setting)));
        assertEquals(60, SpUtil.getInstance(main).getPointSet());
    }

    @Test
    public void lineOrderIsSentAndTheLampsOrderIsShownNextTime() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", A).get();
        BluetoothGatt gatt = Phone.connectAndSync(A);
        main.findViewById(R.id.tv_adjust_line).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdjustLineDialog);
        ListView lines = dialog.findViewById(R.id.lv_rgb_line);
        // The list repeats its six orders; GRB in the second run of them is tapped.
        lines.performItemClick(null, 8, 8);
        // Position 8 is 8 − 6 = 2 in the second run of six, GRB. The lamp gets 040502, the three
        // line images take levels 2, 1 and 3, and row 2 of the first run shows as checked too.
        assertEquals("040502", Phone.written(gatt));
        assertLevels(dialog, 2, 1, 3);
        View tapped = lines.getAdapter().getView(2, null, lines);
        assertTrue(((CheckedImageView) tapped.findViewById(R.id.civ_line_one)).isChecked());
        dialog.dismiss();

        // The lamp reports GBR; the dialog opens on it, in the list's own place for GBR.
        Phone.notice(gatt, "000000000000" + "040503");
        // The notice ending 040503 is stored as "GBR" in SpUtil before the dialog is reopened.
        assertEquals("GBR", SpUtil.getInstance(main).getLineRgb());
        main.findViewById(R.id.tv_adjust_line).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowDialog.getLatestDialog();
        lines = dialog.findViewById(R.id.lv_rgb_line);
        // Reopened, the dialog shows levels 2, 3 and 1, and row 3, which holds "GBR", is checked
        // while row 4 is not.
        assertLevels(dialog, 2, 3, 1);
        assertEquals("GBR", lines.getAdapter().getItem(3));
        View row = lines.getAdapter().getView(3, null, lines);
        assertTrue(((CheckedImageView) row.findViewById(R.id.civ_line_one)).isChecked());
        row = lines.getAdapter().getView(4, null, lines);
        assertFalse(((CheckedImageView) row.findViewById(R.id.civ_line_one)).isChecked());
    }

    @Test
    public void backgroundDialogSavesAndShowsTheChoice() throws Exception {
        Phone.ready();
        MainActivity main = Phone.open("5a440090035faf", A).get();
        main.findViewById(R.id.tv_background).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BackgroundDialog);
        RecyclerView grid = dialog.findViewById(R.id.rv_background);
        // tab() works on the grid too: item 4 saves bg_change_fifth, and the pager shows its
        // colour 0xFF2E6B2E at once, without the screen being rebuilt.
        tab(grid, 4);
        assertEquals(R.drawable.bg_change_fifth, SpUtil.getInstance(main).getBackground());
        ViewPager2 pages = main.findViewById(R.id.vp_content);
        assertEquals(0xFF2E6B2E, ((GradientDrawable) pages.getBackground()).getColors()[0]);
    }

    /** Lays out the grid as the screen would and clicks the item at the position. */
    private static void tab(RecyclerView tabs, int position) {
        // An exact 900 by 900 measure and layout makes the RecyclerView create holders for its
        // visible rows; findViewHolderForAdapterPosition returns null for a row that was not laid
        // out, and the click would then throw.
        int size = View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY);
        tabs.measure(size, size);
        tabs.layout(0, 0, 900, 900);
        tabs.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Passes only if the intent targets StartActivity and has the CLEAR_TOP bit set.
     */
    private static void assertStart(Intent intent) {
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Clicks the version row and tells whether AskUpdateActivity offers an update. */
    private static boolean version(MainActivity main) {
        main.findViewById(R.id.rl_version).performClick();
        // The version row must open AskUpdateActivity; SHOW_UPDATE counts as false when the extra
        // is missing.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AskUpdateActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getBooleanExtra("SHOW_UPDATE", false);
    }

    private static SetPointDialog pointDialog(MainActivity main) {
        // An idle is needed after the click before ShadowDialog reports the point dialog.
        main.findViewById(R.id.ll_point_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SetPointDialog);
        return (SetPointDialog) dialog;
    }

    /**
     * Clicks every button first and idles the main looper once, after the last one.
     */
    private static void keys(Dialog dialog, int... ids) {
        for (int id : ids) {
            dialog.findViewById(id).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares the drawable levels of the three line images, in order, with the expected ones.
     */
    private static void assertLevels(Dialog dialog, int one, int two, int three) {
        assertEquals(one, ((ImageView) dialog.findViewById(R.id.iv_line_one)).getDrawable().getLevel());
        assertEquals(two, ((ImageView) dialog.findViewById(R.id.iv_line_two)).getDrawable().getLevel());
        assertEquals(three, ((ImageView) dialog.findViewById(R.id.iv_line_three)).getDrawable().getLevel());
    }

    private static void drain(MainActivity main) {
        while (shadowOf(main).getNextStartedActivity() != null) {
            // skip what the start already opened
        }
    }
}
