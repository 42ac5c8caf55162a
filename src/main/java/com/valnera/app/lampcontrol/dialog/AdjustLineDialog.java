/*
 * Shows a full-screen dialog for choosing one of six red, green and blue orderings for a light
 * line. Tapping a row sends the matching OrderSet command through MainListener.writeData. Only
 * when that call returns true does it redraw three channel icons and mark the row current in the
 * adapter. setLineRgb makes the same icon and highlight changes from a known order string without
 * writing anything, so callers can sync the dialog to a state obtained elsewhere. The view tree is
 * built in the constructor and only attached to the window in onCreate.
 */
package com.valnera.app.lampcontrol.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;

import com.valnera.app.lampcontrol.OrderSet;
import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.adapter.LineRGBAdapter;
import com.valnera.app.lampcontrol.fragment.MainListener;
import com.valnera.widget.UIImageView;

public class AdjustLineDialog extends AlertDialog {
    private View mRootView;
    private MainListener mMainListener;
    private LineRGBAdapter mLineRGBAdapter;

    private ListView lv_rgb_line;
    /**
     * iv_line_one to iv_line_three show, by drawable level, which colour each of the three channel
     * positions carries: red is level 1, green 2 and blue 3, so "GRB" sets levels 2, 1, 3.
     */
    private ImageView iv_line_one;
    private ImageView iv_line_two;
    private ImageView iv_line_three;
    private UIImageView uiv_back;

    public AdjustLineDialog(@NonNull Context context, MainListener mainListener) {
        super(context);

        mMainListener = mainListener;
        // Inflated with a null parent, so the tree is detached; all the lookups below run against
        // it before the dialog is shown, and it gets its window in onCreate.
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_adjust_line, null);

