package com.jalsaria.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Writes an MP4 in one pass. The constructor starts mdat, writeHeader appends media straight into
 * it while keeping per-sample sizes and offsets in memory, and endHeader appends moov. Sizes and
 * durations that are unknown when a header is written go down as zero and are patched later by
 * seeking back to the offset saved in a save* field.
 */
public class MP4HeaderWriter {

	private final static boolean bAllowShiftPlaybar = true;
	private final static boolean bSeparateByChunk = !bAllowShiftPlaybar;
	private final static int timeScale = 1000;
	private final static int audioSampleRate = 8000;
	private final static int videoTimeScalePerFrame = 512;
	private final static int videoStssKeyInterval = 30;
	public  final static int RECORD_AUDIO = 0; 
	public  final static int RECORD_VIDEO = 1; 
	
	private final static int CODEC_MJPEG    = 0;
	private final static int CODEC_MPEG4    = 1;
	private final static int CODEC_H264     = 2;
	
	private String recordFileName;

	private int frameWidth;
	private int frameHeight;
	private long creationFileTime;
	private String path;

	private RandomAccessFile raFile;

	private float fps;
	private float audioFps;
	private boolean bWriteAudio = false;
	private boolean bWriteSrt = true;
	private int frameTotalTime;
	private int totalVideoFrameCount = 0;
	private int totalAudioFrameCount = 0;
	private int blockNum;
	private long aviDisplayTime;
	private int codecType = CODEC_H264;

	private long saveMediaDataBoxSize;
	private long saveMovieBoxSize;
	private long saveMvhdDuration;
	private long saveVideoTrackBoxSize;
	private long saveVideoTrackDuration;
	private long saveVideoEdtsDuration;
	private long saveVideoEdtsMediaTime;
	private long saveVideoMdhdDuration;
	private long saveVideoSttsFrameNum;
	private long saveVideoSttsFrameRate;
	private long saveAudioTrackBoxSize;
	private long saveAudioTrackDuration;
	private long saveAudioEdtsDuration;
	private long saveAudioEdtsMediaTime;
	private long saveAudioMdhdDuration;
	private long saveAudioSttsFrameNum;
	private long saveAudioSttsFrameRate;

	private byte[] unitSPS;     //for sps/pps for decode config
	private byte[] unitPPS;
	private int spsOffset;
	private int ppsOffset;	
	private ByteArrayBuffer bufUnitSPS;    
	private ByteArrayBuffer bufUnitPPS;

	ArrayList<Long> saveAviDCLength = new ArrayList<Long>();

	ArrayList<Integer> totalVideoFrameSize = new ArrayList<Integer>();
	ArrayList<Integer> totalAudioFrameSize = new ArrayList<Integer>();
	ArrayList<Integer> totalFrameType = new ArrayList<Integer>();
	ArrayList<Integer> videoFrameChunkSize = new ArrayList<Integer>();
	ArrayList<Long> videoFrameChunkOffset = new ArrayList<Long>();
	ArrayList<Integer> arrayVideoChunkNum = new ArrayList<Integer>();
	ArrayList<Integer> audioFrameChunkSize = new ArrayList<Integer>();
	ArrayList<Long> audioFrameChunkOffset = new ArrayList<Long>();

	// 36-byte transformation matrix
	private byte[] matrix = { 0, 1, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 1, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			0, 0, 0, 0,
			64, 0, 0, 0 };

	public MP4HeaderWriter(String fileName, int inWidth, int inHeight, int type, int fRate, boolean bAudio  ) 
			throws IOException {

		String recordDir = "DroidGuard-Record";
		recordFileName = fileName;
		frameWidth = inWidth;
		frameHeight = inHeight;
		codecType = type;
		bWriteAudio = bAudio;

		File SDCardRoot = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		path = SDCardRoot + "/" + recordDir + "/";
		File RecordDir = new File(path);
		if (!RecordDir.exists()) {
			System.out.println("dir not exists. create it.");
			RecordDir.mkdirs();
		}
		File mp4File = new File(path, recordFileName + ".mp4");
		raFile=new RandomAccessFile(mp4File,"rw");
		
		TimeZone tz = TimeZone.getDefault();
		Date now = new Date();	
		int sec = tz.getOffset(now.getTime())/1000;
		// 2082844800 seconds separate the MP4 time origin from the Unix epoch. Adding the zone
		// offset stores local time. The int casts where it is written keep the low 32 bits, which
		// is what the unsigned 32-bit field holds.
		creationFileTime = 2082844800 + System.currentTimeMillis()/1000 + sec;		//1904/1/1 + current time + time zone.

		// These three boxes are written up front, so every frame appended by writeHeader falls
		// inside mdat.
		writeFileTypeBox();
		writeFreeBox();
		writeMediaDataBox();
	}

