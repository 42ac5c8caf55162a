package com.valnera.music;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One audio track read from the media store. mPathType tells whether the file is in assets or
 * external storage.
 */
public class MusicInfo implements Serializable{
	private static final long serialVersionUID = 1L;

	
	/**
	 * Left at the default 0, which keeps it distinct from PATH_EXTERNAL (1).
	 */
	public static int PATH_ASSETS;
	public static int PATH_EXTERNAL = 1;
	public int mPathType = PATH_EXTERNAL;	//PATH_ASSETS, PATH_EXTERNAL
	
	public String mFileName;
	public String mUrl	= "";		// file path from the media store
	
	
	public String mTitle 	= "";  
	public String mArtist 	= "";
	public String mAlbum;  

	public long mDuration;  
	public long mSize;	//file size, byte

	public int mSerial;	
	public MusicInfo(String fileName)
	{
		mFileName = fileName;
	}
	
	/**
	 * Returns media store audio larger than 800 KiB, in default sort order. The list is empty when
	 * the query returns null or has no rows, and the cursor is closed before returning.
	 */
	public static List<MusicInfo> getMusicInfoList(ContentResolver resolver){
		
		List<MusicInfo>list=new ArrayList<MusicInfo>();
		// Perform a query on the content resolver. The URI we're passing specifies that we
        // want to query for all audio media on external storage (e.g. SD card)
        Cursor cur = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        null, null, null, MediaStore.Audio.Media.DEFAULT_SORT_ORDER);
        
        if (cur != null) {
            if (cur.moveToFirst()) {
            	 MusicInfo media=null;
                 // Rows of 819,200 bytes (1024*800) or less are skipped.
                 do {
                     // retrieve the values
                     
                     // xxx If we pass null for projection above, we could save work here
                     // by only grabbing the columns we will actually process.
                     Long size= Long.valueOf(cur.getLong(cur.getColumnIndexOrThrow("_size")));
                     
                     //mp3 size >800k
                     if(size > (long) 1024*800){
                     //创建媒体文件对象。name用来显示，data是实际的路径，是重要属性。
                     media = new MusicInfo(cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
                     media.mTitle=cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                     media.mAlbum=cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                     media.mArtist=cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                     media.mUrl=cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                     // The media store duration is in milliseconds.
                     media.mDuration=cur.getInt(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                     media.mSize=cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
                     list.add(media);
                     }
                 } while (cur.moveToNext());
             }  
             cur.close();  
    }
        return list;  
  }
	
	
	
	/**
	 * Pads 0 to 9 to two digits and returns other values as they are. For example, 7 gives "07"
	 * and 123 gives "123".
	 */
	public static String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    /**
     * Minutes are not wrapped into hours, so 3725 gives "62:05".
     */
    public static String second2MMSS(int time) {
        //time s 转MM:SS
        int minute = time / 60;
        int second = time % 60;
        return unitFormat(minute) + ":" + unitFormat(second);
    }	
}
