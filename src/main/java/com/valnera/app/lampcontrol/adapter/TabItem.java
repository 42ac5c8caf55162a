/*
 * Holds a single tab index in a public mutable field.
 */
package com.valnera.app.lampcontrol.adapter;

public class TabItem {

    public int mTabIndex;
}
