/*
 * Bare activity: onCreate calls only the superclass and never sets a content view.
 */
package com.priridor.shome.activity.smarthome;

import android.app.Activity;
import android.os.Bundle;

public class TVActivity extends Activity {
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
