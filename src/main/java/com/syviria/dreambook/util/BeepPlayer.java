/*
 * Plays a short beep from the raw resources at 20% volume on the music stream, reusing one
 * prepared MediaPlayer tied to an activity. The constructor prepares the player and play starts
 * it. onCompletion rewinds it for the next call. onError either rebuilds it or finishes the
 * activity.
 */
package com.syviria.dreambook.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.syviria.dreambook.R;

import java.io.IOException;

public class BeepPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private final Activity activity;

	private MediaPlayer player;
	private static final String logTag = "g";

	public BeepPlayer(Activity activity) {
		this.activity = activity;
		this.player = null;
		preparePlayer();
	}

	/**
	 * Returns a prepared player, or null if the raw resource cannot be set as its source or
	 * prepared; play then does nothing.
	 */
	private MediaPlayer createPlayer(Context context) {
		MediaPlayer mp = new MediaPlayer();
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);

		AssetFileDescriptor file = context.getResources().openRawResourceFd(R.raw.beep);
		try {
			mp.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			file.close();

			mp.setVolume(0.2f, 0.2f);
			mp.prepare();
			return mp;

		} catch (IOException e) {
			Log.w(logTag, e);
			return null;
		}
	}

	public synchronized void preparePlayer() {
		if (this.player == null) {
			// The activity's hardware volume keys then adjust the music stream the beep plays on.
			this.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			this.player = createPlayer(this.activity);
		}
	}

	public synchronized void play() {
		if (this.player != null) {
			this.player.start();
			return;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Rewinds so the next play starts from the beginning instead of at the end.
		mp.seekTo(0);
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		// A dead media server ends the activity. Any other error releases the broken player and
		// builds a new one, so later play calls still work. Returning true marks the error as
		// handled.
		if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
			this.activity.finish();

		} else {
			mp.release();
			this.player = null;
			preparePlayer();
		}
		// error handled.
		return true;
	}
}
