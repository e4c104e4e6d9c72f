/*
 * Buffers recorded frames into batches of about one second and hands them through a bounded queue
 * to a background thread that writes them with an MP4HeaderWriter. The caller sets the file name,
 * frame size and codec, then setRecord(true) creates the writer and starts that thread. Each
 * record() call appends the frame last given to setFrameData, repeating it to fill gaps when
 * frames arrive slowly. Once the time since the first frame passes the next one-second mark, the
 * batch is cloned into the queue. After setRecord(false) or low storage, the next record() queues
 * the final batch and sets bEndRecord; the writer then drains the queue, finishes the header and
 * resets the shared state for the next recording.
 */
package com.jalsaria.utils;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.jalsaria.utils.interfaces.ISDFullCallback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordStream {	

	/**
	 * Shared with the writer thread: bRecord means recording is wanted, bStopRecord makes the next
	 * record() flush, and bEndRecord tells the writer that nothing more will be queued.
	 */
	private volatile boolean bRecord = false;
	private volatile boolean bStopRecord = false;
	private volatile boolean bEndRecord = false;	
	private boolean bWriteAudio = false;
	MP4HeaderWriter recordWriter = null;
	byte[] mRecord = null;
	byte[] mPreRecord = null;
	int count = 0;
	Thread writeDataThread = null;
	ArrayList<RecordData> recordData = new ArrayList<RecordData>();
	/**
	 * Capacity 5; add is used instead of put, so a sixth pending batch throws
	 * IllegalStateException rather than waiting.
	 */
	BlockingQueue<ArrayList<RecordData>> recordQueue = new LinkedBlockingQueue<ArrayList<RecordData>>(5);
	private int recordTotalTime = 0;
	private int recordIntervalTime = 1000 * 1;
	/**
	 * Elapsed milliseconds from the first frame after which the next batch is queued; it grows by
	 * recordIntervalTime with each batch.
	 */
	private int recordDiffTime = recordIntervalTime; 
	private long firstRecordTime = 0;
	private long lastRecordTime = 0;
	private long aviDisplayTime = 0;
	private int frameRate = 30;
	//record size
	private int width;
	private int height;
	private int recordType = 0;	
	//for writer type
	private int codecType;
	private String recordFileName;
	FileOutputStream fos;
	BufferedOutputStream bos;
	File file;
	private ISDFullCallback SDFullCB;
	
	public void setVideoParams(int width, int height, int recordType) {
		this.width = width;
		this.height = height;
		this.recordType = recordType; 
	}
	
	/**
	 * Must be called once per arriving frame while recording, after setRecord(true).
	 */
	public void record() throws IOException {
		/*---------------
		 * Record type 1: when frames arrive slowly, repeat the current
		 * frame to fill the elapsed time at the record frame rate
		 * */			
		if(( System.currentTimeMillis() - lastRecordTime ) * frameRate >= 20000 && recordType == MP4HeaderWriter.RECORD_VIDEO && firstRecordTime != 0) {
			// Reached when the gap since the last frame, times 30 fps, is at least 20000, which
			// means at least 667 ms; an 800 ms gap gives 800 * 30 / 1000 = 24 copies.
			int diffTime = (int) (System.currentTimeMillis() - lastRecordTime);
			int compleFrameNum = (int) (  (float)diffTime * frameRate/1000);
			for(int f = 0;f < compleFrameNum; f++) {
				count++;
				RecordData currentData = new RecordData();
				// Only the reference is stored, so every padded copy points at the same array.
				currentData.frameData = mRecord;
				currentData.recordType = recordType;
				recordData.add(currentData);			
			}
		} else {				
			count++;
			RecordData currentData = new RecordData();
			currentData.frameData = mRecord;
			currentData.recordType = recordType;
			recordData.add(currentData);				
		}
		
		lastRecordTime = System.currentTimeMillis();
		if (firstRecordTime == 0 )  // For first time
			setFirstRecordTime();
		
		// If function RecordButton is switch to Off
		if (!bRecord) {
			bStopRecord = true;
		}
		// If SD Card Space is not enough 
		if (readSDCardAvailSize() <= 10*1024) {		// 10M left
			// readSDCardAvailSize returns KB, so the limit is 10 MB; the callback set by
			// recordStart must exist.
			bStopRecord = true;	// upstate bStopRecord
			setRecord(false);	// Stop Record
			showRecordStopDialog();
		}
		
		if (bStopRecord) {
			// Whole seconds, truncated: a stop 700 ms after the first frame gives 0, and the final
			// batch is then dropped.
			recordTotalTime = (int) (System.currentTimeMillis() - firstRecordTime ) / ( 1000) ;
			Log.d("record","Record Complete -> add header to file");			
			if( recordTotalTime != 0 ) {
				recordQueue.add((ArrayList<RecordData>) recordData.clone());
			}
			recordData.clear();			
			count = 0;
			recordDiffTime = recordIntervalTime;
			// Lets the writer loop exit once the queue is empty.
			bEndRecord = true;
			bStopRecord = false;
		}
		// With a 1000 ms interval, batches are queued after more than 1000 ms, then after more
		// than 2000 ms, and so on; each one adds a single second to recordTotalTime.
		if(bRecord && recordWriter!=null && lastRecordTime-firstRecordTime > recordDiffTime)
		{			
			recordTotalTime += recordIntervalTime / (1000);
			recordQueue.add((ArrayList<RecordData>) recordData.clone());
			recordData.clear();
			count = 0;
			recordDiffTime += recordIntervalTime ;
		}	
	}	
	
	/**
	 * Polls the queue in a busy loop until it is empty and bEndRecord is set, then writes the
	 * closing header. The finally block clears the writer and the first frame time so that a later
	 * setRecord(true) starts fresh.
	 */
	private class WriteDataRunnable implements Runnable {

		@Override
		public void run() {
			try {
				do {
					if (!recordQueue.isEmpty() ) {
						// While recordTotalTime is still 0, a batch stays queued and the loop
						// checks it again.
						if (recordTotalTime != 0) {
							recordWriter.setFrameTotalTime(recordTotalTime);
							recordWriter.writeHeader(recordQueue.poll());
						}
					}
				} while (!(recordQueue.isEmpty() && bEndRecord));
				recordWriter.setFrameTotalTime(recordTotalTime);
				recordWriter.setAviDisplayTime(aviDisplayTime);
				recordWriter.endHeader();
			} 
			catch (IOException e) {
				e.printStackTrace();
				System.out.println(e.toString());
				bRecord = false;
			}
			finally {
				recordWriter = null;
				bEndRecord = false;
				firstRecordTime = 0;
			}
		}		
	}
	
	public class RecordData {
	  byte[] frameData;
	  int recordType;
	}
	
	public void setRecordType(int type) {
		recordType = type;
	}

	/**
	 * true opens the writer with the current file name, size, codec, frame rate and audio flag, so
	 * those setters must run first; false only clears the flag, and the next record() call does
	 * the flush.
	 */
	public void setRecord(boolean b) {
		
		bRecord = b;
		Log.d("record","bRecord is "+bRecord);
		if (bRecord) {
			try {								
				recordWriter = new MP4HeaderWriter(recordFileName,
						width,height, codecType,frameRate,bWriteAudio);
				writeDataThread = new Thread(new WriteDataRunnable());
				writeDataThread.start();
			} 
			catch (IOException e) {
				e.printStackTrace();
				bRecord = false;
			}
		} 
	}
	
	public void setRecordStartTime() {
		
	}
	
	/**
	 * Initial time while beginning to record, continually re-set it. 
	 * The last one is the time while stop record. Use these two time 
	 * to calculate total time.  
	 */
	public void setFirstRecordTime() {
		firstRecordTime =  System.currentTimeMillis();
		lastRecordTime =  firstRecordTime;
	}
	/**
	 * Set display time for avi header. 
	 * @param time
	 */
	public void setAviDisplyTime(long time) {
		aviDisplayTime = time;
	}
	
	public void setRecordFileName(String fileName) {
		recordFileName = fileName;
	}
	
	public boolean isRecord() {
		return bRecord;
	}

	public void setFrameData(byte[] mRecord, byte[] mPreRecord) {
		this.mRecord = mRecord;
		this.mPreRecord = mPreRecord;
	}
	
	public void setCodecType(int codecType) {
		this.codecType = codecType;
	}	
	
	public void resetCount() {
		count = 0;
	}
	
	/**
	 * Returns the free space in KB, or 0 when storage is not mounted, which makes record() stop.
	 */
	private long readSDCardAvailSize() {
		String state = Environment.getExternalStorageState();
		long blockSize = 0L;
		long availCount = 0L;
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			blockSize = sf.getBlockSize();
			availCount = sf.getAvailableBlocks();  // number of blocks available
		}
		return (blockSize * availCount)/1024;
	}

	private void showRecordStopDialog() {		
		Log.d("record","show record stop dialog");
		SDFullCB.onSDCardFull();		
	}

	public void recordStart(ISDFullCallback cb) {
		SDFullCB = cb;
	}

	/**
	 * Stays true from setRecord(true) until the writer thread finishes, which can be after
	 * isRecord() has turned false.
	 */
	public boolean isRecordingNow() {
		return ( recordWriter != null );
	}
	
	public void setFrameSize( int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public void setAudioStatus(boolean b) {
		bWriteAudio = b;
	}

	/**
	 * True before any recording and when the last stop came less than a second after the first
	 * frame.
	 */
	public boolean isRecordTimeTooShort() {
	  return recordTotalTime == 0;
	}
	
}
