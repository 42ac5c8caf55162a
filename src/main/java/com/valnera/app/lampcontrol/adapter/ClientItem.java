/*
 * Plain holder for two name strings, a code, a mode light type and a connect-all int starting at
 * 0.
 */
package com.valnera.app.lampcontrol.adapter;

public class ClientItem {
    public String mNameEn;
    public String mNameZh;
    public String mCode;
    public String mModeLightType;
    public int mConnectAll = 0;
}
