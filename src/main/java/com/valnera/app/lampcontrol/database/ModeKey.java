/*
 * Holds string constants for the mode server. Three URL templates are filled with String.format;
 * each takes its %s values in the order its query names them. The JSON key names are used by
 * UrlHelper to map a mode type object and its nested mode list onto ModeTypeRecord and ModeRecord
 * fields.
 */
package com.valnera.app.lampcontrol.database;

public class ModeKey {

    // 模式网址: http://192.168.1.39:8880/jeecg-boot/colorful/colorfulLightMode/listVo?language=zh-CN&type=DigitalTubeClient
    public static final String mModeUrlOld = "http://192.168.1.39:8880/jeecg-boot/colorful/colorfulLightMode/listVo?language=%s&type=%s";

    /**
     * Takes client, type and version in that order.
     */
    public static final String mModeUrlCloud = "https://app.lampvendor.example/jeecg-boot/colorful/colorfulLightMode/select?client=%s&type=%s&version=%s";
    /**
     * Takes only type and version; there is no client slot.
     */
    public static final String mModeUrlLocal = "http://192.168.1.60:8880/jeecg-boot/colorful/colorfulLightMode/select?type=%s&version=%s";

    public static final String key_result = "result";
    // 灯种类, 客户端, 灯模式 列表 每个模式种类对应的属性
    public static final String key_modeType_client = "client";  // 客户端
    /**
     * Read into ModeTypeRecord.mode_type_id, and passed on as the mode_type_id of each nested
     * mode.
     */
    public static final String key_modeType_id = "id";  // 灯种类 id
    public static final String key_modeType_modeTypeEnUs = "modeTypeEnUs";  // 英文
    public static final String key_modeType_modeTypeZhCn = "modeTypeZhCn";  // 中文
    public static final String key_modeType_lightType = "lightType";    // 灯种类
    /**
     * Read into ModeTypeRecord.version.
     */
    public static final String key_modeType_lightVersion = "lightVersion";    // 灯版本
    public static final String key_modeType_colorfulModeListList = "colorfulModeListList";  // 灯模式列表

    // 灯模式 列表 每个模式属性
    public static final String key_orderData = "orderData";  // 控制数据
    public static final String key_modeNameEnUs = "modeNameEnUs"; // 英文名
    public static final String key_modeNameZhCn = "modeNameZhCn"; // 中文名
    public static final String key_modeImgUrl = "modeImgUrl"; // 图片
    public static final String key_modeNum = "modeNum"; // 数字
    public static final String key_version = "version"; //版本号

}
