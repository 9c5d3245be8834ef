/*
 * A compound view that inflates a layout holding a minus button, a text view and an add button
 * into this LinearLayout. Callers set the middle text and each button's background, and no click
 * handling is wired up here.
 */
package com.priridor.shome.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priridor.smarthome.R;

public class AdjustControll extends LinearLayout {
	
	private TextView intermediate_text;
	private Button add_btn;
	private Button minus_btn;


	public AdjustControll(Context context) {
		this(context, null);
	}
	
	/**
	 * Inflating with attachToRoot true adds the layout's children to this view, so the
	 * findViewById lookups below must run after the inflate to find them.
	 */
	public AdjustControll(Context context,AttributeSet attrs){
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.adjust_controll, this, true);
		minus_btn = (Button) findViewById(R.id.lower_btn);
		intermediate_text = (TextView) findViewById(R.id.text);
		add_btn = (Button) findViewById(R.id.add_btn);
	}
	
	public void setText(String text){
		intermediate_text.setText(text);
	}

	@SuppressWarnings("deprecation")
	public void setMinusBtnBackgroud(Drawable background){
		minus_btn.setBackgroundDrawable(background);
	}

	@SuppressWarnings("deprecation")
	public void setAddBtnBackgroud(Drawable background) {
		add_btn.setBackgroundDrawable(background);
	}
}
