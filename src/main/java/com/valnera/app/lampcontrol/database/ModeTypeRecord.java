/*
 * LitePal row for one mode type; DBRecorder sets version to "1", while UrlHelper takes it from the
 * server's lightVersion.
 */
package com.valnera.app.lampcontrol.database;

import org.litepal.crud.LitePalSupport;

// 同一模式种类, 客户端版本存在多个, 每一个用version区分
public class ModeTypeRecord extends LitePalSupport {

    public String client;
    public String version;
    public String mode_type_id;
    public String name_en;
    public String name_zh;
    public String light_type;

}