	/**
	 * Appends one batch of records to mdat in list order and records each frame's offset and size
	 * for the sample tables. Audio is written unchanged. Video has its start code, or its leading
	 * SPS/PPS, replaced by a length prefix.
	 */
	public synchronized void writeHeader(ArrayList<RecordStream.RecordData> recordArrayList) throws IOException{
		int arrayListCount = recordArrayList.size();
		byte[] mRecordData;
		// An empty list throws IndexOutOfBoundsException here, before anything is written.
		byte[] tmpData = recordArrayList.get(0).frameData;
		int audioFrameNum = 0;
		int videoFrameNum = 0;
		int i, j;
		for(i = arrayListCount - 1; i >= 0; i--)
			if(recordArrayList.get(i).recordType == RECORD_VIDEO)
				tmpData = recordArrayList.get(i).frameData;
		int startSPS = 0, endPPS = 0, endAll = 0, atNALUStart = 0, Offset = 4;

		if(codecType == CODEC_H264){
			// Parameter sets are parsed once, from the first video record of the first batch that
			// reaches this point. Later batches reuse them.
			if(unitSPS == null && unitPPS == null){
				for (i = 0; i + 4 < tmpData.length; i++){
					// Only 4-byte start codes are matched. The low five bits of the next byte are
					// the NAL type: 7 for SPS, 8 for PPS. Later matches overwrite earlier ones, so
					// the last start code of each kind in the first frame wins, and the SPS is
					// taken to run up to the PPS start code.
					if(tmpData[i] == 0 && tmpData[i+1] == 0 && tmpData[i+2] == 0 && tmpData[i+3] == 1 && (tmpData[i+4] & 0x1f) == 7 ){
						startSPS = i;
					}
					if(tmpData[i] == 0 && tmpData[i+1] == 0 && tmpData[i+2] == 0 && tmpData[i+3] == 1 && (tmpData[i+4] & 0x1f) == 8 ){
						endPPS = i;
					}
					// endAll marks the last start code of any other NAL type, and the PPS is taken
					// to end there.
					if(tmpData[i] == 0 && tmpData[i+1] == 0 && tmpData[i+2] == 0 && tmpData[i+3] == 1 && (tmpData[i+4] & 0x1f) != 7 &&
							(tmpData[i+4] & 0x1f) != 8 ){
						endAll = i;
					}
				}

				// Each parameter set must span at least 4 bytes after its start code, because the
				// avcC box copies SPS bytes 1 to 3. Example: an SPS start code at 0 and a PPS
				// start code at 14 give a 10-byte SPS.
				if( endPPS - (startSPS + 4) < 4 || endAll < endPPS + 4 ){
					Log.d("header", "Parse SPS and PPS failed");
					throw new IOException("Parse SPS and PPS failed");
				}

				bufUnitSPS = new ByteArrayBuffer( endPPS - (startSPS + 4));
				bufUnitPPS = new ByteArrayBuffer( endAll - (endPPS + 4) );

				spsOffset = 0;
				bufUnitSPS.append(tmpData, startSPS + 4, endPPS - (startSPS + 4) - spsOffset );
				unitSPS = bufUnitSPS.toByteArray();

				ppsOffset = 0;
				bufUnitPPS.append(tmpData, endPPS + 4, endAll - (endPPS + 4) - ppsOffset );
				unitPPS = bufUnitPPS.toByteArray();
				if( unitSPS == null || unitPPS == null ){
					Log.d("header", "Parse SPS and PPS failed");
				}
			}
		}
		for(i = 0; i < arrayListCount; i++)
			totalFrameType.add(recordArrayList.get(i).recordType);

		for(j=0; j < arrayListCount; j++){
			mRecordData =  recordArrayList.get(j).frameData;
			if(recordArrayList.get(j).recordType == RECORD_AUDIO){					
				audioFrameNum++; 	
				audioFrameChunkOffset.add(raFile.getFilePointer());
				writeCompressedFrame(mRecordData);
				totalAudioFrameSize.add(mRecordData.length);
			} else if(recordArrayList.get(j).recordType == RECORD_VIDEO){
				atNALUStart = 0;
				if(mRecordData.length > 4 && mRecordData[0] == 0 && mRecordData[1] == 0 && mRecordData[2] == 0 && mRecordData[3] == 1 && (mRecordData[4] & 0x1f) == 7
						&& unitSPS != null && unitPPS != null ) { // this frame contains SPS/PPS, skip them
					// A frame that opens with the SPS is assumed to hold SPS, PPS and one more
					// NAL, in that order. Skipping both parameter sets plus three 4-byte start
					// codes (the +12) leaves the payload of that third NAL. Example: a 10-byte SPS
					// and a 4-byte PPS give a skip of 26.
					atNALUStart = unitSPS.length + 12 + spsOffset + unitPPS.length + ppsOffset;
				} else {
					atNALUStart = Offset;
				}
				// A skipped frame adds nothing to the offset, size or count lists, so the three
				// stay aligned at one entry per written frame.
				if(atNALUStart > mRecordData.length){
					Log.d("header", "Invalid video frame length");
					continue;
				}
				videoFrameNum++; 
				// The offset is taken before the length prefix is written, so it points at the
				// prefix. Since stsc declares one sample per chunk, each frame is its own chunk.
				videoFrameChunkOffset.add(raFile.getFilePointer());
				ByteArrayBuffer bufVideoFrame = new ByteArrayBuffer(mRecordData.length);
				byte[] videoFrame;
				
				bufVideoFrame.append(mRecordData, atNALUStart, mRecordData.length - atNALUStart);
				videoFrame = bufVideoFrame.toByteArray();
				// Each frame is stored with a 4-byte big-endian length in place of its start code,
				// matching the 4-byte NAL length declared in the avcC box.
				writeInt(videoFrame.length);
				writeCompressedFrame(videoFrame);
				totalVideoFrameSize.add(videoFrame.length + 4);    //+4 for the length prefix.
			}				
		} //write frames
		// Per-batch counts are appended even when they are zero. writeVideoStscBox reads the video
		// list.
		totalAudioFrameCount += audioFrameNum;
		audioFrameChunkSize.add(audioFrameNum);
		totalVideoFrameCount += videoFrameNum;
		videoFrameChunkSize.add(videoFrameNum);
	} //writeHeader


	/**
	 * Finishes the file and closes it: fixes the mdat size, appends moov with tracks and metadata,
	 * patches saved offsets, then writes a .srt with one entry per second. Call it once, after
	 * setFrameTotalTime and the last writeHeader.
	 */
	public void endHeader() throws IOException {	
		long saveTmp;

		// fps must be known before writeVideoMdiaBox, which writes the mdhd timescale from it
		// directly instead of patching it later. frameTotalTime has to be set through
		// setFrameTotalTime first. At zero both rates come out infinite or NaN, and the file is
		// deleted further down.
		fps =  ((float) totalVideoFrameCount) / frameTotalTime;
		audioFps = ((float) totalAudioFrameCount) / frameTotalTime ;
		Log.d("header", "video fps = " + fps);
		Log.d("header", "audio fps = " + audioFps);

		// mdat was opened in the constructor with a zero size. Its size is fixed now, before moov
		// is appended after it, and covers the 8-byte header plus all frame data. The size field
		// is 32 bits, so mdat must stay below 2^31 bytes.
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveMediaDataBoxSize);
		writeInt((int)(saveTmp - saveMediaDataBoxSize));	
		raFile.seek(saveTmp);

