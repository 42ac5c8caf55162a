/*
 * Fetches a URL with HTTP GET on a new thread and reports the result to the Messenger given at
 * construction. Success sends a Message with what set to MESSAGE_OPEN_SUCCESS and the body text in
 * obj; failure sends MESSAGE_OPEN_FAIL with no obj. The other two methods turn server JSON for one
 * mode type and its mode list into ModeTypeRecord and ModeRecord rows, saving each through LitePal
 * as it is built, with key names from ModeKey. openUrl returns at once, so callers must wait for
 * the message.
 */
package com.valnera.app.lampcontrol.database;

import android.os.Message;
import android.os.Messenger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlHelper {
    /**
     * Values of Message.what that tell the receiver whether obj holds a body.
     */
    public static final int MESSAGE_OPEN_SUCCESS = 0;
    public static final int MESSAGE_OPEN_FAIL = 1;

    private Messenger mMessenger;

    public UrlHelper(Messenger messenger) {
        mMessenger = messenger;
    }

    /**
     * Each call starts its own thread, so when calls overlap their messages can arrive in any
     * order.
     */
    public void openUrl(final String urlPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                BufferedReader reader = null;
                InputStream inputStream = null;
                StringBuilder sb = new StringBuilder();

                try {
                    URL url = new URL(urlPath);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);
                    // A read that waits longer than 2000 ms throws and takes the fail path.
                    connection.setReadTimeout(2000);
                    inputStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                    String lineString;
                    while ((lineString = reader.readLine()) != null) {
                        // readLine strips line breaks, so the body's lines are joined with nothing
                        // between them.
                        sb.append(lineString);
                    }
                    reader.close();
                    inputStream.close();
                    connection.disconnect();

                    Message message = Message.obtain();
                    message.what = MESSAGE_OPEN_SUCCESS;
                    message.obj = sb.toString();
                    // send is inside the try, so if it throws, the catch below sends a fail
                    // message after the success attempt.
                    mMessenger.send(message);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                        if (connection != null) {
                            connection.disconnect();
                        }
                        if (reader != null) {
                            reader.close();
                        }
                        // If any close above throws, this send is skipped and the receiver gets no
                        // message at all.
                        Message message = Message.obtain();
                        message.what = MESSAGE_OPEN_FAIL;
                        mMessenger.send(message);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // json to record
    public ModeTypeRecord jsonToModeTypeRecord(JSONObject modeType) throws JSONException {
        // A missing key leaves its field null. On Android, getString turns a non-string value into
        // text, so an id of 12 becomes "12". The type row is saved before any of its modes.
        ModeTypeRecord modeTypeRecord = new ModeTypeRecord();
        if (modeType.has(ModeKey.key_modeType_client))
            modeTypeRecord.client = modeType.getString(ModeKey.key_modeType_client);
        if (modeType.has(ModeKey.key_modeType_id))
            modeTypeRecord.mode_type_id = modeType.getString(ModeKey.key_modeType_id);
        if (modeType.has(ModeKey.key_modeType_modeTypeEnUs))
            modeTypeRecord.name_en = modeType.getString(ModeKey.key_modeType_modeTypeEnUs);
        if (modeType.has(ModeKey.key_modeType_modeTypeZhCn))
            modeTypeRecord.name_zh = modeType.getString(ModeKey.key_modeType_modeTypeZhCn);
        if (modeType.has(ModeKey.key_modeType_lightType))
            modeTypeRecord.light_type = modeType.getString(ModeKey.key_modeType_lightType);
        if (modeType.has(ModeKey.key_modeType_lightVersion))
            modeTypeRecord.version = modeType.getString(ModeKey.key_modeType_lightVersion);
        modeTypeRecord.save();

        // Only modes that have orderData are saved; each one gets this type's client and
        // mode_type_id. A JSONException thrown by a bad element reaches the caller after earlier
        // rows are already saved.
        if (modeType.has(ModeKey.key_modeType_colorfulModeListList)) {
            JSONArray modeList = modeType.getJSONArray(ModeKey.key_modeType_colorfulModeListList);
            for (int j = 0; j < modeList.length(); j++) {
                JSONObject mode = modeList.getJSONObject(j);
                if (mode.has(ModeKey.key_orderData)) {
                    jsonToModeRecord(modeTypeRecord.client, modeTypeRecord.mode_type_id, mode);
                }
            }
        }
        return modeTypeRecord;
    }

    /**
     * mode_num comes from the server's modeNum here, whereas the local XML parse numbers modes by
     * position.
     */
    public ModeRecord jsonToModeRecord(String client, String id, JSONObject mode) throws JSONException {
        ModeRecord modeRecord = new ModeRecord();
        // The mode carries its type's client, by which a new server version deletes it.
        modeRecord.client = client;
        modeRecord.mode_type_id = id;
        if (mode.has(ModeKey.key_modeNum))
            modeRecord.mode_num = mode.getString(ModeKey.key_modeNum);
        if (mode.has(ModeKey.key_modeNameEnUs))
            modeRecord.mode_name_en = mode.getString(ModeKey.key_modeNameEnUs);
        if (mode.has(ModeKey.key_modeNameZhCn))
            modeRecord.mode_name_zh = mode.getString(ModeKey.key_modeNameZhCn);
        if (mode.has(ModeKey.key_orderData))
            modeRecord.order_data = mode.getString(ModeKey.key_orderData);
        modeRecord.save();
        return modeRecord;
    }

}
