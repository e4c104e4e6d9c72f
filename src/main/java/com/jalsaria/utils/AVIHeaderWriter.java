package com.jalsaria.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an AVI file as RIFF chunks: the constructor writes the headers with zero placeholders and
 * remembers their offsets, writeHeader appends data chunks, and endHeader seeks back to fill in
 * sizes, counts and rates.
 */
public class AVIHeaderWriter
{
	public static final int RECORD_AUDIO = 0;
	public static final int RECORD_VIDEO = 1;
	
	private static final int CODEC_MJPEG  = 0;
	private static final int CODEC_MPEG4  = 1;
	private static final int CODEC_H264   = 2;
	
	private static int bytesPerPixel = 3; //Video FrameType(3:bitmap, 1:8bit)
	private static final int audioSampleRate = 8000;
	private static byte [] strnText = {'F', 'i', 'l', 'e', 'A', 'v', 'i', ' ', 'w', 
										                'r', 'i', 't', 'e', ' ', ' ', 0};
	private static byte [] dataSignature = {'0','0','d','c',};
	private static byte [] dataSignature2 = {'0','1','w','b',};
    
    private String path;
    private String recordFileName;
	//record type
	private boolean bWriteAudio = false;
	private boolean bWriteEmbedSrt = false;
	private boolean bWriteSrt = true;
	private RandomAccessFile raFile;
	private int frameWidth;
	private int frameHeight;
	private int frameTotalTime;
	private int frameTotalNum;
	private int audioFrameCount;
	private int codecType;
	
	
	private long saveFileSize;
	
	private long saveLISThdrlSize;
	private long save_avih_FrameMSPF;
	private long save_avih_FrameTotalNum;
	
	private long saveAudDwScale ;
	private long saveAudDwRate;
	private long saveAudDwLength;
	
	private long saveVidFrameRate;
	private long saveVidFrameTotalNum;
	
	private long saveTxtFrameTotalNum;
	
	private long saveLISTmoviSize;
	private long saveRLEdata;
	private long saveTxtSize;
	
	private long[] saveTxtsDCLength; 
	ArrayList<Long> saveAviDCLength = new ArrayList<Long>();
	ArrayList<Integer> totalFrameSize = new ArrayList<Integer>();
	ArrayList<Integer> totalFrameType = new ArrayList<Integer>();
	private long aviDisplayTime;

	
	private long savemovi;
	private int microSecPerFrame;
	private int newFrameRate;
	private int subtitleCount = 0;
	private int subtitleWidth;
	private int subtitleHeight;
	
	
		
	private int xPad;
	private int xMod;
	private int[] totalSubtitleSize;
	
	public AVIHeaderWriter(String name, int imgW, int imgH, int codecFormat, int fRate, boolean isWriteAudio)
			throws IOException
	{
		frameTotalNum = 0;
		audioFrameCount=0;
		codecType = CODEC_H264;
		recordFileName = name;
		frameWidth = imgW;
		frameHeight = imgH;
		codecType = codecFormat;
		bWriteAudio = isWriteAudio;
		totalSubtitleSize = new int[frameTotalTime+1];

        String recordDir = "DroidGuard-Record"; 
		File sdCardDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        path = sdCardDir + "/" + recordDir + "/";

        File file = new File(path);
        if (!file.exists()) 
        {
            System.out.println("dir not exists. create it.");
            file.mkdirs();
        }
               
       
        File aviFile = new File(path, recordFileName + ".avi");
        raFile = new RandomAccessFile(aviFile, "rw");    
            
        // Order matters: each list writer patches the hdrl size left by writeAvihList, and the
        // movi list must come last so data chunks follow it.
        writeRIFFHeader();
        writeAvihList();
        writeVidsList();
        if(bWriteAudio) writeAudsList();
        if(bWriteEmbedSrt) writeTxtsList();  
        writeMoviList();
	}
	
