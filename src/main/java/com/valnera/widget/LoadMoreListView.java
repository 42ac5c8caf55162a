/*
 * Listens to its own scrolling and asks a listener for more rows once scrolling stops with the
 * last row visible. A loading flag blocks further requests until setLoadCompleted clears it.
 */
package com.valnera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

    private boolean mIsLoading = false;

    private int mTotalItemCount;

    private OnLoadMoreListener mLoadMoreListener;

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public LoadMoreListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOnScrollListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        int itemPosition = view.getLastVisiblePosition();
        // Fires only when scrolling is idle and the last position is showing: with 20 rows, last
        // visible position 19 triggers it. The flag is set even when no listener is registered.
        if ((!mIsLoading) && (scrollState == SCROLL_STATE_IDLE) && (itemPosition == mTotalItemCount - 1)) {
            mIsLoading = true;
            if (mLoadMoreListener != null)
                mLoadMoreListener.onLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Keeps the latest item count for the next idle check.
        mTotalItemCount = totalItemCount;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener l) {
        mLoadMoreListener = l;
    }

    public void setLoadCompleted() {
        // Must be called after each load, or no further onLoadMore calls happen.
        mIsLoading = false;
    }
}
