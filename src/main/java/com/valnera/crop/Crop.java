package com.valnera.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;

/**
 * Builds the request for CropActivity: the source image as the Intent data, the destination as
 * the "output" extra.
 */
public class Crop {

    private Intent mCropIntent;

    public Crop(Uri source) {
        mCropIntent = new Intent();
        mCropIntent.setData(source);
    }

    public Crop output(Uri output) {
        mCropIntent.putExtra("output", output);
        return this;
    }

    public void start(Context context, ActivityResultLauncher<Intent> launcher) {
        mCropIntent.setClass(context, CropActivity.class);
        launcher.launch(mCropIntent);
    }

    /**
     * The launcher must be registered with ActivityResultContracts.GetContent, which takes a MIME
     * type.
     */
    public static void pickImage(Context context, ActivityResultLauncher<String> launcher) {
        launcher.launch("image/*");
    }
}
