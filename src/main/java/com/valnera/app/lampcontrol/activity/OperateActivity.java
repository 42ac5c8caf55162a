/*
 * Shows a list of instruction pages, each a drawable read from the operate resource array. One
 * page is added in onCreate, and each load-more callback from the list adds the next one. Once the
 * array is used up, a callback adds nothing and only marks the load as complete.
 */
package com.valnera.app.lampcontrol.activity;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.adapter.OperateAdapter;
import com.valnera.crash.CrashBaseActivity;
import com.valnera.ui.StatusBarUtil;
import com.valnera.widget.LoadMoreListView;
import com.valnera.widget.UIImageView;

/**
 * 操作记录界面
 */
public class OperateActivity extends CrashBaseActivity {

    private UIImageView uiv_back;
    private LoadMoreListView lm_operate;
    /**
     * Index of the next page to add, which is also the count of pages shown so far: after two
     * loads it is 2.
     */
    private int mCurrent = 0;
    private OperateAdapter mOperateAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operate);
        StatusBarUtil.setTranslucentStatus(this);
        // Draws a translucent status bar tinted dark grey over this screen.
        StatusBarUtil.setStatusBarColor(this, Color.rgb(45,45,45));

        uiv_back = findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lm_operate = findViewById(R.id.lm_operate);
        mOperateAdapter = new OperateAdapter();
        lm_operate.setAdapter(mOperateAdapter);
        lm_operate.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                addNextPage();
            }
        });
        addNextPage();
    }

    /**
     * Adds the next instructions page, while any is left. mCurrent counts the pages shown.
     */
    private void addNextPage() {
        // The typed array is obtained again on every call and recycled before the method returns.
        TypedArray pages = getResources().obtainTypedArray(R.array.operate);
        if (mCurrent < pages.length()) {
            mOperateAdapter.addItem(pages.getDrawable(mCurrent++));
        }
        pages.recycle();
        // Runs even when no page was added, so the list always leaves its loading state, including
        // after the last page.
        lm_operate.setLoadCompleted();
    }
}
