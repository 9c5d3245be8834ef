/*
 * Shows the audio control board. Six ImageViewText controls (play, pause, stop, mute, list,
 * profiles) each get a background drawable and a label from string resources. No click handling is
 * attached in this class, so the screen only displays the controls.
 */
package com.priridor.shome.activity.smarthome;

import android.app.Activity;
import android.os.Bundle;

import com.priridor.shome.widget.ImageViewText;
import com.priridor.smarthome.R;

public class SoundActivity extends Activity {

	private ImageViewText sound_broadcast;//播放
	private ImageViewText sound_pause;//暂停
	private ImageViewText sound_stop;//停止
	private ImageViewText sound_mute;//静音
	private ImageViewText sound_for_list;//列表
	private ImageViewText sound_profiles;//配置列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 setContentView(R.layout.smart_home_sound_control_board);
		 initView();
	}

	/**
	 * Looks up each control in smart_home_sound_control_board, so setContentView must run first;
	 * otherwise findViewById returns null and the setters below fail.
	 */
	private void initView(){
		sound_broadcast=(ImageViewText)findViewById(R.id.sound_broadcast);
		sound_pause=(ImageViewText)findViewById(R.id.sound_pause);
		sound_stop=(ImageViewText)findViewById(R.id.sound_stop);
		sound_for_list=(ImageViewText)findViewById(R.id.sound_for_list);
		sound_profiles=(ImageViewText)findViewById(R.id.sound_profiles);
		sound_mute=(ImageViewText)findViewById(R.id.sound_mute);
		sound_broadcast.setImageBtnBackgroud(R.drawable.sound_broadcast_button_selector);
		sound_broadcast.setImgText(getResources().getString(R.string.smart_home_sound_broadcast));
		sound_pause.setImageBtnBackgroud(R.drawable.sound_pause_button_selector);
		sound_pause.setImgText(getResources().getString(R.string.smart_home_sound_pause));
		sound_stop.setImageBtnBackgroud(R.drawable.sound_stop_button_selector);
		sound_stop.setImgText(getResources().getString(R.string.smart_home_sound_stop));
		sound_mute.setImageBtnBackgroud(R.drawable.sound_mute_button_selector);
		sound_mute.setImgText(getResources().getString(R.string.smart_home_mute_btn_text));
		sound_for_list.setImageBtnBackgroud(R.drawable.sound_for_list_button_selector);
		sound_for_list.setImgText(getResources().getString(R.string.smart_home_sound_for_list));
		sound_profiles.setImageBtnBackgroud(R.drawable.sound_profiles_button_selector);
		sound_profiles.setImgText(getResources().getString(R.string.smart_home_sound_profiles));
	}
	
}
