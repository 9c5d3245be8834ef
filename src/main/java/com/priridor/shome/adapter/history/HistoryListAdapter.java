/*
 * Shows history records with an icon, a description, and the record time split into date text and
 * clock text. Photos load off the UI thread: downloadImage fetches the bytes for a record's photo
 * path on a new thread and posts them to mLoadImageHandler. The handler stores the bytes on the
 * History item and calls notifyDataSetChanged, so getView binds again and decodes them. Tapping an
 * icon opens a dialog with that record's photo, or with the app logo when nothing decodes. Each
 * icon's tag holds the row index it last showed, and both the click handler and the reuse check
 * read it.
 */
package com.priridor.shome.adapter.history;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.priridor.shome.api.ApiHttpClient;
import com.priridor.shome.entity.History;
import com.priridor.shome.utils.DateUtil;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.ImageViewDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;

/**
 * 历史记录Adapter
 * 
 */
@SuppressLint("HandlerLeak")
public class HistoryListAdapter extends BaseAdapter {

	private ArrayList<History> datas;
	private Context mContext;
	private ImageViewDialog mImageViewDialog;

	/**
	 * The message code the download thread sets and the handler checks before it accepts a result.
	 */
	private static final byte DOWNLOAD_IMAGE_SUCCESS = 1;

	public HistoryListAdapter(Context context,
			ArrayList<History> datas) {
		this.mContext = context;
		this.datas = datas;
		this.mImageViewDialog = new ImageViewDialog(this.mContext);
	}

	@Override
	public int getCount() {
		return ValidatorUtils.isEmpty(datas) ? 0 : datas.size();
	}

	@Override
	public History getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		HistoryItemView itemView = null;

		if (convertView == null) {

			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.history_list_item, parent, false);

			itemView = new HistoryItemView();

			itemView.mIcon = (ImageView) convertView
					.findViewById(R.id.history_icon);
			itemView.mIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 行会被复用: 取图标当前所属的记录
					byte[] content = getItem((Integer) v.getTag()).getPhotoContent();
					// The bytes are decoded again on each tap, and a null result (no bytes, or
					// bytes that don't decode) falls back to the logo resource.
					Bitmap iconBm = createBitmap(content);
					mImageViewDialog.setImageBitmap(iconBm == null ? BitmapFactory
							.decodeResource(mContext.getResources(),
									R.drawable.smarthome_app_logo) : iconBm);
					mImageViewDialog.show();
				}
			});
			itemView.mDesc = (TextView) convertView
					.findViewById(R.id.history_item_desc);
			itemView.mYYYYMMdd = (TextView) convertView
					.findViewById(R.id.history_item_time_yyyyMMdd);
			itemView.mHHmm = (TextView) convertView
					.findViewById(R.id.history_item_time_HHmm);
			// 加载图片
			downloadImage(position);
			convertView.setTag(itemView);
		} else {
			itemView = (HistoryItemView) convertView.getTag();
			// 复用的行换成另一条记录时, 加载这条记录的图片
			if ((Integer) itemView.mIcon.getTag() != position && getItem(position).getPhotoContent() == null)
				downloadImage(position);
		}
		// This must come after the reuse check above, which compares the row's previous tag with
		// the new position.
		itemView.mIcon.setTag(position);
		// Decodes the cached bytes on every bind. Until they have arrived, and for a record without
		// a photo, the icon shows the app logo.
		Bitmap iconBm = createBitmap(getItem(position).getPhotoContent());
		if (iconBm != null) {
			itemView.mIcon.setImageBitmap(iconBm);
		} else {
			itemView.mIcon.setImageResource(R.drawable.smarthome_app_logo);
		}
		itemView.mDesc.setText(datas.get(position).getContent());
		itemView.mYYYYMMdd.setText(DateUtil.transformDate("yyyy-MM-dd", datas
				.get(position).getTime()));
		// The same timestamp is formatted twice: the date goes into one view, and the hour and
		// minute with the AM/PM marker go into the other.
		itemView.mHHmm.setText(DateUtil.transformDate("HH:mm a", datas.get(
				position).getTime()));
		return convertView;
	}

	/**
	 * 下载图片
	 * 
	 * @param position
	 */
	private void downloadImage(final int position) {
		// The runnable reads the item by position on the background thread. It posts a message
		// only when bytes come back, and any exception is only printed.
		Runnable downloadRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					String photoPath = getItem(position).getPhotoPath();
					// photoPath为邮箱时不加载图片
					if (!ValidatorUtils.isEmail(photoPath)) {
						byte[] imageBuff = ApiHttpClient
								.loadHistoryImage(photoPath);
						if (imageBuff != null) {
							Message msg = mLoadImageHandler.obtainMessage();
							msg.what = DOWNLOAD_IMAGE_SUCCESS;
							// arg1 carries the position so that the handler knows which History
							// gets the bytes.
							msg.arg1 = position;
							msg.obj = imageBuff;
							msg.sendToTarget();
						}
					}
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			}
		};
		new Thread(downloadRunnable).start();
	}

	/**
	 * Bound to the Looper of the thread that constructs the adapter, so results are applied there
	 * and not on the download thread.
	 */
	private Handler mLoadImageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOAD_IMAGE_SUCCESS) {
				int position = msg.arg1;
				byte[] content = (byte[]) (msg.obj);
				getItem(position).setPhotoContent(content);
				// Triggers a rebind so getView decodes the bytes that were just stored.
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Returns null for null or empty bytes, for data that BitmapFactory cannot decode, and when
	 * decoding throws. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, which halves
	 * the memory an icon needs.
	 */
	private Bitmap createBitmap(byte[] content) {
		Bitmap bitmap = null;
		if (!ValidatorUtils.isEmpty(content)) {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = false;
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeByteArray(content, 0,
						content.length, options);
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}
		return bitmap;
	}

	class HistoryItemView {
		ImageView mIcon;
		TextView mDesc;
		TextView mYYYYMMdd;
		TextView mHHmm;
	}
}
