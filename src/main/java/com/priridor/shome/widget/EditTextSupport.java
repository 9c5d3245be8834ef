/*
 * An EditText that checks its own text against a list of rule tokens and reports the first rule
 * that fails as the field's error. The list comes from a ';'-separated XML attribute or from
 * setValidateTypes, and validate must not run before one of them has supplied it. Most tokens are
 * plain names compared whole, while the length, max and min tokens carry a bracketed parameter. An
 * inner Toast subclass builds a top-anchored message view sized to the screen.
 */
package com.priridor.shome.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.smarthome.R;

/**
 * Support for editText of validate.
 */
@SuppressLint({ "Recycle", "NewApi" })
public class EditTextSupport extends EditText {

	// Plain rule tokens that validate compares with equals, so they must match exactly.
	public final static String IPV4         = "ipv4";
	public final static String EMAIL        = "email";
	public final static String REQUIRED     = "required";
	// Parameterised tokens that validate finds by substring, such as "length[2,10]", "max[100]"
	// and "min[0.5]".
	public final static String LENGTH       = "length";
	public final static String MOBILE       = "mobile";
	public final static String NOT_SPEC_CHARS = "notSpecChars";
	public final static String NOT_CHINESE	= "notChinese";
	public final static String DOMAIN	    = "domain";

	public final static String MAX 	 		= "max";
	public final static String MIN 	 		= "min";
	
	private static final String VALIDATE_TYPE_DELIMITER = ";";
	private static final String ARRAY_START = "[";
	private static final String ARRAY_END = "]";

	private Context mContext;
	private String[] mValidateTypes;

	public EditTextSupport(Context context){
		super(context);
		this.mContext = context;
	}

	public EditTextSupport(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.mContext = context;

		// For example, the attribute "required;length[2,10]" splits into two tokens. The finally
		// block recycles the TypedArray even if the split throws.
		final TypedArray types = context.getTheme().obtainStyledAttributes(attrs, R.styleable.EditTextSupport, 0, 0);  
		try {
			mValidateTypes = types.getString(0).split(VALIDATE_TYPE_DELIMITER);
		} finally {
			types.recycle(); 
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	public void setValidateTypes(String[] validateTypes) {
		mValidateTypes = validateTypes;
	}

	private void init() {
		int[] offset = new int[2];
		getLocationOnScreen(offset);
	}

	// Runs the tokens in list order and stops at the first failure, putting that message on the
	// field with setError and returning false. It returns true only when every token passes, and
	// it throws when no tokens have been set.
	public boolean validate() {
		if(ValidatorUtils.isEmpty(mValidateTypes) || mValidateTypes.length == 0){
			throw new IllegalArgumentException("validateTypes must cannot be null, use validate before invoke setValidateTypes().");
		}

		// EditText shows the setError popup only while the view has focus, so focus is taken
		// before any check runs.
		super.requestFocus();
		String text = getText().toString();

		for (String type : mValidateTypes) {
			if (type.equals(REQUIRED)) {
				if (ValidatorUtils.isEmpty(text)) {
					super.setError(mContext.getString(R.string.validator_not_empty));
					return false;
				}
			} else if (type.equals(EMAIL)) {
				if (ValidatorUtils.isEmail(text) == false) {
					super.setError(mContext.getString(R.string.validator_not_available_email));
					return false;
				}
			} else if (type.equals(IPV4)) {
				if (ValidatorUtils.isIp(text) == false) {
					super.setError(mContext.getString(R.string.validator_not_available_ip));
					return false;
				}
			} else if (type.indexOf(LENGTH) != -1) {
				int minSize = Integer.parseInt(type.substring(type.indexOf(ARRAY_START) + 1, type.indexOf(",")));
				int maxSize = Integer.parseInt(type.substring(type.indexOf(",") + 1, type.indexOf(ARRAY_END)));

				if (text.trim().length() < minSize || text.trim().length() > maxSize) {
					super.setError(mContext.getString(R.string.validator_length_error, minSize, maxSize));
					return false;
				}
			} else if (type.equals(MOBILE)) {
				if (ValidatorUtils.isMobile(text) == false) {
					super.setError(mContext.getString(R.string.validator_not_available_mobilephone));
					return false;
				}
			} else if (type.equals(NOT_SPEC_CHARS)) {
				if (ValidatorUtils.isIncludeSpecChars(text)) {
					super.setError(mContext.getString(R.string.validator_exclude_special_chars));
					return false;
				}
				
			} else if (type.equals(NOT_CHINESE)) {
				if (ValidatorUtils.isIncludeChinese(text)) {
					super.setError(mContext.getString(R.string.validator_exclude_chinese));
					return false;
				}
			} else if (type.equals(DOMAIN)) {
				if (ValidatorUtils.isDomain(text) == false) {
					super.setError(mContext.getString(R.string.validator_not_available_domain));
					return false;
				}
			}else if(type.indexOf(MAX)!=-1){
				try {
					int startOffset = type.indexOf(ARRAY_START)+1;
					int endOffset =type.lastIndexOf(ARRAY_END);
					Float srcValue = Float.parseFloat(text);
					Float value = Float.parseFloat(type.substring(startOffset, endOffset));
					if (srcValue > value) {
						super.setError(mContext.getString(R.string.validator_max_error,String.valueOf(value)));
						return false;
					}
				} catch (NumberFormatException e) {
					System.err.println("输入有误,请检查格式 : "+e.getMessage());
					super.setError("输入有误,请检查格式");
					return false;
				}
			}else if(type.indexOf(MIN)!=-1){
				try {
					int startOffset = type.indexOf(ARRAY_START)+1;
					int endOffset =type.lastIndexOf(ARRAY_END);
					Float srcValue = Float.parseFloat(text);
					Float value = Float.parseFloat(type.substring(startOffset, endOffset));
					if (srcValue < value) {
						super.setError(mContext.getString(R.string.validator_min_error,String.valueOf(value)));
						return false;
					}
				} catch (NumberFormatException e) {
					System.err.println("输入有误,请检查格式 : "+e.getMessage());
					super.setError("输入有误,请检查格式");
					return false;
				}
			}
		}

		return true;
	}

	// Builds a toast with a custom view that is stretched to the screen width. The message's left
	// margin is set to xOffset, and the toast is placed at the top using the given x and y
	// offsets.
	class EditTextValidateToast extends Toast {
		private Context context;

		public EditTextValidateToast(Context context) {
			super(context);
			this.context = context;
		}

		public void buildToast(String msg, int xOffset, int yOffset) {
			LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			View v = inflate.inflate(R.layout.edittext_validator_toast, null);
			v.setMinimumWidth(dm.widthPixels);

			TextView tv = (TextView) v.findViewById(R.id.valid_error_toast_message);
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tv.getLayoutParams();
			tv.setText(msg);

			params.leftMargin = xOffset;

			super.setView(v);
			super.setDuration(600);
			super.setGravity(Gravity.TOP, xOffset, yOffset);
		}
	}
}
