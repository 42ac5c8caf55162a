/*
 * Holds one remembered device (client code, product name, address and device name) plus a
 * selection flag, built either from a database record or from four strings. The item can travel
 * through a Parcel. The Parcel constructor reads the fields in exactly the order writeToParcel
 * writes them, so the two must change together. clientToIcon maps a client code to the icon that a
 * list row shows.
 */
package com.valnera.app.lampcontrol.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.valnera.app.lampcontrol.R;
import com.valnera.app.lampcontrol.database.HistoryRecord;

public class HistoryItem implements Parcelable {

	public String mClient;

	public String mAddress;

	public String mProductName;

	public String mDeviceName;

	public boolean mSelect;

	/**
	 * Client codes matched in clientToIcon. Only ZDColorLamp, ZDIllusoryLamp and the two SenMu
	 * codes have their own case there; the other four fall to the default lamp icon.
	 */
	public static final String ZDColorLamp = "5a4400e201";

	public static final String ZDIllusoryLamp = "5a444843000001";

	public static final String TianYiMeteorLamp = "5a4400d9035e89";

	public static final String TianYiIllusoryLamp = "5a4400d9035f64";

	public static final String FenRunColorLamp = "5a44004a035f55";

	public static final String ColorLamp = "5a440090035faf";

	public static final String SenMuMeteorLamp = "5a44009d035d70";

	public static final String SenMuColorLamp = "5a44009d035d71";

	/**
	 * A switch on a String compares with equals. Any unlisted code, such as TianYiMeteorLamp, gets
	 * the same type_lamp icon as ZDColorLamp, and both SenMu codes share the meteor icon.
	 */
	public static Drawable clientToIcon(Context context, String client) {
		switch (client) {
		case ZDColorLamp:
			return context.getResources().getDrawable(R.drawable.type_lamp);
		case ZDIllusoryLamp:
			return context.getResources().getDrawable(R.drawable.type_light_belt);
		case SenMuMeteorLamp:
		case SenMuColorLamp:
			return context.getResources().getDrawable(R.drawable.type_meteor_lamp);
		default:
			return context.getResources().getDrawable(R.drawable.type_lamp);
		}
	}

	/**
	 * The record supplies the four text fields only; mSelect is not read from it and always starts
	 * false.
	 */
	public HistoryItem(HistoryRecord record) {
		this.mClient = record.client;
		this.mProductName = record.product_name;
		this.mAddress = record.address;
		this.mDeviceName = record.device_name;
		this.mSelect = false;
	}

	public HistoryItem(String client, String productName, String address, String deviceName) {
		this.mClient = client;
		this.mProductName = productName;
		this.mAddress = address;
		this.mDeviceName = deviceName;
		this.mSelect = false;
	}

	// - Parcelable

	protected HistoryItem(Parcel in) {
		// Fields are read as client, product name, address, device name, then the flag byte, which
		// differs from their declaration order and must mirror writeToParcel.
		mClient = in.readString();
		mProductName = in.readString();
		mAddress = in.readString();
		mDeviceName = in.readString();
		// Any non-zero byte reads back as true, matching the 1 or 0 written by writeToParcel.
		mSelect = in.readByte() != 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mClient);
		dest.writeString(mProductName);
		dest.writeString(mAddress);
		dest.writeString(mDeviceName);
		dest.writeByte((byte) (mSelect ? 1 : 0));
	}

	public static final Parcelable.Creator<HistoryItem> CREATOR = new Creator<HistoryItem>() {
		@Override
		public HistoryItem createFromParcel(Parcel source) {
			return new HistoryItem(source);
		}

		@Override
		public HistoryItem[] newArray(int size) {
			return new HistoryItem[size];
		}
	};

}
