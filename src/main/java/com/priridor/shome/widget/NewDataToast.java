package com.priridor.shome.widget;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priridor.smarthome.R;

/**
 * 新数据提示：显示在标题栏下方的提示条，可同时播放提示音（raw/newdatatoast）。
 */
public class NewDataToast extends Toast {

	private Context mContext;
	private boolean mIsSound;

	private NewDataToast(Context context, boolean isSound) {
		super(context);
		this.mContext = context;
		this.mIsSound = isSound;
	}

	@Override
	public void show() {
		super.show();
		if (mIsSound) {
			// create returns null when the sound cannot be prepared; the toast still shows.
			MediaPlayer player = MediaPlayer.create(mContext, R.raw.newdatatoast);
			if (player != null) {
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				player.start();
			}
		}
	}

	/**
	 * @param isSound true plays the new-data sound when the toast is shown
	 */
	public static NewDataToast makeText(Context context, CharSequence text, boolean isSound) {
		NewDataToast result = new NewDataToast(context, isSound);
		View v = LayoutInflater.from(context).inflate(R.layout.new_data_toast, null);
		((TextView) v.findViewById(R.id.new_data_toast_message)).setText(text);
		result.setView(v);
		result.setDuration(Toast.LENGTH_SHORT);
		// Just below the app's 48dp title bar.
		int titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
				context.getResources().getDisplayMetrics());
		result.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, titleHeight);
		return result;
	}
}
