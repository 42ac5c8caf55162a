/*
 * Loads lamp data in three levels (clients, their mode types, and the modes of each type) from XML
 * resources into LitePal tables and returns the records it parsed. Each method walks its parser
 * with next() until END_DOCUMENT, acts only on the start tag of one element name, and fills a
 * record by matching attribute names. insertClientRecord empties and refills the client table,
 * insertModeTypeRecord keeps the mode_type elements for one client and light type, and
 * insertModeListRecord keeps the style_mode elements for one mode type from a resource the caller
 * picks. The methods are static and share no state. Any exception stops the parse, is printed, and
 * the list built so far is returned.
 */
package com.valnera.app.lampcontrol.database;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.valnera.app.lampcontrol.R;

import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

public class DBRecorder {

    // 客户端, 每个客户端包含多个灯种类, 每个灯种类又包含多个模式
    // 本地客户端数据3级结构解析

    // insert db using local data (xml)
    public static List<ClientRecord> insertClientRecord(Context context) {

        // The delete runs before parsing, so if the parse fails partway the table keeps only the
        // clients saved before the failure.
        LitePal.deleteAll(ClientRecord.class);

        List<ClientRecord> clientRecords = new ArrayList<>();

        // try-with-resources closes the parser on a normal return and when an exception is thrown.
        try (XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.client_list)) {
            int type;
            type = xmlResourceParser.getEventType();

            while (type != XmlResourceParser.END_DOCUMENT) {
                // The literal comes first because getName is null for non-tag events such as text.
                // End tags of client also pass this test, but the switch acts only on START_TAG.
                if ("client".equals(xmlResourceParser.getName())) {
                    switch (type) {
                        case XmlResourceParser.START_TAG:
                            int attributeCount = xmlResourceParser.getAttributeCount();
                            ClientRecord mClientRecord = new ClientRecord();
                            // Attributes are matched by name, so their order in the XML does not
                            // matter; unknown ones are ignored and missing ones leave the field
                            // null.
                            for (int i = 0; i < attributeCount; i++) {
                                if (xmlResourceParser.getAttributeName(i).equals("code")) {
                                    mClientRecord.code = xmlResourceParser.getAttributeValue(i);
                                } else if (xmlResourceParser.getAttributeName(i).equals("mode_light_type")) {
                                    mClientRecord.mode_light_type = xmlResourceParser.getAttributeValue(i);
                                } else if (xmlResourceParser.getAttributeName(i).equals("name_en")) {
                                    mClientRecord.name_en = xmlResourceParser.getAttributeValue(i);
                                } else if (xmlResourceParser.getAttributeName(i).equals("name_zh")) {
                                    mClientRecord.name_zh = xmlResourceParser.getAttributeValue(i);
                                } else if (xmlResourceParser.getAttributeName(i).equals("connect_all")) {
                                    mClientRecord.connect_all = xmlResourceParser.getAttributeValue(i);
                                }
                            }
                            // The table was emptied above, so this lookup finds only a code that
                            // came earlier in the same XML; the first such element is the one
                            // stored, since code is a unique column.
                            if (LitePal.where("code = ?", mClientRecord.code).findFirst(ClientRecord.class) == null) {
                                mClientRecord.save();   // 保存到数据库
                            }
                            // The record is added whether or not it was saved, so a code repeated
                            // in the XML appears twice in the returned list.
                            clientRecords.add(mClientRecord);
                            break;
                    }
                }
                type = xmlResourceParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clientRecords;
    }

    /**
     * This method does not clear the table: a row whose client and mode_type_id already exist is
     * not saved again, but it is still returned.
     */
    public static List<ModeTypeRecord> insertModeTypeRecord(Context context, String client, String lightType) {

        List<ModeTypeRecord> mModeTypeRecords = new ArrayList<>();

        try (XmlResourceParser xmlResourceParser = context.getResources().getXml(R.xml.mode_type_list)) {
            int type;
            type = xmlResourceParser.getEventType();

            while (type != XmlResourceParser.END_DOCUMENT) {
                if ("mode_type".equals(xmlResourceParser.getName())) {
                    switch (type) {
                        case XmlResourceParser.START_TAG:
                            // getAttributeValue returns null when light_type is absent, and equals
                            // on null throws, which ends the parse at the catch below.
                            if (xmlResourceParser.getAttributeValue(null, "light_type").equals(lightType)) {
                                String client_code = xmlResourceParser.getAttributeValue(null, "client");
                                String mode_type_id = xmlResourceParser.getAttributeValue(null, "mode_type_id");
                                // 更多 的模式类型,
                                if (client_code.contains(",") && mode_type_id.contains(",")) {
                                    String[] clientCodes = client_code.split(",");
                                    String[] modeTypeIds = mode_type_id.split(",");
                                    // If the client list is longer than the id list at the
                                    // matching index, modeTypeIds[j] throws and the parse stops.
                                    for (int j = 0; j < clientCodes.length; j++) {
                                        if (clientCodes[j].equals(client)) {
                                            ModeTypeRecord mModeTypeRecord = new ModeTypeRecord();
                                            // Records built from local XML always get version "1".
                                            mModeTypeRecord.version = "1";
                                            mModeTypeRecord.client = clientCodes[j];
                                            mModeTypeRecord.mode_type_id = modeTypeIds[j];
                                            mModeTypeRecord.light_type = lightType;

                                            // Only the names come from the attribute scan;
                                            // mode_type_id here comes from the split list, not the
                                            // raw attribute.
                                            int attributeCount = xmlResourceParser.getAttributeCount();
                                            for (int i = 0; i < attributeCount; i++) {
                                                if (xmlResourceParser.getAttributeName(i).equals("name_en")) {
                                                    mModeTypeRecord.name_en = xmlResourceParser.getAttributeValue(i);
                                                } else if (xmlResourceParser.getAttributeName(i).equals("name_zh")) {
                                                    mModeTypeRecord.name_zh = xmlResourceParser.getAttributeValue(i);
                                                }
                                            }
                                            mModeTypeRecords.add(mModeTypeRecord);

                                            // Existing rows are matched on the client and
                                            // mode_type_id pair only; light_type and version are
                                            // not part of the match.
                                            if (LitePal.where("client = ? and mode_type_id = ? ",
                                                    mModeTypeRecord.client, mModeTypeRecord.mode_type_id)
                                                    .findFirst(ModeTypeRecord.class) == null) {
                                                mModeTypeRecord.save();
                                            }
                                            // Leaving the loop at the first match means a client
                                            // listed twice in one element yields one record.
                                            break;
                                        }
                                    }
                                } else {    // 按单个模式类型处理
                                    // The whole client attribute must equal the client exactly;
                                    // here mode_type_id is read by the attribute scan below.
                                    if (client_code.equals(client)) {
                                        ModeTypeRecord mModeTypeRecord = new ModeTypeRecord();
                                        mModeTypeRecord.client = client;
                                        mModeTypeRecord.version = "1";
                                        mModeTypeRecord.light_type = lightType;

                                        int attributeCount = xmlResourceParser.getAttributeCount();
                                        for (int i = 0; i < attributeCount; i++) {
                                            if (xmlResourceParser.getAttributeName(i).equals("mode_type_id")) {
                                                mModeTypeRecord.mode_type_id = xmlResourceParser.getAttributeValue(i);
                                            } else if (xmlResourceParser.getAttributeName(i).equals("name_en")) {
                                                mModeTypeRecord.name_en = xmlResourceParser.getAttributeValue(i);
                                            } else if (xmlResourceParser.getAttributeName(i).equals("name_zh")) {
                                                mModeTypeRecord.name_zh = xmlResourceParser.getAttributeValue(i);
                                            }
                                        }
                                        mModeTypeRecords.add(mModeTypeRecord);
                                        if (LitePal.where("client = ? and mode_type_id = ? ",
                                                mModeTypeRecord.client, mModeTypeRecord.mode_type_id)
                                                .findFirst(ModeTypeRecord.class) == null) {
                                            mModeTypeRecord.save();
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
                type = xmlResourceParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mModeTypeRecords;
    }

    /**
     * XmlRes is the caller's resource. client is never read from the XML: every record takes it
     * from the parameter.
     */
    public static List<ModeRecord> insertModeListRecord(Context context, int XmlRes, String client, String modeTypeId) {

        List<ModeRecord> mModeRecords = new ArrayList<>();

        try (XmlResourceParser xmlResourceParser = context.getResources().getXml(XmlRes)) {
            int type;
            type = xmlResourceParser.getEventType();

            while (type != XmlResourceParser.END_DOCUMENT) {
                if ("style_mode".equals(xmlResourceParser.getName())) {
                    switch (type) {
                        case XmlResourceParser.START_TAG:
                            // A style_mode element without mode_type_id gives null here, so
                            // contains throws and the parse stops.
                            String mTypeId = xmlResourceParser.getAttributeValue(null, "mode_type_id");
                            if (mTypeId.contains(",")) {   // 包含多个id
                                String[] typeIds = mTypeId.split(",");
                                // For example, mode_type_id "2,5,9" with modeTypeId "5" matches at
                                // num = 1.
                                for (int num = 0; num < typeIds.length; num++) {
                                    if (typeIds[num].equals(modeTypeId)) {
                                        ModeRecord mModeRecord = new ModeRecord();
                                        mModeRecord.client = client;
                                        mModeRecord.mode_type_id = typeIds[num];
                                        // mode_num counts matches in document order within this
                                        // call: the first match gets "1", the third gets "3". It
                                        // is not read from the XML.
                                        mModeRecord.mode_num = String.valueOf(mModeRecords.size() + 1);
                                        for (int i = 0; i < xmlResourceParser.getAttributeCount(); i++) {
                                            if (xmlResourceParser.getAttributeName(i).equals("mode_name_zh")) {
                                                mModeRecord.mode_name_zh = xmlResourceParser.getAttributeValue(i);
                                            } else if (xmlResourceParser.getAttributeName(i).equals("mode_name_en")) {
                                                mModeRecord.mode_name_en = xmlResourceParser.getAttributeValue(i);
                                            } else if (xmlResourceParser.getAttributeName(i).equals("order_data")) {
                                                mModeRecord.order_data = xmlResourceParser.getAttributeValue(i);
                                            }
                                        }
                                        mModeRecords.add(mModeRecord);
                                        // Unlike the other two methods, there is no lookup for an
                                        // existing row, so each call inserts its matches as new
                                        // rows.
                                        mModeRecord.save();

                                        // One record per element, even if the id appears twice in
                                        // its list.
                                        break;
                                    }
                                }
                            } else {
                                if (mTypeId.equals(modeTypeId)) {
                                    ModeRecord mModeRecord = new ModeRecord();
                                    mModeRecord.client = client;
                                    mModeRecord.mode_type_id = mTypeId;
                                    mModeRecord.mode_num = String.valueOf(mModeRecords.size() + 1);

                                    int size = xmlResourceParser.getAttributeCount();
                                    for (int i = 0; i < size; i++) {
                                        if (xmlResourceParser.getAttributeName(i).equals("mode_name_zh")) {
                                            mModeRecord.mode_name_zh = xmlResourceParser.getAttributeValue(i);
                                        } else if (xmlResourceParser.getAttributeName(i).equals("mode_name_en")) {
                                            mModeRecord.mode_name_en = xmlResourceParser.getAttributeValue(i);
                                        } else if (xmlResourceParser.getAttributeName(i).equals("order_data")) {
                                            mModeRecord.order_data = xmlResourceParser.getAttributeValue(i);
                                        }
                                    }
                                    mModeRecords.add(mModeRecord);
                                    mModeRecord.save();
                                }
                            }
                            break;
                    }
                }
                type = xmlResourceParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mModeRecords;
    }
}