        uiv_back = mRootView.findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdjustLineDialog.this.dismiss();
            }
        });

        iv_line_three = mRootView.findViewById(R.id.iv_line_three);
        iv_line_two = mRootView.findViewById(R.id.iv_line_two);
        iv_line_one = mRootView.findViewById(R.id.iv_line_one);

        lv_rgb_line = mRootView.findViewById(R.id.lv_rgb_line);
        mLineRGBAdapter = new LineRGBAdapter();

        // Order matches the indexes used in setLineRgb
        mLineRGBAdapter.addItem("RGB");
        mLineRGBAdapter.addItem("RBG");
        mLineRGBAdapter.addItem("GRB");

        mLineRGBAdapter.addItem("GBR");
        mLineRGBAdapter.addItem("BRG");
        mLineRGBAdapter.addItem("BGR");

        lv_rgb_line.setAdapter(mLineRGBAdapter);
        lv_rgb_line.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row text, not the position, picks the branch, so the strings added above
                // must match these case labels exactly; a string with no matching label does
                // nothing.
                String style = (String) mLineRGBAdapter.getItem(i);
                switch (style) {
                    case "RGB":
                        // Icons and highlight change only if the write reports success, so a
                        // failed send leaves the previous selection showing.
                        if (mMainListener.writeData(OrderSet.write_rgb_line)) {
                            iv_line_one.getDrawable().setLevel(1);
                            iv_line_two.getDrawable().setLevel(2);
                            iv_line_three.getDrawable().setLevel(3);
                            mLineRGBAdapter.setCurrent(i);
                        }
                        break;
                    case "RBG":
                        if (mMainListener.writeData(OrderSet.write_rbg_line)) {
                            iv_line_one.getDrawable().setLevel(1);
                            iv_line_two.getDrawable().setLevel(3);
                            iv_line_three.getDrawable().setLevel(2);
                            mLineRGBAdapter.setCurrent(i);
                        }
                        break;
                    case "GRB":
                        if (mMainListener.writeData(OrderSet.write_grb_line)) {
                            iv_line_one.getDrawable().setLevel(2);
                            iv_line_two.getDrawable().setLevel(1);
                            iv_line_three.getDrawable().setLevel(3);
                            mLineRGBAdapter.setCurrent(i);
                        }
                        break;
                    case "GBR":
                        if (mMainListener.writeData(OrderSet.write_gbr_line)) {
                            iv_line_one.getDrawable().setLevel(2);
                            iv_line_two.getDrawable().setLevel(3);
                            iv_line_three.getDrawable().setLevel(1);
                            mLineRGBAdapter.setCurrent(i);
                        }
                        break;
                    case "BRG":
                        if (mMainListener.writeData(OrderSet.write_brg_line)) {
                            iv_line_one.getDrawable().setLevel(3);
                            iv_line_two.getDrawable().setLevel(1);
                            iv_line_three.getDrawable().setLevel(2);
                            mLineRGBAdapter.setCurrent(i);
                        }
                        break;
                    case "BGR":
                        if (mMainListener.writeData(OrderSet.write_bgr_line)) {
                            iv_line_one.getDrawable().setLevel(3);
                            iv_line_two.getDrawable().setLevel(2);
                            iv_line_three.getDrawable().setLevel(1);
                            mLineRGBAdapter.setCurrent(i);
                        }
                        break;
                }
            }
        });

        lv_rgb_line.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int first, int count, int total) {
                // Keeps the visible window away from both ends of the adapter's range. When the
                // first visible row is 0 to 2, it jumps to list size + 2, which is 8 with six
                // styles. When the last visible row is one of the final two positions of
                // getCount(), it moves up by exactly one list length, so with six styles first row
                // 14 becomes 8.
                if (first <= 2) {
                    lv_rgb_line.setSelection(mLineRGBAdapter.getList().size() + 2);
                } else if (first + count > mLineRGBAdapter.getCount() - 2) {
                    lv_rgb_line.setSelection(first - mLineRGBAdapter.getList().size());
                }
            }
        });

        // Starts one list length in, at position 6 with six styles, which is already past the top
        // threshold of 2.
        lv_rgb_line.setSelection(mLineRGBAdapter.getList().size());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Attaches the tree built in the constructor; the window settings after it make the dialog
        // fill the screen over a transparent background instead of the default dialog frame.
        setContentView(mRootView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Updates icons and highlight for a known order without calling writeData; indexes 0 to 5
     * follow the row order added in the constructor. An unrecognised string changes nothing, and a
     * null string makes the switch throw NullPointerException.
     */
    public void setLineRgb(String rgb_line) {
        switch (rgb_line) {
            case "RGB":
                iv_line_one.getDrawable().setLevel(1);
                iv_line_two.getDrawable().setLevel(2);
                iv_line_three.getDrawable().setLevel(3);
                mLineRGBAdapter.setCurrent(0);
                break;
            case "RBG":
                iv_line_one.getDrawable().setLevel(1);
                iv_line_two.getDrawable().setLevel(3);
                iv_line_three.getDrawable().setLevel(2);
                mLineRGBAdapter.setCurrent(1);

                break;
            case "GRB":
                iv_line_one.getDrawable().setLevel(2);
                iv_line_two.getDrawable().setLevel(1);
                iv_line_three.getDrawable().setLevel(3);
                mLineRGBAdapter.setCurrent(2);

                break;
            case "GBR":
                iv_line_one.getDrawable().setLevel(2);
                iv_line_two.getDrawable().setLevel(3);
                iv_line_three.getDrawable().setLevel(1);
                mLineRGBAdapter.setCurrent(3);

                break;
            case "BRG":
                iv_line_one.getDrawable().setLevel(3);
                iv_line_two.getDrawable().setLevel(1);
                iv_line_three.getDrawable().setLevel(2);
                mLineRGBAdapter.setCurrent(4);

                break;
            case "BGR":
                iv_line_one.getDrawable().setLevel(3);
                iv_line_two.getDrawable().setLevel(2);
                iv_line_three.getDrawable().setLevel(1);
                mLineRGBAdapter.setCurrent(5);

                break;
        }
    }
}
