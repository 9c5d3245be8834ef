/*
 * Keeps a single Ringer behind a lazily created singleton. startRinger rings only when not already
 * ringing and holds a wake lock that is released 10 seconds later. stopRinger stops the ringing.
 */
package com.priridor.shome.receiver;

import android.content.Context;
import android.os.Handler;

import com.priridor.shome.support.Ringer;
import com.priridor.shome.utils.AlarmWakeLock;

public class PhoneRingManager {
	
	private Ringer ringer;
	private static PhoneRingManager phoneRing;
	private Context mContext;
	/**
	 * Created with the looper of the thread that first builds the singleton; the delayed wake-lock
	 * release runs there.
	 */
	private Handler mHandler = new Handler();
	
	private PhoneRingManager() {
		
	}
	
	/**
	 * Only the first caller's context is stored and reused for the Ringer and the wake lock.
	 * Creation is not synchronized.
	 */
	public static PhoneRingManager getRingManager(Context context) {
		if(phoneRing == null) {
			phoneRing = new PhoneRingManager();
			phoneRing.mContext = context;
			phoneRing.ringer = new Ringer(context);
		}
		return phoneRing;
	}
	
	public synchronized void startRinger() {
		if(!ringer.isRinging()) {
			try {
				ringer.ring( );
				AlarmWakeLock.acquire(mContext);
				// Fires 10 × 1000 ms = 10 s after ringing starts, whether or not stopRinger was
				// called before then.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						AlarmWakeLock.release();
					}
				}, 10 * 1000);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void stopRinger() {
		if(ringer.isRinging()) {
			ringer.stopRing( );
		}
	}
	
	public boolean isPlaying(){
		return ringer.isRinging();
	}
}
