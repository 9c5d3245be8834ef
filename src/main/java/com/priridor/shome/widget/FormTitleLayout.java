/*
 * A title row that inflates a label and a switch image into this LinearLayout and exposes setters
 * for their text, style, image and click listener. Visibility changes sent to this view are
 * redirected to the switch image alone, so the row itself stays shown.
 */
package com.priridor.shome.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priridor.smarthome.R;

public class FormTitleLayout extends LinearLayout {

	public FormTitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.form_title_layout, this, true);

		text_lable = (TextView) findViewById(R.id.lable);
		image_switch = (ImageView) findViewById(R.id.switch_img);
	}

	public FormTitleLayout(Context context) {
		this(context, null);
	}

	private TextView text_lable;
	private ImageView image_switch;
	
	/**
	 * Despite the name, this sets the image of the switch_img view.
	 */
	public void setArrowImageSrcByResId(int resid) {
		image_switch.setImageResource(resid);
	}

	public void setArrowImageSrcByDrawable(Drawable drawable) {
		image_switch.setImageDrawable(drawable);
	}

	public void setTextLable(String text) {
		text_lable.setText(text);
	}

	public void setTextLable(int resid) {
		text_lable.setText(resid);
	}

	public void setTextLableColor(int color) {
		text_lable.setTextColor(color);
	}

	public void setTextLableSize(float size) {
		text_lable.setTextSize(size);
	}

	/**
	 * Only the switch image receives clicks, not the label or the row.
	 */
	public void setImageArrowOnclickListener(View.OnClickListener onClickListener) {
		image_switch.setOnClickListener(onClickListener);
	}
	/**
	 * Applies only to the switch image and never calls super, so setVisibility(GONE) on this row
	 * hides just the image while the label stays shown.
	 */
	@Override
	public void setVisibility(int visibility) {
		image_switch.setVisibility(visibility);
	}
}
