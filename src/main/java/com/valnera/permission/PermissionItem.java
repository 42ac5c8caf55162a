/*
 * Pairs a permission string with two string resource ids, one for its name and one for its
 * purpose. Both start as generic strings until setPermissionId resolves specific ones from an XML
 * resource.
 */
package com.valnera.permission;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.valnera.app.lampcontrol.R;

import java.lang.reflect.Field;

public class PermissionItem {
	private String mValue;
	private int mFunctionId;
	private int mPermissionId;
	
	public  PermissionItem(String value){
		this.mValue = value;
		
		// Generic fallbacks, kept when the XML has no matching entry or parsing fails.
		mFunctionId = R.string.function;
		mPermissionId = R.string.permission;
	}

	public String getValue(){
	    return  mValue;
    }

    public int getFunctionId(){
        return  mFunctionId;
    }

    public int getPermissionId(){
        return mPermissionId;
    }

	/**
	 * Scans R.xml.permission for a permission tag whose attribute at index 2 equals the value.
	 * Attribute 0 names the function string and attribute 1 names the permission string, both
	 * looked up in R.string by reflection. The scan goes on after a match, so the last match wins.
	 * The parser is closed in finally.
	 */
	public void setPermissionId(Context context){
		XmlResourceParser xmlParser =  context.getResources().getXml(R.xml.permission);

		try{
			while(xmlParser.getEventType() != XmlResourceParser.END_DOCUMENT){
				if(xmlParser.getEventType() == XmlResourceParser.START_TAG){
					if((xmlParser.getName().equals("permission")) && (xmlParser.getAttributeValue(2).equals(mValue))) {
						Field functionIdField = R.string.class.getField(xmlParser.getAttributeValue(0));
						// The fields are static, so getInt ignores its argument.
						mFunctionId = functionIdField.getInt(functionIdField.getName());

						Field permissionIdField = R.string.class.getField(xmlParser.getAttributeValue(1));
						mPermissionId = permissionIdField.getInt(permissionIdField.getName());
					}
				}

				xmlParser.next();
			}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			xmlParser.close();
		}
	}
}
