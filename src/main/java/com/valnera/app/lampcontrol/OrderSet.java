/*
 * Holds the lamp's fixed Bluetooth identifiers and command bytes as public static fields, with no
 * methods. Each write_ array is an outgoing command template: its first byte picks a group (01
 * power, 04 lighting, 05 timer, 06 sound, 2F meteor and motor) and its second byte picks a
 * sub-command. The uppercase hex strings further down spell the same leading bytes as text, for
 * checking received notifications. No field is final, so any class can reassign a field or write
 * into an array, and that change is seen everywhere.
 */
package com.valnera.app.lampcontrol;

import java.util.UUID;

/**
 * 存放蓝牙指令
 */


public class OrderSet {
    //系统服务及关注特征字
    public static UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /**
     * Like FFF0 above, each UUID here is a 16-bit short ID placed into the standard Bluetooth base
     * UUID 0000xxxx-0000-1000-8000-00805f9b34fb, so FFF1 is the short ID 0xFFF1.
     */
    public static UUID FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static UUID FFFE = UUID.fromString("0000fffe-0000-1000-8000-00805f9b34fb");
    public static UUID FFFF = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");

    //不知道什么蓝牙服务及关注特征字
    public static UUID BLE_UUID_SERVICE = UUID.fromString("0000ae00-0000-1000-8000-00805F9B34FB");
    /**
     * Same base-UUID form with short IDs 0xAE00 and 0xAE02; the uppercase tail does not matter,
     * because UUID.fromString reads hex in either case and equal values compare equal.
     */
    public static UUID BLE_UUID_NOTIFICATION = UUID.fromString("0000ae02-0000-1000-8000-00805F9B34FB");

    public static String mManufactureData = "5a44";

    public static byte[] write_synchronize = {0x01,0x03};//读取同步数据包
    /**
     * The third byte is the switch value, 00 off and 01 on; notice_power_off and notice_power_on
     * are these same three bytes written as hex text.
     */
    public static byte[] write_power_off = {0x01,0x01,0x00};//关灯
    public static byte[] write_power_on = {0x01,0x01,0x01};//开灯
    public static byte[] write_rgb_light = {0x04, 0x01, 0x1E,0x00,0x00,0x00};//颜色
    public static byte[] write_light_style = {0x04, 0x02, 0x00};//灯光模式
    public static byte[] write_brightness = {0x04, 0x03, 0x00};//亮度
    public static byte[] write_style_speed = {0x04, 0x04, 0x01};//速度
    /**
     * The third byte sets the strip's channel order, 00 to 05 for RGB, RBG, GRB, GBR, BRG and BGR,
     * matching notice_line_rgb through notice_line_bgr.
     */
    public static byte[] write_rgb_line = {0x04, 0x05, 0x00};//灯带 默认RGB
    public static byte[] write_rbg_line = {0x04, 0x05, 0x01};//灯带 RBG
    public static byte[] write_grb_line = {0x04, 0x05, 0x02};//灯带 GRB
    public static byte[] write_gbr_line = {0x04, 0x05, 0x03};//灯带 GBR
    public static byte[] write_brg_line = {0x04, 0x05, 0x04};//灯带 BRG
    public static byte[] write_bgr_line = {0x04, 0x05, 0x05};//灯带 BGR

    public static byte[] write_white_light = {0x04, 0x06, 0x00};//白光亮度
    public static byte[] write_warm_cool_light = {0x04, 0x07, 0x00,0x00};//暖光/冷光
    public static byte[] write_light_belt_length = {0x04, 0x08, 0x00,0x00};//灯带长度
    /**
     * Six bytes in group 05; SpUtil's clock defaults 050000000000, 050100000000 and 050200000000
     * have the same six-byte length and differ only in the second byte.
     */
    public static byte[] write_clock = {0x05,0x00,0x00,0x00,0x00,0x00};//定时器

    public static byte[] write_music_decibel = {0x06,0x01,0x00};//音乐分贝
    public static byte[] write_set_time={0x06,0x02,0x00,0x00,0x00,0x00};//设置时间
    public static byte[] write_ios_mic={0x06,0x03,0x00};
    public static byte[] write_android_mic={0x06,0x04,0x00,0x00,0x00,0x00};
    public static byte[] write_external_mic_mode={0x06,0x06,0x00};//外置麦克风
    /**
     * The ty_ and ch_ sets reuse command 06 06 with overlapping third bytes, e.g. ty_ rhythm1 and
     * ch_ energy2 are both 06 06 01, and write_external_mic_mode equals ch_ energy1, so the bytes
     * alone do not tell the sets apart.
     */
    public static byte[] write_ty_external_mic_rhythm1={0x06,0x06,0x01};//外置麦克风 动态节奏
    public static byte[] write_ty_external_mic_spectrum1={0x06,0x06,0x02};//外置麦克风 动态波谱
    public static byte[] write_ty_external_mic_roll1={0x06,0x06,0x03};//外置麦克风 动态滚动
    public static byte[] write_ch_external_mic_energy1={0x06,0x06,0x00};//外置麦克风 能量1
    public static byte[] write_ch_external_mic_energy2={0x06,0x06,0x01};//外置麦克风 能量2
    public static byte[] write_ch_external_mic_energy3={0x06,0x06,0x02};//外置麦克风 能量3
    public static byte[] write_ch_external_mic_rhythm1={0x06,0x06,0x03};//外置麦克风 节奏1
    public static byte[] write_ch_external_mic_rhythm2={0x06,0x06,0x04};//外置麦克风 节奏2
    public static byte[] write_ch_external_mic_rhythm3={0x06,0x06,0x05};//外置麦克风 节奏3
    public static byte[] write_ch_external_mic_spectrum1={0x06,0x06,0x06};//外置麦克风 能谱1
    public static byte[] write_ch_external_mic_spectrum2={0x06,0x06,0x07};//外置麦克风 能谱2
    public static byte[] write_ch_external_mic_spectrum3={0x06,0x06,0x08};//外置麦克风 能谱3
    public static byte[] write_ch_external_mic_roll1={0x06,0x06,0x09};//外置麦克风 滚动1
    public static byte[] write_ch_external_mic_roll2={0x06,0x06,0x0A};//外置麦克风 滚动2
    public static byte[] write_ch_external_mic_roll3={0x06,0x06,0x0B};//外置麦克风 滚动3