		writeMovieBox();
		writeVideoTrackBox();
		writeVideoEdtsBox();
		writeVideoMdiaBox();

		saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoTrackBoxSize);	    
		writeInt((int)(saveTmp - saveVideoTrackBoxSize));
		raFile.seek(saveVideoTrackDuration);
		// tkhd and elst durations use the movie timescale of 1000 ticks per second, so the value
		// is seconds times 1000.
		writeInt(frameTotalTime * timeScale);    //milliseconds
		raFile.seek(saveVideoMdhdDuration);
		// The mdhd timescale is 512 * fps ticks per second, and every frame lasts 512 ticks (see
		// the stts delta below). Example: 250 frames over 10 s give fps 25, timescale 12800 and
		// duration 128000, which equals 250 * 512.
		writeInt( (int) (videoTimeScalePerFrame * fps * frameTotalTime )  );
		raFile.seek(saveVideoEdtsDuration);
		writeInt(frameTotalTime * timeScale);
		raFile.seek(saveVideoEdtsMediaTime);
		writeInt(0);
		raFile.seek(saveVideoSttsFrameNum);
		writeInt(totalVideoFrameCount);
		raFile.seek(saveVideoSttsFrameRate);
		// This is the same 512 ticks per frame used for the mdhd timescale.
		writeInt(videoTimeScalePerFrame);
		raFile.seek(saveTmp);
		
		if(bWriteAudio){
		    writeAudioTrackBox();
			writeAudioEdtsBox();
			writeAudioMdiaBox();

		    saveTmp = raFile.getFilePointer();
		    raFile.seek(saveAudioTrackBoxSize);	    
		    writeInt((int)(saveTmp - saveAudioTrackBoxSize));
		    raFile.seek(saveAudioTrackDuration);
		    writeInt(frameTotalTime * timeScale);    //milliseconds
		    raFile.seek(saveAudioMdhdDuration);
		    // Audio mdhd uses the 8000 Hz timescale, so 10 s gives 80000.
		    writeInt(audioSampleRate * frameTotalTime);
		    raFile.seek(saveAudioEdtsDuration);
		    writeInt(frameTotalTime * timeScale);
		    raFile.seek(saveAudioEdtsMediaTime);
		    writeInt(0);
		    raFile.seek(saveAudioSttsFrameNum);
		    writeInt(totalAudioFrameCount);
		    raFile.seek(saveAudioSttsFrameRate);
			// Audio time counts 8000 ticks per second, so each frame lasts 8000 divided by frames
			// per second, truncated. Example: 25 audio frames per second give 320.
			writeInt((int) (audioSampleRate/audioFps) );
		    raFile.seek(saveTmp);
		}
		
		writeUdtaBox();

		// Update movie box size
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveMovieBoxSize);
		writeInt((int) (saveTmp - saveMovieBoxSize));
		raFile.seek(saveMvhdDuration);
		writeInt(frameTotalTime * timeScale);
		raFile.seek(saveTmp);

		// The file is closed before an empty recording is deleted.
		raFile.close();

		if (frameTotalTime == 0){
			File inMp4file = new File(path, recordFileName + ".mp4");
			if( !inMp4file.delete() ){
				Log.d("record","Delete MP4 file failed.");
			}
		}
		
		//write srt file;
		if(bWriteSrt){
			if(frameTotalTime != 0){
				File inOutSrt = new File(path, recordFileName + ".srt");
				FileOutputStream fos = new FileOutputStream(inOutSrt);
				String string;    	
				int i;
				// The loop runs to frameTotalTime inclusive, so a 3 s recording gets 4 one-second
				// entries, numbered 1 to 4.
				for(i = 0; i <= frameTotalTime; i++){
					string = (i+1) + "\n";
					fos.write(string.getBytes());
					//one entry per second     00:00:00,000 --> 00:00:01,000
					string = getSrtTime(i);
					fos.write(string.getBytes());
				}
				fos.close();
			}
		}
	} // endHeader

	// Write compress frame data to mp4
	public void writeCompressedFrame(byte[] encodedFrame) {
		// An IOException is only printed. The caller still records the frame's offset and size.
		try {
			raFile.write(encodedFrame);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	final void writeString(String s) throws IOException {
		// Box types are ASCII, so each one writes exactly 4 bytes.
		byte[] b = s.getBytes("UTF-8");
		raFile.write(b);
	}

	final void writeInt(int val) throws IOException {
		// RandomAccessFile writes big-endian, as MP4 fields require.
		raFile.writeInt(val);
	}

	final void writeShort(int val) throws IOException {			
		// Only the low 16 bits are written, so 0xFFFF is stored as all ones.
		raFile.writeShort(val);
	}

	/**
	 * The .mp4 was already opened under the constructor's name. A new name here only affects the
	 * file deleted and the .srt name in endHeader.
	 */
	public void setRecordName(String name) {
		recordFileName = name;
	}

	public void setFrameSize(int width, int height) {
		frameWidth = width;
		frameHeight = height;
	}

	/**
	 * The length is in whole seconds. endHeader derives the frame rates and all durations from it.
	 */
	public void setFrameTotalTime(int totalTime){
		frameTotalTime = totalTime;

	}

	public void  setCodecType(int codec){
		codecType = codec;
	}

	private void writeFileTypeBox() throws IOException {

		// 32 = 8 header + 4 major brand + 4 minor version + four 4-byte compatible brands.
		writeInt(32);
		writeString("ftyp");
		writeString("isom");
		writeInt(0x200);
		writeString("isom");
		writeString("iso2");
		writeString("avc1");
		writeString("mp41");
	}

	private void writeMovieBox() throws IOException {

		saveMovieBoxSize = raFile.getFilePointer();
		// Zero placeholder, patched to the full moov size at the end of endHeader.
		writeInt(0x00000000);			//Reverse 4Bytes for size of Movie box.
		writeString("moov");

		// 108 = 8 header + 4 version/flags + 16 times/scale/duration + 4 rate + 2 volume + 10
		// reserved + 36 matrix + 24 time fields + 4 next track ID.
		writeInt(0x6C);			//Movie Header Box size
		writeString("mvhd");	//Movie Header Box 

		writeInt(0x00000000);	//version & flag
		writeInt((int)creationFileTime);	// creation time
		writeInt((int)(creationFileTime +1));	// modification time

		writeInt(timeScale);	// time scale (milliseconds)
		saveMvhdDuration = raFile.getFilePointer();
		writeInt(0);	// duration (media time = elapsed time)

		// Rate is 1.0 in 16.16 fixed point; the volume below is 1.0 in 8.8.
		writeShort(0x0001);		// preferred rate
		writeShort(0x0000);
		raFile.write(0x01);		// preferred volume
		raFile.write(0x00);

		writeInt(0x00000000);	// reserved
		writeInt(0x00000000);	// reserved
		writeShort(0x0000);		// reserved

		raFile.write(matrix);	// matrix

		writeInt(0x00000000);	// preview time
		writeInt(0x00000000);	// preview duration
		writeInt(0x00000000);	// poster time
		writeInt(0x00000000);	// selection time
		writeInt(0x00000000);	// selection duration
		writeInt(0x00000000);	// current time

		// The next track ID must exceed every ID in use: video is 1, audio is 2.
		if(bWriteAudio)
		writeInt(0x00000003);	// next track ID, audio and video
		else
		writeInt(0x00000002);	// next track ID, video only

	}

	private void writeVideoTrackBox() throws IOException
	{
		saveVideoTrackBoxSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Reverse 4Bytes for size of Video Track box.
		writeString("trak");

		// 92 = 8 header + 4 version/flags + 16 times/ID/reserved + 4 duration + 8 reserved + 8
		// layer/group/volume/pad + 36 matrix + 8 width/height.
		writeInt(0x5c);			//Video Track Header Box size
		writeString("tkhd");	//Video Track Header Box 

		writeInt(0x0000000F);	// version & flag
		writeInt((int)creationFileTime);	// creation time
		writeInt((int)creationFileTime+1);	// modification time
		writeInt(1);	// track id
		writeInt(0);	//Reserved 

		saveVideoTrackDuration = raFile.getFilePointer();
		writeInt(0);	//  duration
		writeInt(0);	//Reserved 
		writeInt(0);	//Reserved 
		writeShort(0xFFFF); //Video Layer
		writeShort(0x0000);	// altrenate group
		raFile.write(0x00); //Volume, Audio only	 = 0x01
		raFile.write(0x00); //Reserved
		writeShort(0x0000); //align

		raFile.write(matrix);

		// Width and height are 16.16 fixed point; the zero short is the fractional half.
		writeShort(frameWidth); //video width
		writeShort(0x0000); //align

		writeShort(frameHeight); //video height
		writeShort(0x0000); //align
	}

	private void writeVideoEdtsBox() throws IOException{
		// 36 = 8 + the 28-byte elst. 28 = 8 header + 4 version/flags + 4 count + 12 for the single
		// entry.
		writeInt(36);       //Edts Box size
		writeString("edts");
		writeInt(28);		//Edit List size
		writeString("elst");

		writeInt(0x00000000);    //version & flag 
		writeInt(0x00000001);     //list count

		saveVideoEdtsDuration = raFile.getFilePointer();
		writeInt(0);              //display duration (milliseconds)
		saveVideoEdtsMediaTime = raFile.getFilePointer();
		// This is patched to 0 in endHeader, so the edit starts at the first sample.
		writeInt(0);              //media time
		writeShort(0x0001);       //Media rate
		writeShort(0x0000);
	}

	private void writeVideoMdiaBox() throws IOException
	{
		long saveVideoMdiaSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Reverse 4Bytes for size of Video Mdia box.
		writeString("mdia");

		// 32 = 8 header + 4 version/flags + 16 times/scale/duration + 4 language and pad.
		writeInt(0x20);			//Mdhd Box size
		writeString("mdhd");	//Mdhd Box 

		writeInt(0x00000000);	//version & flag
		writeInt((int)creationFileTime);	// creation time
		writeInt((int)creationFileTime+1);	// modification time
		writeInt((int)(videoTimeScalePerFrame * fps)); //time scale

		saveVideoMdhdDuration = raFile.getFilePointer();
		writeInt(0);	//duration

		writeShort(0x55C4);	//Language
		writeShort(0x0000); //align

		long saveHdlrBoxSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Hdlr Box size
		writeString("hdlr");	//Hdlr Box 

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000000);

		writeString("vide");	//Media type

		writeInt(0x00000000);	//Reserved
		writeInt(0x00000000);	//Reserved
		writeInt(0x00000000);	//Reserved
		raFile.write("VideoHandler".getBytes());	//Component name
		raFile.write(0x00);     //set Component name = string "VideoHandler" + 1 Byte.

		// Example: "VideoHandler" plus NUL gives 8 + 4 + 4 + 4 + 12 + 13 = 45.
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveHdlrBoxSize);
		writeInt((int) ((saveTmp - saveHdlrBoxSize)));
		raFile.seek(saveTmp);

		writeVideoMinfBox();

		// After we have determined the size of video mdia box, update it
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoMdiaSize);
		writeInt((int) (saveTmp - saveVideoMdiaSize));
		raFile.seek(saveTmp);
	}

	private void writeVideoMinfBox() throws IOException
	{
		long saveVideoMinfSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Reverse 4Bytes for size of Minf box.
		writeString("minf");

		int vmhdSize = 0x14;
		writeInt(vmhdSize);			//Vhmd Box size
		writeString("vmhd");	//Vhmd Box 

		writeInt(0x00000001);	//version & flag
		writeShort(0x0000);		//Graphic mode
		writeShort(0x0000);		//Opcolor
		writeShort(0x0000);		//Opcolor
		writeShort(0x0000);		//Opcolor

		// 36 = 8 header + a 28-byte dref (8 header + 4 flags + 4 count + the 12-byte url box).
		int dinfSize = 0x24;
		writeInt(dinfSize);		//Dinf Box size
		writeString("dinf");	//Dinf Box 

		//dref
		int drefSize = 0x1c;
		writeInt(drefSize);		//Dref Box size
		writeString("dref");	//Dref Box 
		writeInt(0x00000000);	//version & flag
		writeInt(0x00000001);	//Entries

		int urlSize = 0x0c;
		writeInt(urlSize);		//url Box size
		writeString("url ");	//url Box 
		// Flag 1 means the media is in this same file, so no location string follows.
		writeInt(0x00000001);	//version & flag

		long saveVideoStblSize = raFile.getFilePointer();
		writeInt(0x00000000);		//stbl Box size
		writeString("stbl");	//stbl Box 

		long saveVideoStsdSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Stsd Box size
		writeString("stsd");	//Stsd Box 

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000001);	//Entries

		long saveVideoSdSize = raFile.getFilePointer();
		writeInt(0x00000000);	//sd Box size

		switch(codecType){
		case CODEC_MJPEG:
			writeString("mjpa");	//Image Type
			break;
		case CODEC_MPEG4:
			writeString("MPEG");	//Image Type
			break;
		case CODEC_H264:
			writeString("avc1");  //Image Type
			break;
		default:
			Log.d("record", "this codec is not Support.");
			break;
		}

		writeInt(0x00000000); //reserved = 6 Byte
		writeShort(0x0000);

		writeShort(0x0001);	//Data reference Index	

		writeShort(0x0000);	//Version
		writeShort(0x0000); //Revison level
		writeInt(0x00000000);	//Vendor

		writeInt(0x00000000);	//temporal Quality
		writeInt(0x00000000);	//Spatial Quality

		//AVC1 Header information 

		writeShort(frameWidth); //Width
		writeShort(frameHeight); //Height

		writeShort(0x0048);	//Horizintal resolution	= 72dpi
		writeShort(0x0000);	//align

		writeShort(0x0048);	//Vertical resolution = 72dpi
		writeShort(0x0000);	//align

		writeInt(0x00000000);	//Data size

		writeShort(0x0001);		//Frame count

		raFile.write(0x00);		//Compressor name
		raFile.write(0x00);		//Compressor name
		writeShort(0x0000);		//Compressor name
		writeInt(0x00000000);	//Compressor name
		writeInt(0x00000000);	//Compressor name
		writeInt(0x00000000);	//Compressor name
		writeInt(0x00000000);	//Compressor name
		writeInt(0x00000000);	//Compressor name
		writeInt(0x00000000);	//Compressor name
		writeInt(0x00000000);	//Compressor name

		writeShort(0x0018);		//Depth
		writeShort(0xFFFF);		//Clut Id		

		// Without a parsed SPS (no batch was written) the avcC box is left out.
		if(codecType == CODEC_H264 && unitSPS != null){			

			long saveVideoDecoderSize = raFile.getFilePointer();
			//write Decode Config size
			writeInt( 0x00 );				

			//write Decode Config Type
			writeString("avcC");		


			//write Decode Config Version
			raFile.write( 0x01 );

			// SPS byte 0 is the NAL header, so profile, compatibility and level sit at bytes 1 to
			// 3. This is why writeHeader refuses an SPS shorter than 4 bytes.
			raFile.write( unitSPS[1] ); //grab 3Byte from SPS. < ISO/IEC 14496-15 > profile_idc , compatible profile_idc , leve_idc 
			raFile.write( unitSPS[2] ); 
			raFile.write( unitSPS[3] ); 

			// The low two bits hold the NAL length size minus one, so 3 means the 4-byte length
			// that writeHeader writes before each frame.
			raFile.write( 0xFF );                          // Use default 0xFF , NAL Length size is maximum 4 bytes.
			raFile.write( 0xE1 );                          // Use default 0xE1 , the lower five bits set to 0x01 , number of parameter sets stored in the decoder configuration

			writeShort( unitSPS.length ); // SPS length

			raFile.write(unitSPS);

			//write PPS for decode config
			raFile.write( 0x01 );  // Use default 0x01 , number of parameter sets stored in the decoder configuration          	
			writeShort( unitPPS.length ); // PPS length
			raFile.write( unitPPS );
			//write End Decode Config

			//set Decode Config Size
			long saveTmp = raFile.getFilePointer();
			raFile.seek(saveVideoDecoderSize);
			writeInt((int) (saveTmp - saveVideoDecoderSize));
			raFile.seek(saveTmp);
		}	
		//write End AVC1

		//update SD size and Stsd size
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoSdSize);
		writeInt((int) (saveTmp - saveVideoSdSize));
		raFile.seek(saveVideoStsdSize);
		writeInt((int) (saveTmp - saveVideoStsdSize));
		raFile.seek(saveTmp);

		writeVideoSttsBox();
		writeVideoStssBox();
		writeVideoStscBox();
		writeVideoStszBox();
		writeVideoStcoBox();

		//update Stbl Box size
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoStblSize);
		writeInt((int) (saveTmp - saveVideoStblSize));
		raFile.seek(saveTmp);

		//update minf Box size
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoMinfSize);
		writeInt((int) (saveTmp - saveVideoMinfSize));
		raFile.seek(saveTmp);
	}

	private void writeVideoSttsBox() throws IOException{

		long saveVideoSttsSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stts Box size
		writeString("stts");

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000001);	//entry count

		saveVideoSttsFrameNum = raFile.getFilePointer();
		writeInt( 0x00000000 );	//total frame count
		saveVideoSttsFrameRate = raFile.getFilePointer();
		writeInt( 0x00000000 );	//one frame duration

		// update stts box size
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoSttsSize);
		writeInt((int) (saveTmp - saveVideoSttsSize));
		raFile.seek(saveTmp);
	}

	private void writeVideoStssBox() throws IOException{

		long saveVideoStssSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stss Box size
		writeString("stss");

		writeInt(0x00000000);	//version & flag		  
		// Key frames are assumed every 30 frames, and sample numbers are 1-based. Example: 95
		// frames give 3 entries: 1, 31, 61.
		int KeyEntries = totalVideoFrameCount /videoStssKeyInterval	;		
		writeInt( KeyEntries );	//entry count

		for(int i = 0; i < KeyEntries ; i++){
			writeInt( i * videoStssKeyInterval + 1 );
		}
		// update stss box size
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoStssSize);
		writeInt((int) (saveTmp - saveVideoStssSize));
		raFile.seek(saveTmp);
	}

	private void writeVideoStscBox() throws IOException{

		long saveVideoStscSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stsc Box size
		writeString("stsc");
		writeInt(0x00000000);	//version & flag
		int count = 0, i;
		blockNum = 1;
		for (i=0; i<videoFrameChunkSize.size(); i++){
			if(i == 0) // first chunk
				count++;
			else{
				if(videoFrameChunkSize.get(i) == videoFrameChunkSize.get(i-1)){
					count++;
				} else {
					arrayVideoChunkNum.add(count);
					count = 1;
					blockNum++;
				}

				if(i == videoFrameChunkSize.size()-1){
					arrayVideoChunkNum.add(count);
				}
			}
		}	
		// A single entry covers all chunks: each chunk holds one sample with description 1,
		// matching one stco offset per frame.
		writeInt( 0x00000001 );		//entry count	
		writeInt( 0x00000001);		//first chunk
		writeInt(1);		//samples per chunk
		writeInt(0x00000001); 	//sample description ID

		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoStscSize);
		writeInt((int) (saveTmp - saveVideoStscSize));
		raFile.seek(saveTmp);
	}

	private void writeVideoStszBox() throws IOException{

		long saveVideoStszSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stsz Box size
		writeString("stsz");

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000000);	//sample size
		writeInt(totalVideoFrameCount);	//entry count

		for(int i = 0; i < totalVideoFrameCount; i++){
			writeInt(totalVideoFrameSize.get(i));
		}

		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoStszSize);
		writeInt((int) (saveTmp - saveVideoStszSize));
		raFile.seek(saveTmp);
	}

	private void writeVideoStcoBox() throws IOException{

		long saveVideoStcoSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stco Box size
		writeString("stco");

		writeInt(0x00000000);	//version & flag
		writeInt(totalVideoFrameCount);	//entry count
		for(int i = 0 ; i < totalVideoFrameCount; i++){
			// stco offsets are 32-bit, so frame offsets must stay below 2^31.
			writeInt(videoFrameChunkOffset.get(i).intValue());
		}

		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveVideoStcoSize);
		writeInt((int) (saveTmp - saveVideoStcoSize));
		raFile.seek(saveTmp);	   
	}
	
	private void writeAudioTrackBox() throws IOException
	{
		saveAudioTrackBoxSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Reverse 4Bytes for size of Audio Track box.
		writeString("trak");

		writeInt(0x5c);			//Audio Track Header Box size
		writeString("tkhd");	//Audio Track Header Box 

		writeInt(0x0000000F);	// version & flag
		writeInt((int)creationFileTime);	// creation time
		writeInt((int)creationFileTime+1);	// modification time
		writeInt(2);	// track id
		writeInt(0);	//Reserved 

		saveAudioTrackDuration = raFile.getFilePointer();
		writeInt(0);	// Duration
		writeInt(0);	//Reserved 
		writeInt(0);	//Reserved 
		writeShort(0x0000); //Layer
		writeShort(0x0000);	// altrenate group
		raFile.write(0x01); //Volume, Audio only	 = 0x01
		raFile.write(0x00); //Reserved
		writeShort(0x0000); //align

		raFile.write(matrix);

		writeInt(0x00000000);	//width
		writeInt(0x00000000);	//height
	}

	private void writeAudioEdtsBox() throws IOException{
		writeInt(36);       //Edts Box size
		writeString("edts");
		writeInt(28);		//Edit List size
		writeString("elst");

		writeInt(0x00000000);    //version & flag 
		writeInt(0x00000001);     //list count

		saveAudioEdtsDuration = raFile.getFilePointer();
		writeInt(0);             //display duration (milliseconds)
		saveAudioEdtsMediaTime = raFile.getFilePointer();
		writeInt(0);              //media time
		writeShort(0x0001);       //Media rate
		writeShort(0x0000);
	}

	private void writeAudioMdiaBox() throws IOException
	{
		long saveAudioMdiaSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Reverse 4Bytes for size of Audio Mdia box.
		writeString("mdia");

		writeInt(0x20);			//Mdhd Box size
		writeString("mdhd");	//Mdhd Box 

		writeInt(0x00000000);	//version & flag
		writeInt((int)creationFileTime);	// creation time
		writeInt((int)creationFileTime+1);	// modification time
		writeInt(audioSampleRate); // Sample rate

		saveAudioMdhdDuration = raFile.getFilePointer();
		writeInt(0); // duration

		writeShort(0x55C4);	//Language
		writeShort(0x0000); //align

		long saveHdlrBoxSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Hdlr Box size
		writeString("hdlr");	//Hdlr Box 

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000000);

		writeString("soun");	//Media type

		writeInt(0x00000000);	//Reserved
		writeInt(0x00000000);	//Reserved
		writeInt(0x00000000);	//Reserved
		raFile.write("SoundHandler".getBytes());	//Component name
		raFile.write(0x00);     //set Component name = string "SoundHandler" + 1 Byte.

		// update hdlr box size
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveHdlrBoxSize);
		writeInt((int)((saveTmp - saveHdlrBoxSize)));
		raFile.seek(saveTmp);

		writeAudioMinfBox();

		// After we have determined the size of audio mdia box, update it
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioMdiaSize);
		writeInt((int) (saveTmp - saveAudioMdiaSize));
		raFile.seek(saveTmp);
	}

	private void writeAudioMinfBox() throws IOException
	{
		long saveAudioMinfSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Reverse 4Bytes for size of Minf box.
		writeString("minf");

		writeInt(16);			//sMhd Box size
		writeString("smhd");	//sMhd Box 

		writeInt(0);
		writeShort(0x0000);		//Balance
		writeShort(0x0000);		//Reserved

		writeInt(36);		//Dinf Box size
		writeString("dinf");	//Dinf Box 

		//dref
		int drefSize = 0x1c;
		writeInt(drefSize);		//Dref Box size
		writeString("dref");	//Dref Box 
		writeInt(0x00000000);	//version & flag
		writeInt(0x00000001);	//Entries

		int urlSize = 0x0c;
		writeInt(urlSize);		//url Box size
		writeString("url ");	//url Box 
		writeInt(0x00000001);	//version & flag

		long saveAudioStblSize = raFile.getFilePointer();
		writeInt(0x00000000);		//stbl Box size
		writeString("stbl");	//stbl Box 

		long saveAudioStsdSize = raFile.getFilePointer();
		writeInt(0x00000000);		//Stsd Box size
		writeString("stsd");	//Stsd Box 

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000001);	//Entries

		long saveAudioSdSize = raFile.getFilePointer();
		writeInt(0x00000000);

		writeString("mp4a");	//Audio Type
		writeInt(0x00000000); //reserved = 6 Byte
		writeShort(0x0000);

		writeShort(0x0001);	//Data reference Index	

		writeShort(0x0000);	//Audio Encording Version
		writeShort(0x0000); //Audio Encording Revison
		writeInt(0x00000000);	//Audio Padding

		writeShort(0x0001);	//Voice Channel
		writeShort(0x0008);	//Voice bit

		writeShort(0x0000);	//pre value
		writeShort(0x0000);	//Reserved

		// 16.16 fixed point: 8000, then a zero fraction.
		writeShort( audioSampleRate );        //Sample rate
		writeShort(0x0000);

		long saveAudioEsdsSize = raFile.getFilePointer();
		writeInt(0x00000000);
		writeString("esds");
		writeInt(0x00000000); //Padding

		raFile.write(0x03);       // ES descrptor Tag
		// Lengths use the four-byte form: three 0x80 continuation bytes, then the value.
		raFile.write(0x80);       // Extended length bytes
		raFile.write(0x80);
		raFile.write(0x80);
		// 27 = 2 ES id + 1 flags + 18 decoder config (5 header + 13) + 6 SL config (5 header + 1).
		raFile.write(0x1B);    // lengh = 1B Byte  

		writeShort(0x0002); // ES id
		raFile.write(0x00);    // flags

		raFile.write(0x04);    // Decoder Configuration Descriptor
		raFile.write(0x80);    // Extended length bytes
		raFile.write(0x80);
		raFile.write(0x80);

		// 13 = 1 object type + 1 stream type + 3 buffer size + 4 max bitrate + 4 average bitrate.
		raFile.write(0x0D); //length
		raFile.write(0x6B); //object type

		raFile.write(0x15); //stream type
		writeShort(0x0000); //buffersizeDB
		raFile.write(0x00); 

		writeInt( audioSampleRate * 1000 ); //maxbitrate
		writeInt( audioSampleRate * 1000 ); //avgbitrate

		raFile.write(0x06); // SL config descriptor
		raFile.write(0x80);
		raFile.write(0x80);                
		raFile.write(0x80);
		raFile.write(0x01); //size
		raFile.write(0x02); //predefined          

		// esds closes the sample entry, which closes stsd, so all three sizes share this end
		// pointer.
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioEsdsSize);
		writeInt((int) (saveTmp - saveAudioEsdsSize));

		//update Sdsize
		raFile.seek(saveAudioSdSize);
		writeInt((int) (saveTmp - saveAudioSdSize));

		//update Stsd size
		raFile.seek(saveAudioStsdSize);
		writeInt((int) (saveTmp - saveAudioStsdSize));

		raFile.seek(saveTmp);

		writeAudioSttsBox();
		writeAudioStscBox();
		writeAudioStszBox();
		writeAudioStcoBox();

		//update Stbl Box size
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioStblSize);
		writeInt((int) (saveTmp - saveAudioStblSize));
		raFile.seek(saveTmp);

		//update minf Box size
		saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioMinfSize);
		writeInt((int) (saveTmp - saveAudioMinfSize));
		raFile.seek(saveTmp);
	}

	private void writeAudioSttsBox() throws IOException{

		long saveAudioSttsSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stts Box size
		writeString("stts");

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000001);	//entry count

		saveAudioSttsFrameNum = raFile.getFilePointer();
		writeInt(0x00000000);	//total frame count
		saveAudioSttsFrameRate = raFile.getFilePointer();
		writeInt(0x00000000);	//one frame duration

		// update stts box size
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioSttsSize);
		writeInt((int) (saveTmp - saveAudioSttsSize));
		raFile.seek(saveTmp);
	}

	private void writeAudioStscBox() throws IOException{

		long saveAudioStscSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stsc Box size
		writeString("stsc");
		writeInt(0x00000000);	//version & flag
		// One entry starting at chunk 1, with one sample per chunk, since every audio frame gets
		// its own stco offset.
		blockNum = 1;
		writeInt( blockNum );		//entry count

		writeInt( blockNum );
		writeInt( 0x00000001 );
		writeInt( 0x00000001 );

		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioStscSize);
		writeInt((int) (saveTmp - saveAudioStscSize));
		raFile.seek(saveTmp);
	}

	private void writeAudioStszBox() throws IOException{

		long saveAudioStszSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stsz Box size
		writeString("stsz");

		writeInt(0x00000000);	//version & flag
		writeInt(0x00000000);
		writeInt(totalAudioFrameCount);	//entry count

		for(int i = 0; i < totalAudioFrameCount; i++){
			writeInt( totalAudioFrameSize.get(i).intValue() );
		}

		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioStszSize);
		writeInt((int) (saveTmp - saveAudioStszSize));
		raFile.seek(saveTmp);	   
	}

	private void writeAudioStcoBox() throws IOException{

		long saveAudioStcoSize = raFile.getFilePointer();
		writeInt(0x00000000);	//stco Box size
		writeString("stco");

		writeInt(0x00000000);	//version & flag	  
		writeInt(totalAudioFrameCount);	//entry count
		for(int i = 0 ; i < totalAudioFrameCount; i++){
			writeInt(audioFrameChunkOffset.get(i).intValue());
		}

		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveAudioStcoSize);
		writeInt((int) (saveTmp - saveAudioStcoSize));
		raFile.seek(saveTmp);	   
	}

	private void writeFreeBox() throws IOException{
		long saveFreeBoxSize = raFile.getFilePointer();
		// The size is patched to 8, making an empty free box.
		writeInt(0x00000000);

		writeString("free");

		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveFreeBoxSize);
		writeInt((int) (saveTmp - saveFreeBoxSize));
		raFile.seek(saveTmp);

	}
	
	private void writeUdtaBox() throws IOException{
		long saveUdtaBoxSize = raFile.getFilePointer();
		writeInt(0x00000000);
		writeString("udta");
		
		long saveMetaBoxSize = raFile.getFilePointer();
		writeInt(0x00000000);
		writeString("meta");
		
		// meta is a full box, so these four bytes are its version and flags.
		writeInt(0);
		writeHdlrBox();
		writeIlstBox();
		
		long saveTmp = raFile.getFilePointer();
		raFile.seek(saveUdtaBoxSize);
		writeInt((int) (saveTmp - saveUdtaBoxSize));
		raFile.seek(saveMetaBoxSize);
		writeInt((int) (saveTmp - saveMetaBoxSize));
		raFile.seek(saveTmp);
	}
	
	private void writeHdlrBox()  throws IOException{
		// 33 = 8 header + 4 version/flags + 4 predefined + 4 'mdir' + 4 'appl' + 8 reserved + 1
		// empty name.
		writeInt(33);
		writeString("hdlr");
		
		writeInt(0);
		writeInt(0);
		writeString("mdir");
		writeString("appl");
		
		writeInt(0);
		writeInt(0);
		
		raFile.write(0);	
	}
	
	private void writeIlstBox() throws IOException{
		// Sizes chain: ilst 45 = 8 + item 37; item 37 = 8 + data 29; data 29 = 8 + 4 type + 4
		// locale + the 13 bytes of text. These constants must change with the text.
		writeInt(45);
		writeString("ilst");
		
		writeInt(37);
		raFile.write(0xa9);
		writeString("too");
		
		writeInt(29);
		writeString("data");
		
		writeInt(1);
		writeInt(0);
		writeString("unknownDecode");
	}

	private void writeMediaDataBox() throws IOException
	{
		saveMediaDataBoxSize = raFile.getFilePointer();
		// Zero placeholder, patched by endHeader once all frames are written.
		writeInt(0x00000000);		//Reverse 4Bytes for size of Media Data box.
		writeString("mdat");
	}

	

	private String getSrtTime(int Time) {
    	String strStartHours, strStartMinutes, strStartSeconds, strEndSeconds;
    	int startTime = Time;
    	String sStrTime = null;
    	
    	// At 86400 seconds or more nothing is formatted and null is returned.
    	if( startTime < 60 * 60 * 24 ){
 	    	if( startTime >= 60 * 60 * 1 ){
	    		// Hours and minutes are built as tens digit then units digit. Example: 3725 s
	    		// gives hours "01"; the 125 s left give minutes "02", seconds "05" and end seconds
	    		// "06".
	    		strStartHours = "" + startTime / 3600 / 10 + startTime / 3600 % 10;
	    		startTime -= 3600 * (startTime / 3600);
	    	} else 
	    		strStartHours = "00";
	
	    	if( startTime >= 60){
	    		strStartMinutes = "" + startTime / 60 / 10 + startTime / 60 % 10;
	    		startTime -= 60 * (startTime / 60);
	    	} else{
	    		strStartMinutes = "00";
	    	}
	    	
	    	strStartSeconds = "" + startTime / 10 + startTime % 10;
	    	strEndSeconds = "" + (startTime+1) / 10 + (startTime+1) % 10;
	

	    	sStrTime = strStartHours + ":" + strStartMinutes + ":" + strStartSeconds + ",000" + " --> " + strStartHours + ":" + strStartMinutes + ":" + strEndSeconds + ",000\n";
	
	    	// display time of this entry
	    	Date currentTime = new Date( aviDisplayTime + Time * 1000 );
	    	DateFormat dateFormat = new SimpleDateFormat( "yyyy/MM/dd-HH:mm:ss", Locale.getDefault());
	    	String dateDisplayTime = dateFormat.format(currentTime);
	
	    	sStrTime += dateDisplayTime + "\n\n";
    	}
    	return sStrTime;
	}

    /**
     * The value is in milliseconds. getSrtTime adds each entry's offset to it to print the
     * wall-clock time.
     */
    public void setAviDisplayTime( long outUnixTime)
        {
                aviDisplayTime = outUnixTime;
    }

}
