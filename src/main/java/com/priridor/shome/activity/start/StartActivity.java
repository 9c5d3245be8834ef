/*
 * Shows a splash screen: a full-screen layout with the start drawable fades in, and after a pause
 * it opens LoginActivity and closes itself.
 */
package com.priridor.shome.activity.start;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.priridor.shome.core.ActivitySupport;
import com.priridor.smarthome.R;

public class StartActivity extends ActivitySupport {
	
	private View rootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		rootView.setLayoutParams(lp);
		rootView.setBackgroundResource(R.drawable.start);
		setContentView(rootView);
		
		// The fade runs from 10% to full opacity over 1000 ms, and the end listener waits a
		// further 1000 ms, so login opens about 2 s after start.
		AlphaAnimation aa = new AlphaAnimation(0.1f, 1.0f);
		aa.setDuration(1000);
		aa.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				Handler delayed = new Handler();
				delayed.postDelayed(new Runnable() {
					@Override
					public void run() {
						startActivity(new Intent(mContext, LoginActivity.class));
						// Finishing removes the splash, so back from the login screen does not
						// return here.
						StartActivity.this.finish();
					}
				}, 1000);
			}
		});
		rootView.startAnimation(aa);
	}
}
