/*
 * Stores the app's lamp settings in the private SharedPreferences file named config, one key per
 * setting, so they persist across app restarts. Each setter opens an editor, puts one value and
 * calls commit, which writes synchronously on the calling thread. Each getter returns a fixed
 * default when its key has never been written. The shared instance comes from getInstance, but the
 * public constructor also works, and every instance reads and writes the same file. Several
 * defaults are OrderSet byte commands written as hex text.
 */
package com.valnera.app.lampcontrol;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/*

SharedPreference 工具类
 */


public class SpUtil {
    /**
     * Kept for the object's lifetime; through the singleton this is the Context first passed to
     * getInstance.
     */
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private static SpUtil instance;

    /**
     * Key names inside the config file; renaming one leaves saved values unreachable and the
     * getter falls back to its default.
     */
    public static final String ADDRESS = "BLE_ADDRESS";
    /**
     * A prefix, not a full key: the color at index i is stored under COMMON_COLORS_ followed by i,
     * e.g. COMMON_COLORS_2.
     */
    public static final String COMMON_COLORS = "COMMON_COLORS_";
    public static final String COMMON_COLORS_SIZE = "COMMON_COLORS_SIZE";
    public static final String BACKGROUND = "BACKGROUND";
    public static final String POINT_SET = "POINT_SET";
    public static final String LIGHT_ON_OFF = "LIGHT_ON_OFF";
    public static final String COLOR_TYPE = "COLOR_TYPE";
    public static final String RGB = "RGB";
    public static final String WHITE = "WHITE";
    public static final String COOL_WARM = "COOL_WARM";
    public static final String BRIGHTNESS = "BRIGHTNESS";

    public static final String COLOR_MODE = "COLOR_MODE";
    public static final String COLOR_SPEED = "COLOR_SPEED";

    public static final String METEOR_MODE = "METEOR_MODE";
    public static final String METEOR_ON_OFF = "METEOR_ON_OFF";
    public static final String METEOR_SPEED = "METEOR_SPEED";
    public static final String METEOR_INTERVAL = "METEOR_INTERVAL";
    public static final String METEOR_SENSITIVITY = "METEOR_SENSITIVITY";

    public static final String MOTOR_MODE = "MOTOR_MODE";
    public static final String MOTOR_SPEED = "MOTOR_SPEED";

    public static final String MIC = "MIC";
    public static final String VOICE_MODE_SENMU="VOICE_MODE_SENMU";
    public static final String SENSITIVITY = "SENSITIVITY";
    public static final String EXTERNAL_MIC_MODE = "EXTERNAL_MIC_MODE";
    public static final String LINE_RGB = "LINE_RGB";
    public static final String CLOCK = "CLOCK";
    public static final String CLOCK_1 = "CLOCK_1";
    public static final String CLOCK_2 = "CLOCK_2";

    /**
     * Synchronized so two threads calling at once cannot both see null and build two instances;
     * later calls ignore their Context and return the first instance.
     */
    public static synchronized SpUtil getInstance(Context mContext){
        if (instance == null){
            instance = new SpUtil(mContext);
        }
        return instance;
    }

    /**
     * Public, so callers can bypass getInstance; MODE_PRIVATE limits the config file to this app.
     */
    public SpUtil(Context mContext) {
        this.mContext = mContext;
        mSharedPreferences = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public String getBleAddress(){
        // Empty string when no address has been saved.
        return mSharedPreferences.getString(ADDRESS,"");
    }

    public void setBleAddress(String address){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(ADDRESS,address);
        editor.commit();
    }


    /**
     * Rebuilds the list from the count key and the indexed keys; with nothing saved the count is 0
     * and the list is empty, and a missing index reads as 0.
     */
    public ArrayList<Integer> getCommonColors(){
        ArrayList<Integer> common_colors = new ArrayList<>();
        int arraySize = mSharedPreferences.getInt(COMMON_COLORS_SIZE, 0);
        for (int i = 0; i < arraySize; i++) {
            common_colors.add(mSharedPreferences.getInt(COMMON_COLORS+i, 0));
        }
        return common_colors;
    }
    /**
     * Writes the count plus one key per element in a single commit. Saving three colors and then
     * two sets the count to 2 but leaves COMMON_COLORS_2 in the file, which getCommonColors never
     * reads because it stops at the count. A null element throws NullPointerException when it is
     * unboxed.
     */
    public void  setCommonColors(ArrayList<Integer> common_colors){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(COMMON_COLORS_SIZE, common_colors.size());
        for(int i=0;i<common_colors.size();i++) {
            editor.putInt(COMMON_COLORS +i,common_colors.get(i));
        }
        editor.commit();
    }
    public String getLineRgb(){
        // Channel order is stored as its name; the default RGB is the 00 case of
        // OrderSet.write_rgb_line.
        return mSharedPreferences.getString(LINE_RGB,"RGB");
    }
    public void setLineRgb(String rgb){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(LINE_RGB,rgb);
        editor.commit();
    }
    public String getClock(){
        // The default is twelve hex digits, i.e. six bytes starting with timer group 05 like
        // OrderSet.write_clock; the three clock slots differ in the second byte, 00, 01 and 02.
        return mSharedPreferences.getString(CLOCK,"050000000000");
    }
    public void setClock(String clock){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CLOCK,clock);
        editor.commit();
    }


