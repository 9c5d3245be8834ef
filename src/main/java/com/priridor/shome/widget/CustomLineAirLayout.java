/*
 * A row view that inflates a head image, a label, a value text and an arrow image into this
 * LinearLayout. Callers then fill it through setters that pass straight to those child views. The
 * value text is the only child that can also be read back, through getTextText. Clicks are handled
 * only on the arrow, which can carry an int tag so that one shared listener can tell rows apart.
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

public class CustomLineAirLayout extends LinearLayout {

	public CustomLineAirLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The lookups below depend on this inflate having attached the children to this view.
		LayoutInflater.from(context).inflate(R.layout.custom_lineairlayout_layout, this, true);
		head_image = (ImageView) findViewById(R.id.head_image);
		text_lable = (TextView) findViewById(R.id.text_lable);
		text = (TextView) findViewById(R.id.text);
		image_arrow = (ImageView) findViewById(R.id.image_arrow);
	}

	public CustomLineAirLayout(Context context) {
		this(context, null);
	}

	private ImageView head_image;
	private TextView text_lable;
	private TextView text;
	private ImageView image_arrow;

	public void setTextText(String str) {
		text.setText(str);
	}

	public String getTextText() {
		return text.getText().toString();
	}

	public void setHeadImageSrcByResId(int resid) {
		head_image.setImageResource(resid);
	}

	/**
	 * Sets the arrow's background rather than its image source, so it draws beneath any drawable
	 * given to setArrowImageSrcByDrawable.
	 */
	public void setArrowImageSrcByResId(int resid) {
		image_arrow.setBackgroundResource(resid);
	}

	public void setHeadImageSrcByDrawable(Drawable drawable) {
		head_image.setImageDrawable(drawable);
	}

	public void setArrowImageSrcByDrawable(Drawable drawable) {
		image_arrow.setImageDrawable(drawable);
	}

	public void setTextLable(String text) {
		text_lable.setText(text);
	}

	/**
	 * Takes a string resource id, which the TextView resolves to text, unlike the String overload
	 * above.
	 */
	public void setTextLable(int resid) {
		text_lable.setText(resid);
	}

	public void setTextLableColor(int color) {
		text_lable.setTextColor(color);
	}

	public void setTextLableSize(float size) {
		text_lable.setTextSize(size);
	}

	public void setImageArrowOnclickListener(View.OnClickListener onClickListener) {
		image_arrow.setOnClickListener(onClickListener);
	}
	
	/**
	 * The int is boxed to an Integer, so a listener set through setImageArrowOnclickListener can
	 * read it back with getTag on the clicked view.
	 */
	public void setImageArrowTag(int tag){
		image_arrow.setTag(tag);
	}
}
