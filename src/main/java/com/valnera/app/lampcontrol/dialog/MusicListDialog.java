/*
 * Shows a list of MusicInfo items in a full-screen dialog styled with RightInOut and reports the
 * tapped position to an OnMusicListListener. Callers fill the list with setMusicList, highlight
 * the playing entry with setCurrentMusic, and register a listener to act on taps.
 */
package com.valnera.app.lampcontrol.dialog;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.valnera.app.lampcontrol.R;
import com.valnera.music.MusicInfo;
import com.valnera.music.MusicInfoAdapter;

import java.util.List;

public class MusicListDialog extends AlertDialog {
    private View mRootView;
    private MusicInfoAdapter mMusicInfoAdapter;
    /**
     * No-op default, so taps before setOnMusicListListener is called are ignored instead of
     * failing; passing null to the setter would make a later tap throw NullPointerException.
     */
    private OnMusicListListener mListener = new OnMusicListListener() {
        @Override
        public void onMusicClick(int position) {

        }
    };

    private ListView lv_music;

    public MusicListDialog(@NonNull Context context) {
        super(context, R.style.RightInOut);

        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_music_list, null);
        lv_music = mRootView.findViewById(R.id.lv_music);
        mMusicInfoAdapter = new MusicInfoAdapter();
        lv_music.setAdapter(mMusicInfoAdapter);
        lv_music.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // mListener is read on each click, so taps go to whichever listener is set at that
                // moment.
                mListener.onMusicClick(i);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Touches outside the content do not close the dialog; because the window fills the
        // screen, closing is left to a back press or dismiss().
        this.setCanceledOnTouchOutside(false);
        setContentView(mRootView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    public void setMusicList(List<MusicInfo> list) {
        mMusicInfoAdapter.setList(list);
    }

    public void setCurrentMusic(int position) {
        mMusicInfoAdapter.setCurrent(position);
    }

    public void setOnMusicListListener(OnMusicListListener listener) {
        mListener = listener;
    }

    public interface OnMusicListListener {
        void onMusicClick(int position);
    }
}
