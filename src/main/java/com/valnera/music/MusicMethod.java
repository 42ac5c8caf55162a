/*
 * Switches where device audio is played by setting the AudioManager mode, the Bluetooth SCO link
 * and the speakerphone flag together. Each method sets these values itself and keeps no state, so
 * the last call decides the route.
 */
package com.valnera.music;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

public class MusicMethod {
	private AudioManager mAudioManager;

	public MusicMethod(Context context) {
		mAudioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
	}

	/**
	 * Either branch ends with the speakerphone on and SCO off; the flag only chooses between
	 * communication mode and normal mode.
	 */
	public void changeToSpeaker(boolean isDeviceToSpeaker) {
		if (isDeviceToSpeaker) {
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
		mAudioManager.stopBluetoothSco();
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.setSpeakerphoneOn(true);
	}

	/**
	 * Routes audio over the Bluetooth SCO link in communication mode, with the speakerphone off.
	 */
	public void changeToA2dp() {
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.startBluetoothSco();
		mAudioManager.setBluetoothScoOn(true);
		mAudioManager.setSpeakerphoneOn(false);
	}

	public void changeToHeadset() {
		mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		mAudioManager.stopBluetoothSco();
		mAudioManager.setBluetoothScoOn(false);
		mAudioManager.setSpeakerphoneOn(false);
	}

	public void changeToReceiver() {

		mAudioManager.setSpeakerphoneOn(false);

		// MODE_IN_COMMUNICATION exists from API level 11 (Honeycomb); older devices fall back to
		// MODE_IN_CALL.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		} else {
			mAudioManager.setMode(AudioManager.MODE_IN_CALL);
		}
	}

}
