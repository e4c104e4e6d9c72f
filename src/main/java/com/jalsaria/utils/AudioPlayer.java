/*
 * Plays 8 kHz mono 16-bit PCM through a streaming AudioTrack on the music stream. Callers fill the
 * array returned by getDataInShort, then call writeDataInShort, which starts playback when it is
 * not already playing. pause drops queued audio, and close releases the track and leaves it null.
 */
package com.jalsaria.utils;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class AudioPlayer {
    public static final int AUDIO_ALAW = 0x00;	
    public static final int AUDIO_MULAW = 0x01;
    
	private short dataInShort[] = null;
	private AudioTrack track = null;
    
    public AudioPlayer() {
		track = new AudioTrack(
				AudioManager.STREAM_MUSIC,
				8000, 
				AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT, 
				4096, 
				AudioTrack.MODE_STREAM);
	}
    
    // Reuses the buffer when the requested length matches
    public short[] getDataInShort(int len) {
    	// A new array is made only when the length changes, so data written to an earlier array is
    	// lost after a resize.
    	if (dataInShort == null || dataInShort.length != len) {
    		dataInShort = new short[len];
    	}
    	return dataInShort;
    }
    
    /**
     * Writes the whole array last returned by getDataInShort, so getDataInShort must have been
     * called first. After close it does nothing.
     */
    public void writeDataInShort() {
    	if (track == null) return;
    	play();
    	track.write(dataInShort, 0, dataInShort.length);
    }
    
    public void pause() {
    	track.pause();
		track.flush();
    }
    
    public void play() {
    	if (track != null && track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
    		track.play();
    	}
    }
    
    public void close() {
    	track.pause();
    	track.flush();
    	track.stop();
    	track.release();
    	track = null;
    }
}