    public static byte[] write_phone_mic = {0x06,0x07,0x00};//手机麦克风
    public static byte[] write_external_mic = {0x06,0x07,0x01};//外置麦克风

    public static byte[] write_sensitivity = {0x2F,0x05,0x00};//外置麦克风灵敏度
    public static byte[] write_meteor_mode = {0x2F,0x00,0x00};//流星模式
    public static byte[] write_meteor_speed = {0x2F,0x01,0x00};//流星速度
    public static byte[] write_meteor_play={0x2F,0x02,0x01};//开灯
    public static byte[] write_meteor_pause = {0x2F,0x02,0x02};//关灯
    public static byte[] write_meteor_interval={0x2F,0x03,0x02};//流星间隔
    public static byte[] write_motor_mode = {0x2F,0x06,0x00};//电机模式
    public static byte[] write_motor_speed = {0x2F,0x07,0x08};//电机转速

    ////////////////////////////////////////// 麦克风模式
    public static String WRITE_MUSIC_DECIBEL = "0601";//音乐分贝
    /**
     * Hex text of command prefixes: 0601 starts write_music_decibel, 0603 write_ios_mic and 0604
     * write_android_mic.
     */
    public static String WRITE_MIC_DECIBEL="0603";
    public static String WRITE_ANDROID_MIC="0604";
    public static String WRITE_PHONE_MIC="0605";


    ////////////////////////////////////////// 接收到的通知

    public static String notice_power_off = "010100";//关灯
    public static String notice_power_on = "010101";//开灯
    public static String notice_color = "04011E";//颜色
    /**
     * Four-digit entries hold only the group and sub-command, so the value in a received notice
     * follows them; six-digit entries such as notice_power_on include the value too.
     */
    public static String notice_style = "0402";//灯光模式
    public static String notice_brightness = "0403";//亮度
    public static String notice_style_speed = "0404";//速度
    public static String notice_line_rgb = "040500";//灯带   01 - RBG    02 - GRB    03 - GBR    04 - BRG    05 - BGR
    public static String notice_line_rbg = "040501";//灯带
    public static String notice_line_grb = "040502";//灯带
    public static String notice_line_gbr = "040503";//灯带
    public static String notice_line_brg = "040504";//灯带
    public static String notice_line_bgr = "040505";//灯带
    public static String notice_white_light = "0406";//白光亮度
    public static String notice_warm_cool_light = "0407";//暖光/冷光
    public static String notice_light_belt_length = "0408";//灯带长度
    public static String notice_clock = "05";//定时器

    public static String notice_external_mic_mode = "0606";//外置麦克风模式
    public static String notice_phone_mic = "060700";//手机麦克风
    public static String notice_external_mic = "060701";//外置麦克风
    /**
     * notice_light_type is the prefix of the five entries below; the third byte picks a family (01
     * RGB kinds, 02 meteor) and the fourth byte picks the variant within it.
     */
    public static String notice_light_type = "0701";//灯条型号
    public static String notice_light_type_rgb = "07010101";//RGB
    public static String notice_light_type_rgb_white = "07010102";//RGB+白光
    public static String notice_light_type_rgb_cool_warm = "07010103";//RGB+冷暖光
    public static String notice_light_type_rgb_white_cool_warm = "07010104";//RGB+白光+冷暖光
    public static String notice_light_type_meteor = "07010201";//流星



    public static String notice_meteor_mode = "2F00";//流星模式
    public static String notice_meteor_speed = "2F01";//流星速度
    public static String notice_meteor_play = "2F0201";//开灯
    public static String notice_meteor_pause = "2F0202";//关灯
    public static String notice_meteor_interval = "2F03";//流星间隔
    public static String notice_sensitivity = "2F05";//外置麦克风和自动麦克风灵敏度
    public static String notice_motor_mode = "2F06";//电机模式
    public static String notice_motor_speed = "2F07";//电机转速



}
