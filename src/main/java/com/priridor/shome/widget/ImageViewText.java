/*
 * A compound view that inflates an image button above or beside a text label into this
 * LinearLayout. Callers set the label and the button background, and they use the getters to reach
 * both children directly, for example to attach a click listener.
 */
package com.priridor.shome.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priridor.smarthome.R;

public class ImageViewText extends LinearLayout{

	public ImageViewText(Context context) {
		this(context, null);
	}
	
	public ImageViewText(Context context,AttributeSet attrs) {
		super(context,attrs);
		LayoutInflater.from(context).inflate(R.layout.imageview_textview_btn, this,true);
		imageView_btn = (ImageButton) findViewById(R.id.image_btn);
		img_text = (TextView) findViewById(R.id.img_text);
	}

	private ImageButton imageView_btn;
	private TextView img_text;
	public void setImgText(String text){
		img_text.setText(text);
	}
	
	/**
	 * Takes a drawable resource id. The Drawable overload below does the same job for a drawable
	 * that has already been loaded.
	 */
	public void setImageBtnBackgroud(int rid) {
		imageView_btn.setBackgroundResource(rid);
	}
	
	@SuppressWarnings("deprecation")
	public void setImageBtnBackgroud(Drawable d) {
		imageView_btn.setBackgroundDrawable(d);
	}
	/**
	 * Returns the live child view, so changes made through it show directly in this compound view.
	 */
	public ImageButton getImageView_btn() {
		return imageView_btn;
	}
	public TextView getImg_text(){
		return img_text;
	}
}
