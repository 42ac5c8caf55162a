package com.valnera.bt;

import android.util.SparseArray;

import java.util.Arrays;

/**
 * The manufacturer specific data of a raw BLE advertisement (ScanRecord.getBytes()).
 */
public class ScanRecordUtil {

    private final SparseArray<byte[]> mManufacturerSpecificData;

    private ScanRecordUtil(SparseArray<byte[]> manufacturerSpecificData) {
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * Walks the AD structures (length, type, data). Type 0xFF holds a 2-byte little-endian
     * company id followed by the payload. A zero length ends the record (padding). Returns null
     * when a structure runs past the end of the bytes or a manufacturer structure is too short
     * for its id.
     */
    public static ScanRecordUtil parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        SparseArray<byte[]> manufacturerSpecificData = new SparseArray<>();
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0) {
                break;
            }
            int end = i + 1 + length;
            if (end > scanRecord.length) {
                return null;
            }
            if ((scanRecord[i + 1] & 0xFF) == 0xFF) {
                if (length < 3) {
                    return null;
                }
                int companyId = (scanRecord[i + 2] & 0xFF) | ((scanRecord[i + 3] & 0xFF) << 8);
                manufacturerSpecificData.put(companyId, Arrays.copyOfRange(scanRecord, i + 4, end));
            }
            i = end;
        }
        return new ScanRecordUtil(manufacturerSpecificData);
    }

    /**
     * Company id -> payload without the id; empty when the advertisement has none.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }
}