	/**
	 * Each entry becomes one chunk: a 4-byte id, a 4-byte size and the data padded to a multiple
	 * of 4. Must not be called after endHeader has closed the file.
	 */
	public synchronized void writeHeader(ArrayList<RecordStream.RecordData> recordData) throws IOException
	{
		int id00Cnt = recordData.size();
		frameTotalNum += id00Cnt;

		// These lists stay parallel to saveAviDCLength and in write order; endHeader reads all
		// three by index up to frameTotalNum.
		for(int k=0; k<id00Cnt; k++) {
			totalFrameSize.add(recordData.get(k).frameData.length);
		}
		for(int k=0; k<id00Cnt; k++) {
			totalFrameType.add(recordData.get(k).recordType);
		}
		for(int z=0; z<id00Cnt; z++)
		{
			if(recordData.get(z).recordType == RECORD_AUDIO)
			{
				audioFrameCount++;
				raFile.write(dataSignature2);
			}
			else if(recordData.get(z).recordType == RECORD_VIDEO)
			{
				raFile.write(dataSignature);
			}
			// Records the offset of the size field; endHeader subtracts 4 and the 'movi' position
			// to get the idx1 offset of the chunk id.
			long position =  raFile.getFilePointer(); 
			saveAviDCLength.add(position);
			int k = 0;
			// Rounds the size up to a multiple of 4, e.g. 10 becomes 12; writeCompressedFrame adds
			// the matching zero bytes.
			if (recordData.get(z).frameData.length % 4 != 0) {
				k = recordData.get(z).frameData.length - (recordData.get(z).frameData.length % 4);
				k += 4;
			} else {
				k = recordData.get(z).frameData.length;
			}
			writeInt(k);
		
			//write each frame bytes
			if(bytesPerPixel != 1) writeCompressedFrame(recordData.get(z).frameData);
		}
		
		if(bWriteEmbedSrt) {
			raFile.write(dataSignature2);
			saveTxtsDCLength[subtitleCount] = raFile.getFilePointer();
			saveTxtSize = raFile.getFilePointer();
			writeInt(0);
			subtitleWidth = 412;
			subtitleHeight = 50;
			
		    //write Header
			int marginBottom = 35;
			String srtHour = "", srtMin = "", srtSec = "";
			// Two-digit fields, e.g. subtitleCount 75 gives "[00:01:15.000-00:01:15.999]".
			if(subtitleCount>=3600) srtHour += "" + (subtitleCount/3600/10) + (subtitleCount/3600%10);
			else srtHour = "00";
			if((subtitleCount%3600)>=60) srtMin += "" + ((subtitleCount%3600)/60/10) + ((subtitleCount%3600)/60%10);
			else srtMin = "00";
			srtSec += "" + (subtitleCount%3600%60)/10 + (subtitleCount%3600%60)%10;
			String srtTime = "[" + srtHour + ":" + srtMin + ":" + srtSec + ".000"
					 + "-" + srtHour + ":" + srtMin + ":" + srtSec + ".999" + "]";
			writeString(srtTime);
			writeShort(subtitleWidth);
			writeShort(subtitleHeight);
			// Centers the box: with a 640x480 frame, left 114, right 525, top 395, bottom 444.
			writeShort((frameWidth - subtitleWidth) / 2);    //nLeft
			writeShort(frameHeight - marginBottom - subtitleHeight); //nTop
			writeShort(((frameWidth + subtitleWidth) / 2) - 1);   //nRight 
			writeShort(frameHeight - marginBottom - 1);   //nBottom
			
			//write Palette
			saveRLEdata = raFile.getFilePointer();
			writeShort(0x0000);    //nEntries
			
			raFile.write(0x00030201);
			raFile.write(0x00FFFF00);
			raFile.write(0x00000000);
			raFile.write(0x00FF0000);
			
			
			//write Glyph
			Bitmap bmpGlyph = getGlyphBitmap(srtHour , srtMin , srtSec);
			byte[] data = encodeRLEBitmap(bmpGlyph);
			raFile.write(data);
			
			// Seeks back to fill the size placeholders now that the glyph length is known, then
			// returns to the end so later chunks append.
			long savePosition = raFile.getFilePointer();
			raFile.seek(saveRLEdata);
			writeShort((short)(savePosition - saveRLEdata -4));    //nEntries	
			raFile.seek(saveTxtSize);
			writeInt((int)(savePosition - saveTxtSize - 4));
			raFile.seek(savePosition);
		    totalSubtitleSize[subtitleCount] = (int)(savePosition - saveTxtSize - 4);
			subtitleCount++;
		}
	}
	
