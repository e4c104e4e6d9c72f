package com.jalsaria.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class SnapshotIO {
	/**
	 * Read once at construction. Later checks use this value, not the current state.
	 */
	private String state = Environment.getExternalStorageState();
	private boolean mExternalStorageWriteable = false;
	
	/**
	 * Returns true only for read-write media, and also sets the writable flag used by
	 * saveExternal.
	 */
	public boolean checkExternalStorage() {
		boolean isReadable = false;
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        // We can read and write the media
	        mExternalStorageWriteable = true;
	        isReadable = true;
	    } 
	    else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        // We can only read the media
	    	mExternalStorageWriteable = false;	        
	    } 
	    else {
	        // Something else is wrong. It may be one of many other states, but all we need
	        //  to know is we can neither read nor write
	    	mExternalStorageWriteable = false;
	    }
    	
    	return isReadable;
	}	
	
	/**
	 * Writes a quality-80 JPEG to DCIM/Camera/<fileName>.jpg and creates the folder if needed.
	 * Returns false for a null bitmap, storage that is not writable, or an I/O error.
	 */
	public boolean saveExternal(Bitmap saveImg, String fileName) {		
		if (saveImg == null)
		  return false;
		OutputStream stream;
		checkExternalStorage();
		if (mExternalStorageWriteable) {			
		    try {
		    	String cameraDir = "/Camera"; 
		        File sdCard = Environment.getExternalStorageDirectory();
		        String path = sdCard + "/DCIM" + cameraDir + "/";
		        File dir = new File(path);
		        
		        if (!dir.exists()) {
		        	System.out.println("dir not exists. create it.");
		        	dir.mkdirs();
		        }
		        
		        File file = new File(path, fileName + ".jpg");
		        stream = new FileOutputStream(file);
				saveImg.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		        stream.flush();
				stream.close();
	    		return true;
		    } 
		    catch (FileNotFoundException e) {
		      e.printStackTrace();
		    } 
		    catch (IOException e) {
		      e.printStackTrace();
		    }
		}
		return false;
	}	
}
