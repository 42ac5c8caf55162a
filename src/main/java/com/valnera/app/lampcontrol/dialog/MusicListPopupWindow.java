/*
 * Shows the same music list layout in a side panel 300 dp wide and as tall as the screen, sliding
 * in from the right when shown with showAtLocation. Taps are forwarded by position to a
 * MusicListDialog.OnMusicListListener. The list is filled and highlighted through the same setters
 * as the dialog version.
 */
package com.valnera.app.lampcontrol.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.valnera.app.lampcontrol.R;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicInfoAdapter;

import java.util.List;

public class MusicListPopupWindow extends PopupWindow {
    private View mRootView;
    private MusicInfoAdapter mMusicInfoAdapter;
    private MusicListDialog.OnMusicListListener mListener = new MusicListDialog.OnMusicListListener() {
        @Override
        public void onMusicClick(int position) {

        }
    };

    private ListView lv_music;


    public MusicListPopupWindow(Context context) {
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_music_list, null);
        setContentView(mRootView);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // setFocusable(false) further down overrides this, so the window ends up not focusable;
        // outside touch is enabled and a background is set, so a touch outside still closes it.
        setFocusable(true);

        lv_music = mRootView.findViewById(R.id.lv_music);
        mMusicInfoAdapter = new MusicInfoAdapter();
        lv_music.setAdapter(mMusicInfoAdapter);
        lv_music.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                mListener.onMusicClick(i);
            }
        });

        // Height is the display's pixel height from the context's metrics, while width goes
        // through dp2px.
        int height = getScreenSize(context)[1];
        setWidth(dp2px(300));
        setHeight(height);
        setFocusable(false);
        setOutsideTouchable(true);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        // Starts the content shifted right by the popup width and slides it to 0 over 500 ms,
        // after the window is already placed, so the panel appears to enter from its right edge.
        ObjectAnimator animator = ObjectAnimator.ofFloat(getContentView(), "translationX", new float[]{getWidth(), 0});
        animator.setDuration(500);
        animator.start();
    }

    /**
     * @return 屏幕的宽高
     */
    private static int[] getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    /**
     * Value of dp to value of px.
     *
     * @param dpValue The value of dp.
     * @return value of px
     */
    public static int dp2px(float dpValue) {
        // Rounds to the nearest pixel using the system density rather than the context's: at
        // density 2.625, 300 dp gives 787.5 + 0.5 = 788 px.
        return (int) (dpValue * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public void setMusicList(List<MusicInfo> list) {
        mMusicInfoAdapter.setList(list);
    }

    public void setCurrentMusic(int position) {
        mMusicInfoAdapter.setCurrent(position);
    }

    public void setOnMusicListListener(MusicListDialog.OnMusicListListener listener) {
        mListener = listener;
    }

    public interface OnMusicListListener {
        void onMusicClick(int position);
    }
}
