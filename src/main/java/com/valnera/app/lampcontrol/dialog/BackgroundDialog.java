/*
 * Shows a full-screen dialog with a three-column grid of nine background images. Tapping a tile
 * saves its drawable id through SpUtil and, when a MainListener was given, passes the same id on
 * so the screen can change at once. The constructor also reads the saved id and marks the matching
 * tile current, so the dialog opens with the active background highlighted.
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.SpUtil;
import com.valnera.app.lampcontrol.adapter.BackgroundItemRAdapter;
import com.valnera.app.lampcontrol.fragment.MainListener;
import com.valnera.widget.UIImageView;

import java.util.ArrayList;
import java.util.List;

public class BackgroundDialog extends AlertDialog {
    private View mRootView;
    private MainListener mMainListener;
    private BackgroundItemRAdapter mBackgroundItemRAdapter;
    private SpUtil mSpUtil;

    private RecyclerView rv_background;
    private UIImageView uiv_back;

    public BackgroundDialog(@NonNull Context context, MainListener mainListener) {
        super(context);

        mMainListener = mainListener;
        mRootView = LayoutInflater.from(context).inflate(R.layout.dialog_background, null);
        mSpUtil = SpUtil.getInstance(context);

        uiv_back = mRootView.findViewById(R.id.uiv_back);
        uiv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BackgroundDialog.this.dismiss();
            }
        });

        rv_background = mRootView.findViewById(R.id.rv_background);
        GridLayoutManager glm = new GridLayoutManager(getContext(), 3);
        rv_background.setLayoutManager(glm);

        // Drawable resource ids in grid order, three per row. The saved value is compared against
        // these ids, so reordering them moves the highlight only, and a saved id missing from this
        // list leaves no tile marked.
        List<Integer> backgroundResList = new ArrayList<>();
        backgroundResList.add(R.drawable.bg_change_first);
        backgroundResList.add(R.drawable.bg_change_second);
        backgroundResList.add(R.drawable.bg_change_third);

        backgroundResList.add(R.drawable.bg_change_fourth);
        backgroundResList.add(R.drawable.bg_change_fifth);
        backgroundResList.add(R.drawable.bg_change_sixth);

        backgroundResList.add(R.drawable.bg_change_seventh);
        backgroundResList.add(R.drawable.bg_change_eighth);
        backgroundResList.add(R.drawable.bg_change_ninth);

        mBackgroundItemRAdapter = new BackgroundItemRAdapter(glm);
        mBackgroundItemRAdapter.setList(backgroundResList);
        rv_background.setAdapter(mBackgroundItemRAdapter);

        mBackgroundItemRAdapter.setOnItemClickListener(new BackgroundItemRAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int i) {
                // Saves before notifying, so the choice persists even with no listener;
                // mMainListener may be null and is checked.
                mSpUtil.setBackground(mBackgroundItemRAdapter.getItem(i));
                if (mMainListener != null) {
                    mMainListener.setBackground(mBackgroundItemRAdapter.getItem(i));
                }
            }
        });

        // Marks the first tile whose id equals the saved background; return ends the constructor
        // at that match, and if none matches no tile is made current.
        for (int i = 0; i < backgroundResList.size(); i++) {
            if (backgroundResList.get(i).intValue() == mSpUtil.getBackground()) {
                mBackgroundItemRAdapter.setCurrent(i);
                return;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is attached here rather than in the constructor; the window is then made
        // transparent and full-screen.
        setContentView(mRootView);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
