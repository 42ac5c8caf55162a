package com.valnera.app.lampcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.util.SparseArray;

import com.valnera.app.lampcontrol.activity.MainActivity;
import com.valnera.app.lampcontrol.activity.StartActivity;
import com.valnera.app.lampcontrol.database.ClientRecord;
import com.valnera.app.lampcontrol.database.DBRecorder;
import com.valnera.app.lampcontrol.database.ModeRecord;
import com.valnera.app.lampcontrol.database.ModeTypeRecord;
import com.valnera.bt.Convert;
import com.valnera.bt.ScanRecordUtil;
import com.valnera.crash.CrashActivity;
import com.valnera.crash.CrashApplication;
import com.valnera.update.UpdateActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Rules the start, search and open jobs rest on: the local lists, advert parsing, the activity list. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {

    // StartActivity loads client_list on every start: one row per client, never growing.
    @Test
    public void clientListLoadsIntoTheDatabaseOncePerCode() {
        Application app = RuntimeEnvironment.getApplication();
        DBRecorder.insertClientRecord(app);
        List<ClientRecord> clients = DBRecorder.insertClientRecord(app);
        assertEquals(8, clients.size());
        assertEquals(8, LitePal.findAll(ClientRecord.class).size());
        ClientRecord meteor = LitePal.where("code = ?", "5a44009d035d70").findFirst(ClientRecord.class);
        assertEquals("2", meteor.mode_light_type);
        assertEquals("Meteor Effect Lamp", meteor.name_en);
        assertEquals("流星效果灯", meteor.name_zh);
        assertEquals("1", meteor.connect_all);
        assertEquals("5a4400e201", clients.get(0).code);
    }

    // Mode types pick the mode_type_id at the client's position in the parallel lists and are
    // stored once; modes are numbered from 1 in document order.
    @Test
    public void modeListsLoadTheClientsTypesAndModes() {
        Application app = RuntimeEnvironment.getApplication();
        DBRecorder.insertModeTypeRecord(app, "5a4400e201", "0");
        List<ModeTypeRecord> types = DBRecorder.insertModeTypeRecord(app, "5a4400e201", "0");
        assertEquals(1, types.size());
        assertEquals("102", types.get(0).mode_type_id);
        assertEquals("Colourful", types.get(0).name_en);
        assertEquals("1", types.get(0).version);
        assertEquals(1, LitePal.findAll(ModeTypeRecord.class).size());
        assertEquals("302", DBRecorder.insertModeTypeRecord(app, "5a4400d9035e89", "2").get(0).mode_type_id);
        assertTrue(DBRecorder.insertModeTypeRecord(app, "5a4400e201", "1").isEmpty());

        List<ModeRecord> modes = DBRecorder.insertModeListRecord(app, R.xml.mode_list_color, "5a4400e201", "102");
        assertEquals(8, modes.size());
        assertEquals("1", modes.get(0).mode_num);
        assertEquals("Colour jump", modes.get(0).mode_name_en);
        assertEquals("04,02,00", modes.get(0).order_data);
        assertEquals("8", modes.get(7).mode_num);
        assertEquals(8, LitePal.where("mode_type_id = ?", "102").find(ModeRecord.class).size());
        assertTrue(DBRecorder.insertModeListRecord(app, R.xml.mode_list_meteor, "5a4400e201", "102").isEmpty());
    }

    // A lamp's advertisement as the radio delivers it (flags, service list, manufacturer data,
    // name, zero padding): the payload comes out without the company id, as the hex the client
    // codes are matched against.
    @Test
    public void advertisementBytesGiveTheManufacturerPayload() {
        byte[] advert = Convert.hexStringToBytes("020106" + "0303F0FF" + "0CFF34125A440090035FAF0102"
                + "06094C616D7031" + "0000000000000000");
        SparseArray<byte[]> data = ScanRecordUtil.parseFromBytes(advert).getManufacturerSpecificData();
        assertEquals(1, data.size());
        assertEquals(0x1234, data.keyAt(0));
        assertEquals("5a440090035faf0102", Convert.bytesToHexString(data.valueAt(0)));

        assertEquals(0, ScanRecordUtil.parseFromBytes(Convert.hexStringToBytes("020106")).getManufacturerSpecificData().size());
        assertNull(ScanRecordUtil.parseFromBytes(Convert.hexStringToBytes("0CFF34125A44")));  // cut short
        assertNull(ScanRecordUtil.parseFromBytes(Convert.hexStringToBytes("02FF34")));        // no room for the id
        assertNull(ScanRecordUtil.parseFromBytes(null));
    }

    // The application keeps the live screens: isExist matches the exact class only, a destroyed
    // screen leaves the list, clearAllActivity finishes the rest.
    @Test
    public void crashApplicationTracksLiveScreens() throws Exception {
        CrashApplication app = (CrashApplication) Phone.ready();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ActivityController<CrashActivity> crash = Robolectric.buildActivity(CrashActivity.class).setup();
        assertTrue(app.isExist(StartActivity.class));
        assertTrue(app.isExist(CrashActivity.class));
        assertFalse(app.isExist(UpdateActivity.class));
        assertFalse(app.isExist(MainActivity.class));

        crash.pause().stop().destroy();
        assertFalse(app.isExist(CrashActivity.class));

        app.clearAllActivity();
        assertTrue(start.isFinishing());
        assertFalse(app.isExist(StartActivity.class));
    }
}
