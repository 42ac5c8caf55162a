/*
 * LitePal row for one lamp mode, linked to a client and mode type by their text values.
 */
package com.valnera.app.lampcontrol.database;

import org.litepal.crud.LitePalSupport;

public class ModeRecord extends LitePalSupport {

    public String client;
    public String mode_type_id;
    public String mode_num;
    public String mode_name_en;
    public String mode_name_zh;
    public String order_data;

}