    public String getClock1(){
        return mSharedPreferences.getString(CLOCK_1,"050100000000");
    }
    public void setClock1(String clock1){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CLOCK_1,clock1);
        editor.commit();
    }


    public String getClock2(){
        return mSharedPreferences.getString(CLOCK_2,"050200000000");
    }
    public void setClock2(String clock2){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(CLOCK_2,clock2);
        editor.commit();
    }


    public int getBackground(){
        // The default is a drawable resource ID, so the stored value is an int resource reference,
        // not image data.
        return mSharedPreferences.getInt(BACKGROUND,R.drawable.bg);
    }
    public void setBackground(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(BACKGROUND,i);
        editor.commit();
    }

    public boolean getLightOnOff(){
        return mSharedPreferences.getBoolean(LIGHT_ON_OFF,false);
    }

    public void setLightOnOff(boolean on){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(LIGHT_ON_OFF,on);
        editor.commit();
    }

    public int getRGB(){
        // 0xffff0000 is above Integer.MAX_VALUE, so as an int literal it wraps to -65536; the
        // color is kept as one packed int.
        return mSharedPreferences.getInt(RGB,0xffff0000);
    }

    public void setRGB(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(RGB,i);
        editor.commit();
    }

    public int getWhite(){
        return mSharedPreferences.getInt(WHITE,0);
    }

    public void setWhite(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(WHITE,i);
        editor.commit();
    }

    public int getCoolWarm(){
        return mSharedPreferences.getInt(COOL_WARM,0);
    }

    public void setCoolWarm(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(COOL_WARM,i);
        editor.commit();
    }

    public int getBrightness(){
        return mSharedPreferences.getInt(BRIGHTNESS,50);
    }

    public void setBrightness(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(BRIGHTNESS,i);
        editor.commit();
    }

    public String getColorMode(){
        // The default uses commas between hex bytes, 04,02,00, the same bytes as
        // OrderSet.write_light_style, unlike the unseparated hex strings used for the clocks.
        return mSharedPreferences.getString(COLOR_MODE,"04,02,00");
    }

    public void setColorMode(String s){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(COLOR_MODE,s);
        editor.commit();
    }

    public int getColorSpeed(){
        // Default 1 equals the last byte of OrderSet.write_style_speed.
        return mSharedPreferences.getInt(COLOR_SPEED,1);
    }

    public void setColorSpeed(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(COLOR_SPEED,i);
        editor.commit();
    }


    public int getColorType(){
        return mSharedPreferences.getInt(COLOR_TYPE,1);
    }

    public void setColorType(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(COLOR_TYPE,i);
        editor.commit();
    }

    public int getMic(){
        return mSharedPreferences.getInt(MIC,0);
    }

    public void setMic(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(MIC,i);
        editor.commit();
    }

    public int  getExternalMicMode(){
        return mSharedPreferences.getInt(EXTERNAL_MIC_MODE,0);
    }
    public void setExternalMicMode(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(EXTERNAL_MIC_MODE,i);
        editor.commit();
    }


    public int getSensitivity(){
        return mSharedPreferences.getInt(SENSITIVITY,0);
    }

    public void setSensitivity(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(SENSITIVITY,i);
        editor.commit();
    }
    public String getMeteorMode(){
        // Empty string when unset; meteor mode is kept as text, while motor mode is an int.
        return mSharedPreferences.getString(METEOR_MODE,"");
    }

    public void setMeteorMode(String s){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(METEOR_MODE,s);
        editor.commit();
    }

    public int getMeteorSpeed(){
        return mSharedPreferences.getInt(METEOR_SPEED,0);
    }

    public void setMeteorSpeed(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(METEOR_SPEED,i);
        editor.commit();
    }

    //流星灯的间隔
    public int getMeteorInterval(){
        return mSharedPreferences.getInt(METEOR_INTERVAL,0);
    }

    public void setMeteorInterval(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(METEOR_INTERVAL,i);
        editor.commit();
    }

    public int getMeteorSensitivity(){
        return mSharedPreferences.getInt(METEOR_SENSITIVITY,0);
    }

    public void setMeteorSensitivity(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(METEOR_SENSITIVITY,i);
        editor.commit();
    }

    public boolean getMeteorOnOff(){
        return mSharedPreferences.getBoolean(METEOR_ON_OFF,false);
    }

    public void setMeteorOnOff(boolean on){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(METEOR_ON_OFF,on);
        editor.commit();
    }
    public int getVoiceModeSenmu(){
        return mSharedPreferences.getInt(VOICE_MODE_SENMU,0);
    }
    public void setVoiceModeSenmu(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(VOICE_MODE_SENMU,i);
        editor.commit();
    }
    public int getPointSet(){
        return mSharedPreferences.getInt(POINT_SET,60);
    }
    public void setPointSet(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(POINT_SET,i);
        editor.commit();
    }


    public int getMotorSpeed(){
        // Default 8 equals the last byte of OrderSet.write_motor_speed.
        return mSharedPreferences.getInt(MOTOR_SPEED,8);
    }
    public void setMotorSpeed(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(MOTOR_SPEED,i);
        editor.commit();
    }


    public int getMotorMode(){
        return mSharedPreferences.getInt(MOTOR_MODE,0);
    }
    public void setMotorMode(int i){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(MOTOR_MODE,i);
        editor.commit();
    }

}
