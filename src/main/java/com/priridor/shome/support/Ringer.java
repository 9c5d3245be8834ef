package com.priridor.shome.support;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.priridor.smarthome.R;

import java.io.IOException;

/**
 * 门铃铃声: 以铃声音量循环播放, 直到stopRing
 */
public class Ringer {

	private Context mContext;
	private MediaPlayer mPlayer;

	public Ringer(Context context) {
		mContext = context.getApplicationContext();
	}

	public synchronized boolean isRinging() {
		return mPlayer != null;
	}

	/**
	 * 开始循环播放铃声; 铃声无法播放时抛出异常, 不进入响铃状态
	 */
	public synchronized void ring() throws IOException {
		if (mPlayer != null) {
			return;
		}
		Uri uri = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.oldphone_mono);
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(mContext, uri);
			player.setAudioStreamType(AudioManager.STREAM_RING);
			player.setLooping(true);
			player.prepare();
			player.start();
		} catch (IOException e) {
			player.release();
			throw e;
		} catch (RuntimeException e) {
			player.release();
			throw e;
		}
		mPlayer = player;
	}

	/** 停止铃声 */
	public synchronized void stopRing() {
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			mPlayer = null;
		}
	}
}
