/*
 * Shows a fixed screen: onCreate only inflates the set-top box remote control board layout and
 * attaches no listeners or state.
 */
package com.priridor.shome.activity.smarthome;

import android.app.Activity;
import android.os.Bundle;

import com.priridor.smarthome.R;

/**
 * Description:功能描述： 机顶盒遥控器键盘
 */
public class StpConditionActivity extends Activity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.smarthome_set_top_boxes_remote_control_board);
  }
}
