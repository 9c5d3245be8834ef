/*
 * Lists entity names and puts a check mark on the one row whose index equals the inherited
 * selected position. getView reuses row views through a holder stored as the view's tag. It
 * redraws both the name and the mark on every bind, so after setPosition the mark moves only when
 * the rows are bound again.
 */
package com.priridor.shome.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.priridor.shome.entity.AbstractEntity;
import com.priridor.smarthome.R;

import java.util.ArrayList;

/**
 * 单一选择列表adapter
 * 
 */
public class SimpleSelectionAdapter extends AbstractSelectAdapter {

	private LayoutInflater mInflater;
	private ArrayList<AbstractEntity> datas;
	private Context context;

	public SimpleSelectionAdapter(Context context,
			ArrayList<AbstractEntity> datas) {
		this.context = context;
		this.datas = datas;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as an empty list, but getItem and getView still index into the list
		// directly.
		return datas == null ? 0 : datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectionItemView itemView = null;
		AbstractEntity itemObj = datas.get(position);

		// The first use of a row view inflates the layout and caches its two child views in a
		// holder stored as the tag, and recycled views read the holder back.
		if (convertView == null) {
			itemView = new SelectionItemView();
			convertView = mInflater.inflate(R.layout.simple_selection_list_item,
					null);
			itemView.mName = (TextView) convertView
					.findViewById(R.id.simple_selection_item_name);
			itemView.mSelected = (ImageView) convertView
					.findViewById(R.id.simple_selection_item_selected);
			convertView.setTag(itemView);
		} else {
			itemView = (SelectionItemView) convertView.getTag();
		}

		itemView.mName.setText(itemObj.getName());
		// Setting a null drawable clears any check mark that a recycled row still shows from the
		// index it held before.
		itemView.mSelected.setImageDrawable(this.position == position ? context
				.getResources().getDrawable(R.drawable.checkbox_sel) : null);
		return convertView;
	}

	class SelectionItemView {
		private TextView mName;
		private ImageView mSelected;
	}

}
