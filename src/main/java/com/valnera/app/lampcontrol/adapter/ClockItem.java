/*
 * Holds one alarm: a serial, hour, minute, on/off flag, seven per-day flags and a light-state
 * flag, each stored as an int. The item travels between components as a Parcel. toValue encodes it
 * into a six-byte command, and update refills it from a hex string with the same byte layout. The
 * Parcel read order and write order must stay identical.
 */
package com.valnera.app.lampcontrol.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import com.valnera.bt.Convert;

public class ClockItem implements Parcelable {
    public int mSerial;
    public int mHour;
    public int mMinute;
    public int mOnOff;

    public int mOne;
    public int mTwo;
    public int mThree;
    public int mFour;
    public int mFive;
    public int mSix;
    public int mSeven;

    public int mLightState;

    public ClockItem() {

    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a reorder in one must be
     * mirrored in the other.
     */
    protected ClockItem(Parcel in) {
        mSerial = in.readInt();
        mHour = in.readInt();
        mMinute = in.readInt();
        mOnOff = in.readInt();
        mOne = in.readInt();
        mTwo = in.readInt();
        mThree = in.readInt();
        mFour = in.readInt();
        mFive = in.readInt();
        mSix = in.readInt();
        mSeven = in.readInt();
        mLightState = in.readInt();
    }

    public static final Creator<ClockItem> CREATOR = new Creator<ClockItem>() {
        @Override
        public ClockItem createFromParcel(Parcel in) {
            return new ClockItem(in);
        }

        @Override
        public ClockItem[] newArray(int size) {
            return new ClockItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mSerial);
        parcel.writeInt(mHour);
        parcel.writeInt(mMinute);
        parcel.writeInt(mOnOff);

        parcel.writeInt(mOne);
        parcel.writeInt(mTwo);
        parcel.writeInt(mThree);
        parcel.writeInt(mFour);
        parcel.writeInt(mFive);
        parcel.writeInt(mSix);
        parcel.writeInt(mSeven);

        parcel.writeInt(mLightState);
    }

    public byte[] toValue() {
        // Byte 0 is fixed at 0x05. Bytes 1 to 3 are the serial, hour and minute, each cast down to
        // one byte.
        byte[] tValue = new byte[]{0x05, 0, 0, 0, 0, 0};
        tValue[1] = (byte)mSerial;
        tValue[2] = (byte)mHour;
        tValue[3] = (byte)mMinute;

        // For byte 4, mOnOff is the first of eight characters and the rest are zeros, so an on
        // flag of 1 passes "10000000". This relies on mOnOff being 0 or 1.
        String tBinayString = mOnOff + "0000000";
        tValue[4] = Convert.bitToByte(tBinayString);

        // For byte 5, the light state comes first, then the days from mSeven down to mOne. Light
        // on with mOne and mSeven set passes "11000001".
        tBinayString = mLightState + "" +
                mSeven + "" +
                mSix + "" +
                mFive + "" +
                mFour + "" +
                mThree + "" +
                mTwo + "" +
                mOne + "";
        tValue[5] = Convert.bitToByte(tBinayString);

        return tValue;
    }

    public void update(String hex) {
        try {
            byte[] bytes = Convert.hexStringToBytes(hex);
            // Input shorter than six bytes leaves every field unchanged. Byte 0 is not checked.
            if(bytes.length < 6)
            {
                return ;
            }

            // Masking with 0xFF reads each byte as unsigned, so the byte -1 becomes 255.
            mSerial = (0x000000FF & bytes[1]);
            mHour = (0x000000FF & bytes[2]);
            mMinute = (0x000000FF & bytes[3]);
            int[] tArray = Convert.byteToBinaryInts(bytes[4]);

            mOnOff = tArray[0];
            // The bits are read back in the order toValue writes them: index 0 is the light state
            // and index 7 is mOne. If a later step throws, fields already assigned keep their new
            // values.
            tArray = Convert.byteToBinaryInts(bytes[5]);
            mLightState = tArray[0];
            mSeven = tArray[1];
            mSix = tArray[2];
            mFive = tArray[3];
            mFour = tArray[4];
            mThree = tArray[5];
            mTwo = tArray[6];
            mOne = tArray[7];
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