	/**
	 * Finishes the file: patches the movi size, appends idx1, fills the deferred header fields,
	 * closes the file, and writes the .srt file. Call setFrameTotalTime before this.
	 */
	public void endHeader() throws IOException
	{
		long saveidx1Length;
		long endPos;
		int i;
		
		long idx1Pos = raFile.getFilePointer();
		
		//update LIST movi size
		raFile.seek(saveLISTmoviSize);
		int k = (int) (idx1Pos - (saveLISTmoviSize+4));
		writeInt(k);
		
		//write idx1 Chunk.
		raFile.seek(idx1Pos);
		writeString("idx1");
		saveidx1Length = raFile.getFilePointer();
		writeInt(0);
		
		// Each idx1 entry is 16 bytes: chunk id, flags, offset from the 'movi' id, and padded
		// size. Flag 0x10 marks a key frame.
		for(i=0; i<frameTotalNum; i++)
		{
			if(totalFrameType.get(i) == RECORD_AUDIO) {
				raFile.write(dataSignature2);
				writeInt(0x00000010);
			}
			else if(totalFrameType.get(i) == RECORD_VIDEO) {//video
				raFile.write(dataSignature);
				// With audio present only the first video chunk is flagged as a key frame; without
				// audio every video chunk is.
				if(i == 0) {
					writeInt(0x00000010);
				}
				else if(!bWriteAudio) {
					writeInt(0x00000010);
				}
				else {
					writeInt(0);
				}
			}
			// chunk offset relative to 'movi'.
			writeInt((int) (saveAviDCLength.get(i) - (4+savemovi)));
			// padded frame size
			if(totalFrameSize.get(i)%4 != 0) {
				writeInt( (totalFrameSize.get(i) - (totalFrameSize.get(i)%4)) + 4);
			}
			else {
				writeInt(totalFrameSize.get(i));
			}
		}
		
		if(bWriteEmbedSrt) {
			for(i=0; i<frameTotalTime; i++) {
				raFile.write(dataSignature2);
				writeInt(0x00000010);
				writeInt((int)(saveTxtsDCLength[i]-4-savemovi));
				writeInt(totalSubtitleSize[i]);
			}
		}
		
		//Write file size
		endPos = raFile.getFilePointer();
		raFile.seek(saveFileSize);
		k = (int) (endPos - (saveFileSize+4));
		writeInt(k);
		
		// if audio
		if (bWriteAudio) {
			// dwRate/dwScale gives audio chunks per second; 450 audio chunks over 60 s is 7.5 per
			// second, so dwRate is (int)(9*7.5) = 67.
			final int samplePerSecond = 9;
			float audioSampleRate = 0.0f;
			if (frameTotalTime != 0) {
				audioSampleRate = ((float) audioFrameCount / frameTotalTime);
			}
			
			raFile.seek(saveAudDwScale);
			writeInt(samplePerSecond);  //Set audio scale
			raFile.seek(saveAudDwRate);
			writeInt((int) (samplePerSecond * audioSampleRate));  //Set audio rate
			raFile.seek(saveAudDwLength);
			writeInt(audioFrameCount);     //Set audio total frame number 
			
		}
			
		//write idx1 Chunk size
		raFile.seek(saveidx1Length);
		k = (int) (endPos - (saveidx1Length+4));
		writeInt(k);

		// Computed before audio chunks are subtracted below, so this counts every chunk in movi;
		// 900 chunks over 60 s gives 15 per second and 66666 microseconds.
		if (frameTotalTime != 0) {
			float frameRateForMSPF = ((float) frameTotalNum / frameTotalTime);
			microSecPerFrame = (int) ((1.0/frameRateForMSPF) * 1000000);
		} else {
			microSecPerFrame = 0;
		}
		raFile.seek(save_avih_FrameMSPF);
		writeInt(microSecPerFrame);
		
		//Reduce audio frames.
		frameTotalNum = frameTotalNum - audioFrameCount;
		
		raFile.seek(save_avih_FrameTotalNum);
		writeInt(frameTotalNum);
		
		// Integer division truncates: 450 video frames over 60 s gives 7.
		if (frameTotalTime != 0) {
			newFrameRate = frameTotalNum / frameTotalTime;
		} else {
			newFrameRate = 0;
		}
		raFile.seek(saveVidFrameRate);
		writeInt(newFrameRate);
		
		raFile.seek(saveVidFrameTotalNum);
		writeInt(frameTotalNum);
		
		if(bWriteEmbedSrt) {
			raFile.seek(saveTxtFrameTotalNum);
			writeInt(frameTotalNum + 1);
		}

		Log.d("header", "VideoFrameTotalNum = " + frameTotalNum);
		Log.d("header", "VideoFrameRate = " + newFrameRate);
		Log.d("header", "After add header, total size is " + raFile.length());
		
		// A zero total time means nothing usable was recorded, so the file is removed once closed.
		raFile.close();
		
		if (frameTotalTime == 0) {
			File aviFile = new File(path, recordFileName + ".avi");
			if (!aviFile.delete()) {
				Log.d("record", "Delete AVI file failed.");
			}
		}
		
		if(bWriteSrt && frameTotalTime != 0) {
			File srtFile = new File(path, recordFileName + ".srt");
            FileOutputStream fos = new FileOutputStream(srtFile);
            
            // Inclusive bound, so frameTotalTime+1 one-second cues are written, numbered from 1.
            for(i=0; i<=frameTotalTime; i++)
            {
        		String srtCount = (i+1) + "\n";
        		fos.write(srtCount.getBytes());
        		
            	String srtTime = getSrtTime(i);
        		fos.write(srtTime.getBytes());
            }
            fos.close();
		}
	}
	
	
	/**
	 * Pads with zero bytes to the next multiple of 4, matching the size the caller wrote. An
	 * IOException is only printed, so the chunk size already written stays.
	 */
	public void writeCompressedFrame(byte[] frameData)
	{
		try {
			raFile.write(frameData);
			if(frameData.length % 4 !=0)
			{
				for(int i=0; i<(4-(frameData.length%4)); i++)
				{
					raFile.write(0);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Four-character codes are ASCII, so each character takes one byte here.
	 */
	final void writeString(String s) throws IOException 
    {
	    byte[] bytes = s.getBytes("UTF-8");
	    raFile.write(bytes);
    }
    
    /**
     * Little-endian 32-bit, as RIFF requires; 0x38 is written as 38 00 00 00.
     */
    final void writeInt(int v) throws IOException 
    {
    	raFile.write((v >>> 0) & 0xFF);
    	raFile.write((v >>> 8) & 0xFF);
    	raFile.write((v >>> 16) & 0xFF);
    	raFile.write((v >>> 24) & 0xFF);
    }
	
    /**
     * Writes only the low 16 bits, little-endian; higher bits of v are dropped.
     */
    final void writeShort(int v) throws IOException 
    {
    	raFile.write((v >>> 0) & 0xFF);
    	raFile.write((v >>> 8) & 0xFF);
    }
    
    public void setRecordName(String name)
    {
    	recordFileName = name;
    }
    
    public void setFrameSize(int imgW, int imgH)
    {
    	frameWidth = imgW;
    	frameHeight = imgH;
    }
    
    /**
     * Length of the recording in seconds; zero makes endHeader delete the AVI file and skip the
     * .srt file.
     */
    public void setFrameTotalTime(int fTotalTime)
    {
    	frameTotalTime = fTotalTime;
    }
    
    
    /**
     * codecType is read only while the constructor writes the stream header.
     */
    public void setCodecType(int codec)
    {
    	codecType = codec;
    }

    /**
     * The size field is filled in by endHeader as file end minus the 8 bytes of 'RIFF' and the
     * size itself.
     */
    private void writeRIFFHeader() throws IOException
    {
    	//write RIFF Chunk
		writeString("RIFF");   //AVI file header chunk  (RIFF chunk has 4 byte size field)
	    saveFileSize = raFile.getFilePointer();
		writeInt(0);           //total size of AVI file data
		writeString("AVI ");   //form type, ends with a blank space
    }
    
    
    private void writeAvihList() throws IOException
    {
    	//write LIST chunk (without data yet. It will be add 4-byte signature to declare this as a list)
		writeString("LIST");   //this chunk hold list
	    saveLISThdrlSize = raFile.getFilePointer();
		writeInt(0);           //list size. fill this value later
		writeString("hdrl");   //the header signature of the list
		
		
		//write 'avih', video and audio stream's information
		writeString("avih");   //AVI Main Header Chunk data
		// 0x38 is 56 bytes: the fourteen 4-byte fields written below.
		writeInt(0x38);        //AVI Main Header Chunk data size(without header itself)
		save_avih_FrameMSPF = raFile.getFilePointer(); //dwMicroSecPerFrame position.
		writeInt(0);           //dwMicroSecPerFrame, filled in later
		writeInt(0);           //dwMaxBytesPerSec
		writeInt(0);           //dwPaddingGranularity. 
		if(bWriteAudio) {
			// 0x910 sets has-index, interleaved and trust-chunk-type; 16 sets has-index only.
			writeInt(0x910);       //dwFlags.
		}
		else {
			writeInt(16);          //dwFlags.
		}
		
		xPad           = 0;
		xMod           = 0;
	
		// pad the width to a multiple of 4
		xMod = frameWidth % 4;
		if (xMod != 0) {
			xPad = 4 - xMod;
			frameWidth += xPad;
		}
		
		save_avih_FrameTotalNum = raFile.getFilePointer(); //dwTotalFrames position.
		writeInt(0);           //dwTotalFrames 
		writeInt(0);           //dwInitialFrames  (0 for non-interleaved source)
		// Stream count: video alone, or video plus audio.
		if(bWriteAudio) writeInt(2);    //dwStream
		else writeInt(1);    //dwStream
		writeInt(0);           //dwSuggestedBufferSize
		writeInt(frameWidth);
		writeInt(frameHeight);
		writeInt(0);           //dwReserved
		writeInt(0);           //dwReserved
		writeInt(0);           //dwReserved
		writeInt(0);           //dwReserved
    }
    
    
    private void writeMoviList() throws IOException
    {
    	//write LIST movi chunk  (without data yet. It will be add 4 byte signature)
		writeString("LIST");   //this chunk hold list
	    saveLISTmoviSize = raFile.getFilePointer();
		writeInt(0);           //list size. fill this value later
		savemovi = raFile.getFilePointer();
		writeString("movi");   //the LIST type
    }
    
    private void writeVidsList() throws IOException
    {   	
		long saveSubLISTvidsSize;
		long saveJUNKsignature;
		
		int j; 
		
		//LIST 'strl' chunk (without data yet. It will be add 4 byte signature)
		writeString("LIST");   //this chunk hold list
		saveSubLISTvidsSize = raFile.getFilePointer();
		writeInt(0);           //list size. fill this value later
		writeString("strl");   //the LIST sub chunk header signature of the list
		
		//'strh' (Stream Header) substructure
		writeString("strh");   //[strl-list] stream header
		// 56 bytes: type, handler, eleven 4-byte fields and the 8-byte rcFrame.
		writeInt(0x00000038);  //'strh' chunk size
		writeString("vids");   //Stream Type
		
		//Video codec (fccHandler)
		switch(codecType)
		{
		case CODEC_MJPEG:
			writeString("MJPG");
			break;
		case CODEC_MPEG4:
			writeString("MPEG");
			break;
		case CODEC_H264:
			writeString("H264");
			break;
		default:
			Log.d("record", "this codec is not Support.");
			break;
		}
		
		writeInt(0);           //dwFlags (NOT USED)
		writeInt(0);           //wPriority,wLanguage(NOT USED)
		writeInt(0);           //dwInitialFrames
		writeInt(1);           //dwScale
		saveVidFrameRate = raFile.getFilePointer();
		writeInt(0);           //dwRate
		writeInt(0);           //dwStart
		saveVidFrameTotalNum = raFile.getFilePointer();
		writeInt(0);           //dwLength
		writeInt(0);           //dwSuggestedBufferSize
		writeInt(-1);          //dwQuality
		writeInt(0);           //dwSampleSize
		writeShort(0);         //rcFrame top
		writeShort(0);         //rcFrame left
		writeShort(frameWidth);           //rcFrame right
		writeShort(frameHeight);           //rcFrame bottom
	
		//'strf' (Stream Format) substructure
		writeString("strf");   //[strl-list] Stream format
		writeInt(40);          //'strf' chunk size;
		writeInt(40);          //frame struct size;
		writeInt(frameWidth);           //frame width 
		writeInt(frameHeight);           //frame height
		writeShort(1);         //planes, must be 1
		int vidFrameType = 8;
		if(bytesPerPixel == 3)
			vidFrameType = 24;
		writeShort(vidFrameType);        //vidFrameType
		
		switch(codecType)
		{
		case CODEC_MJPEG:
			writeString("MJPG");
			break;
		case CODEC_MPEG4:
			writeString("MPEG");
			break;
		case CODEC_H264:
			writeString("H264");
			break;
		default:
			break;
		}
		
		// Assumes 3 bytes per pixel, e.g. 640x480 gives 921600.
		int imageBufferSize = (frameHeight*frameWidth*3);
		writeInt(imageBufferSize); //biSizeImage
		writeInt(0);           //biXPelsPerMeter
		writeInt(0);           //biYPelsPerMeter
		if(vidFrameType == 8) writeInt(256);
		else writeInt(0);           //biClrUsed (0 = max)
		writeInt(0);           //biClrImportant
		
		
		//write a 'strn' (Stream Name) substructure.
		writeString("strn");   //[strl-list] Stream Name
		writeInt(strnText.length);           //substructure size
		raFile.write(strnText);
		
		
		//JUNK chunk, pads the header up to a fixed size.
		saveJUNKsignature = raFile.getFilePointer();
		
		// Both list sizes end at the JUNK chunk, so JUNK lies outside the hdrl and strl lists.
		raFile.seek(saveLISThdrlSize);
		j = (int) (saveJUNKsignature - (saveLISThdrlSize+4));
		writeInt(j);
		
		raFile.seek(saveSubLISTvidsSize);
		j = (int) (saveJUNKsignature - (saveSubLISTvidsSize+4));
		writeInt(j);
		
		raFile.seek(saveJUNKsignature);
		writeString("JUNK");   //[strl-list] JUNK 
		// When no audio list follows, the JUNK chunk ends at offset 4084, and the 12-byte
		// LIST/size/'movi' header then puts the first data chunk at 4096.
		int paddingBytes = (int) (4084 - (8 + saveJUNKsignature));
		writeInt(paddingBytes);           //substructure size
		for(int i=0; i<paddingBytes/2; i++)
		{
			writeShort(0);
		}		
    }

    private void writeAudsList() throws IOException
    {
		long saveSubLISTaudsSize;
		long saveJUNKsignature;
		
		int j;
		
		//LIST 'strl' chunk (without data yet. It will be add 4 byte signature)
		writeString("LIST");   //this chunk hold list
		saveSubLISTaudsSize = raFile.getFilePointer();
		writeInt(0);           //list size. fill this value later
		writeString("strl");   //the LIST sub chunk header signature of the list
		
		writeString("strh");   //[strl-list] stream header
		writeInt(0x00000038);  //'strh' chunk size
		writeString("auds");   //Stream Type
		writeString("    ");   // no codec handler associated 
		writeInt(0);           //dwFlags (NOT USED)
		writeInt(0);           //wPriority,wLanguage(NOT USED)
		writeInt(0);           //dwInitialFrames
		saveAudDwScale = raFile.getFilePointer();
		writeInt(1);           //dwScale
		saveAudDwRate = raFile.getFilePointer();
		// Provisional; endHeader overwrites scale, rate and length from the recorded audio count.
		writeInt(audioSampleRate);       //dwRate
		writeInt(0);           //dwStart, in unit of frames (Hence, in audio case, 1 sample = 1 frame)
		saveAudDwLength = raFile.getFilePointer();
		writeInt(0);           //dwLength, declares size in samples
		writeInt(0);           //dwSuggestedBufferSize
		writeInt(-1);          //dwQuality
		writeInt(0);           //dwSampleSize
		writeShort(0);         //rcFrame for visual data
		writeShort(0);   
		writeShort(0);
		writeShort(0);
		writeString("strf");   //[strl-list] Stream format
		// 30 bytes: 18 of the base wave format plus the 12 extra bytes declared by cbSize.
		writeInt(30);          //'strf' sub-structure size;
		// 85 (0x55) is the MPEG Layer-3 wave format tag.
		writeShort(85);        //wFormatTag
		writeShort(1);         //nChannels
		writeInt(audioSampleRate);        //nSamplesPerSecond
		writeInt(audioSampleRate/2);        //nAvgBytesPerSec
		writeShort(1152);        //nBlockAlign
		writeShort(0);           //wBitsPerSample
		writeShort(12);        //cbSize
		writeShort(1);         //wID
		writeInt(2);           //fdwFlags
		writeShort(1152);      //nBlockSize
		writeShort(1);         //nFramesPerBlock
		writeShort(1393);      //nCodecDelay
		
		
		//write a 'strn' (Stream Name) substructure.
		writeString("strn");   //[strl-list] Stream Name
		writeInt(strnText.length);           //substructure size
		raFile.write(strnText);
		
		
		//JUNK chunk, pads the header up to a fixed size.
		
		saveJUNKsignature = raFile.getFilePointer();
		
		raFile.seek(saveLISThdrlSize);
		j  = (int) (saveJUNKsignature - (saveLISThdrlSize+4));
		writeInt(j);
		
		raFile.seek(saveSubLISTaudsSize);
		j  = (int) (saveJUNKsignature - (saveSubLISTaudsSize+4));
		writeInt(j);	
	
		raFile.seek(saveJUNKsignature);
		writeString("JUNK");   //[strl-list] JUNK 
	
		// Unlike the video list, the padding here is measured from this list's size field, not
		// from the start of the file.
		int paddingBytes = (int) (4084 - (saveJUNKsignature - saveSubLISTaudsSize + 8));
		writeInt(paddingBytes);           //substructure size
		for(int i=0; i<(paddingBytes/2); i++ ) {
			writeShort(0);
		}
	
    }

    private void writeTxtsList() throws IOException 
    {
		long savestrfSize;
		long saveSubLISTtxtsSize;
		long saveJUNKsignature;
		
		int j;
		
		float ratio = 1.0f; 
		
		//LIST 'strl' chunk (without data yet. It will be add 4 byte signature)
		writeString("LIST");   //this chunk hold list
		saveSubLISTtxtsSize = raFile.getFilePointer();
		writeInt(0);           //list size. fill this value later
		writeString("strl");   //the LIST sub chunk header signature of the list
		
		//'strh' (Stream Header) substructure
		writeString("strh");   //[strl-list] stream header
		writeInt(0x00000038);  //'strh' chunk size
		writeString("vids");   //Stream Type
		writeString("DIVX");
		writeInt(1);           //dwFlags
		writeInt(0);           //wPriority,wLanguage(NOT USED)
		writeInt(0);           //dwInitialFrames
		// dwLength is filled in by endHeader as the video frame count plus one.
		writeInt(0);           //dwScale
		writeInt(0);           //dwRate
		writeInt(0);           //dwStart
		saveTxtFrameTotalNum = raFile.getFilePointer();
		writeInt(0);           //dwLength
		writeInt(0);           //dwSuggestedBufferSize
		writeInt(0);           //dwQuality
		writeInt(0);           //dwSampleSize
		writeShort(0);         //rcFrame top
		writeShort(0);         //rcFrame left
		int bmpWidth = (int) (frameWidth*ratio);
		int bmpHeight = (int) (frameHeight*ratio);
		writeShort(bmpWidth);           //rcFrame right
		writeShort(bmpHeight);           //rcFrame bottom
	
		//'strf' (Stream Format) substructure
		writeString("strf");   //[strl-list] Stream format
		savestrfSize = raFile.getFilePointer();
		writeInt(40);          //'strf' sub-structure size;
		writeInt(40);          //frame struct size;
		
		writeInt(bmpWidth);           //frame width 
		writeInt(bmpHeight);           //frame height
		writeShort(1);         //planes, must be 1
		writeShort(4);        //vidFrameType
		writeString("DXSB");
		// Half a byte per pixel, matching the 4-bit frame type above.
		writeInt(bmpWidth*bmpHeight/2); //biSizeImage
		writeInt(0);           //biXPelsPerMeter
		writeInt(0);           //biYPelsPerMeter
		writeInt(0);       //biClrUsed (0 = max)
		writeInt(0);           //biClrImportant
		
		int strnPos = (int) raFile.getFilePointer();
		// Patches the strf size to the bytes actually written after its size field.
		raFile.seek(savestrfSize);
		j = (int) (strnPos - (savestrfSize+4));
		writeInt(j);
		
		raFile.seek(strnPos);
		//write a 'strn' (Stream Name) substructure.
		writeString("strn");   //[strl-list] Stream Name
		writeInt(strnText.length);           //substructure size
		raFile.write(strnText);
		
		// update the list sizes; no JUNK chunk is written here.
		saveJUNKsignature = raFile.getFilePointer();
		raFile.seek(saveLISThdrlSize);
		j = (int) (saveJUNKsignature - (saveLISThdrlSize+4));
		writeInt(j);
		raFile.seek(saveSubLISTtxtsSize);
		j = (int) (saveJUNKsignature - (saveSubLISTtxtsSize+4));
		writeInt(j);
		raFile.seek(saveJUNKsignature);
	
    }

    
	/**
	 * Builds one .srt cue for second sTime: "start --> end" one second apart, then the wall-clock
	 * date. For example, 3725 gives "01:02:05,000 --> 01:02:06,000". Returns null for 86400 or
	 * more.
	 */
	private String getSrtTime(int sTime)
    {
    	String strTime = null;
		int startTime = sTime;
		
		if(startTime >= 86400) return strTime;
		
    	String srtHour = "", srtMin = "", srtStartSec = "", srtEndSec = "";
        
		if(startTime >= 3600){
			srtHour += "" + startTime/3600/10 + startTime/3600%10;
			startTime = startTime%3600;
		}
		else {
			srtHour = "00";
		}
		
		if(startTime >= 60){
			srtMin += "" + startTime/60/10 + startTime/60%10;
			startTime = startTime%60;
		}
		else {
			srtMin = "00";
		}
		srtStartSec += "" + startTime/10 + startTime%10;
		srtEndSec += "" + (startTime+1)/10 + (startTime+1)%10; 
		
		
		strTime = srtHour+":"+srtMin+":"+srtStartSec+",000"+" --> "+srtHour+":"+srtMin+":"+srtEndSec+",000\n";
		// aviDisplayTime is in epoch milliseconds; sTime is under 86400 here, so sTime*1000 fits
		// in an int.
		Date displayDate = new Date(aviDisplayTime+(sTime*1000));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.getDefault());
		
		String srtDate = dateFormat.format(displayDate);
		strTime += srtDate + "\n\n";
		
		return strTime;
    }
	
	private Bitmap getGlyphBitmap(String srtHour, String srtMin, String srtStartSec) 
	{
		Date displayDate = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd-", Locale.getDefault());
		String srtDate = dateFormat.format(displayDate);

		// ALPHA_8 keeps only coverage, one byte per pixel; the text size is the box height less
		// 14, i.e. 36 for a height of 50.
		Bitmap bmpGlyph = Bitmap.createBitmap(subtitleWidth, subtitleHeight, Bitmap.Config.ALPHA_8);
		Paint paint = new Paint (Paint.ANTI_ALIAS_FLAG);
		paint.setColor(0xFFFF0000);
		paint.setStyle(Paint.Style.FILL); 
		paint.setTextSize(subtitleHeight-14);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.MONOSPACE);
		Canvas glyphCanvas = new Canvas(bmpGlyph);
		glyphCanvas.drawText(srtDate, 0 , 0, paint);
		debugBitmap(bmpGlyph);
		return bmpGlyph;
	}

	private void debugBitmap(Bitmap test) 
	{
		String recordDir = "/100ANDRO/Record"; 
        File sdCardDir = Environment.getExternalStorageDirectory();
        path = sdCardDir + "/" + "DCIM" + recordDir + "/";
		
        File file = new File(path);
        if (!file.exists()) 
        {
            System.out.println("dir not exists. create it.");
            file.mkdirs();
        }
               
       
        File jpgFile = new File(path, System.currentTimeMillis() + ".jpg");

		FileOutputStream fos;
		try {
			fos = new FileOutputStream(jpgFile, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();  
			test.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] array = baos.toByteArray();
			fos.write(array);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	private byte[] encodeRLEBitmap(Bitmap bmpGlyph) 
	{
		return null;
	}
	
	/**
	 * Start time in epoch milliseconds; the .srt cue dates are this plus the cue's second.
	 */
	public void setAviDisplayTime(long displayTime) {
		aviDisplayTime = displayTime;
	}
	
}
