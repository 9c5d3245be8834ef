/*
 * Shows a bundled HTML terms page in a zoomable WebView under the shared title bar, whose left
 * button closes the screen. onCreate inflates and installs the layout, then initView sets up the
 * title bar and finds the WebView. The asset URL is loaded only after that, because content stays
 * null until initView has run.
 */
package com.priridor.shome.activity.start;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.smarthome.R;

/**
 * 服务条款
 * 
 */
public class TermsOfUseActivity extends FrameTitleActivity {

	private View rootView;
	private WebView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = this.mInflater.inflate(R.layout.terms_of_use_layout, null);
		setMyContentView(rootView);

		initView();
		content.loadUrl("file:///android_asset/termsofuse.html");
	}

	@SuppressLint("NewApi")
	private void initView() {
		titleView.setLeftButtonString(R.string.close);
		titleView.rightButton.setVisibility(View.GONE);
		titleView.setTitleString(R.string.register_terms_of_use_title);

		content = (WebView) rootView.findViewById(R.id.terms_of_use_content);
		WebSettings set = content.getSettings();
		set.setSupportZoom(true);
		set.setBuiltInZoomControls(true);


		titleView.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
