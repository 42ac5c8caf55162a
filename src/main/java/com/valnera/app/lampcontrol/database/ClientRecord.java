/*
 * LitePal table row for one client read from local XML; code must be present and unique, other
 * attributes are stored as text.
 */
package com.valnera.app.lampcontrol.database;

import org.litepal.annotation.Column;
import org.litepal.crud.LitePalSupport;

// 本地客户端 数据库
public class ClientRecord extends LitePalSupport {

    @Column(nullable = false, unique = true)
    public String code;
    public String mode_light_type;
    public String name_en;
    public String name_zh;
    public String connect_all;

    public ClientRecord() {
    }
}
