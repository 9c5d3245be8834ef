/*
 * Lets the user pick a city from the city table and returns its id to the caller. initData loads
 * every row, ordered by py, into citys and into searchResults, the list the adapter shows. Typing
 * in the search box rebuilds searchResults through findCityWithPy, which finds the tapped city
 * again in the new list. A letter strip and a floating hint window added to the WindowManager jump
 * to and label the groups by first pinyin letter. Finish returns the chosen id with RESULT_OK and
 * also stores it under "cityId" in the per-home preferences that EnvMonitorActivity reads.
 */
package com.priridor.shome.activity.env;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.core.AppContext;
import com.priridor.shome.db.DBHelper;
import com.priridor.shome.entity.City;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.LetterListView;
import com.priridor.shome.widget.LetterListView.OnTouchLetterChangeLister;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CitySwitchActivity extends FrameTitleActivity implements OnClickListener {

	private View rootView;
	
	private TextView mSelectedCity;
	private LetterListView mLetterListView;
	private TextView mLetterHint;
	private ListView mCityListView;
	private EditText mCitySearch;
	
	private CityAdapter mCityAdapter;
	
	private String[] cityPinyin;
	/**
	 * Posts the delayed hiding of the letter hint back onto the main thread.
	 */
	private Handler mHandler;
	private WindowManager winManager;
	
	/**
	 * citys holds every loaded city and is not changed after initData. searchResults is cleared
	 * and refilled in place, so the adapter keeps holding the same list object.
	 */
	private ArrayList<City> citys;
	private ArrayList<City> searchResults;
	private AppContext appContext;
	
	/**
	 * Position in searchResults, not in citys. Stays -1 until a row is tapped, and becomes -1 when a
	 * search leaves the tapped city out; the finish button does nothing while it is out of range.
	 */
	private int selectedIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = mInflater.inflate(R.layout.env_monitor_select_city, null);
		setMyContentView(rootView);
		mHandler = new Handler();
		appContext = (AppContext) getApplication();
		// initView must run first, because initData sets the adapter and scroll listener on
		// mCityListView and the text of mSelectedCity, both of which initView looks up.
		initView();
		initData();
	}

	private void initView() {
		titleView.setLeftButtonString(R.string.back);
		titleView.setRightButtonString(R.string.finish);
		titleView.setTitleString(R.string.env_monitor_city_title);
		titleView.setLeftButtonOnClickListener(this);
		titleView.setRightButtonOnClickListener(this);
		
		// Inflated with no parent because it is shown in its own window, added at the end of this
		// method, rather than in the activity layout.
		mLetterHint = (TextView) mInflater.inflate(R.layout.letter_listview_popup_char_hint, null);
		
		mSelectedCity = (TextView) rootView.findViewById(R.id.env_select_city_selected);
		mCityListView = (ListView) rootView.findViewById(R.id.city_listview);
		mCityListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is an index into searchResults, the adapter's list, so selectedIndex
				// follows the filtered list. The redraw moves the check mark to this row.
				mCityAdapter.setSelectedItem(position);
				mCityAdapter.notifyDataSetChanged();
				selectedIndex = position;
			}
		});
		
		mLetterListView = (LetterListView) rootView.findViewById(R.id.listview_letter);
		mLetterListView.setOnTouchLetterChangeLister(new LetterListViewListener());
		mCitySearch = (EditText) rootView.findViewById(R.id.city_edittext);
		// Each edit filters the full citys list again. Only afterTextChanged does any work.
		mCitySearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				findCityWithPy(mCitySearch.getText().toString()); 
			}
		});
		
		// The hint window cannot be touched or focused, so touches and keys still reach the
		// activity beneath it. It is sized to its text and drawn translucent.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		
		winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		winManager.addView(mLetterHint, lp);
	}
	
	
	/**
	 * Reads the city table sorted by py and puts each row into both lists and its py into
	 * cityPinyin. It then builds the adapter over searchResults and shows the cityName extra as
	 * the current city.
	 */
	private void initData() {
		 citys = new ArrayList<City>();
		 searchResults = new ArrayList<City>();
		 
		 DBHelper dbHelper = new DBHelper(this);
		 List<City> list = dbHelper.query("city", null, null, "py asc", null, City.class);
		 dbHelper.close();
		 if (ValidatorUtils.notEmpty(list)) {
			 int size = list.size();
			 cityPinyin = new String[size];
			 for (int i = 0; i < size; i++) {
				City city = list.get(i);
				citys.add(city);
				searchResults.add(city);
				cityPinyin[i] = city.getPy();
			 }
		 }
		 // cityPinyin entries are later read by list position in the letter listener.
		 Arrays.sort(cityPinyin, String.CASE_INSENSITIVE_ORDER);
		 // The adapter gets searchResults itself, so the clear and refill done in findCityWithPy
		 // show up after notifyDataSetChanged.
		 mCityAdapter = new CityAdapter(searchResults, cityPinyin);
		 mCityListView.setAdapter(mCityAdapter);	
		 mCityListView.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops, the hint is hidden 1500 ms later. Any other state, such as
				// touch scrolling or a fling, shows it.
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
					mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mLetterHint.setVisibility(View.INVISIBLE);
						}
					}, 1500);
				} else {
					mLetterHint.setVisibility(View.VISIBLE);
				}
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Shows the first pinyin letter of the middle visible row of the (filtered) list. For
				// example, firstVisibleItem 10 and visibleItemCount 7 give 7>>1 = 3, so index 13 is used.
				if (visibleItemCount > 0)
					mLetterHint.setText(String.valueOf(searchResults.get((visibleItemCount>>1) + firstVisibleItem).getPy().charAt(0)));
			}
		});
		 
		 String cityName = getIntent().getStringExtra("cityName");
		 mSelectedCity.setText(cityName);
	}

	/**
	 * The hint was added straight to the WindowManager, not to the layout, so it has to be removed
	 * here explicitly.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		mLetterHint.setVisibility(View.INVISIBLE);
		winManager.removeView(mLetterHint);
	}
	
	// 字母悬浮
	private class LetterListViewListener implements OnTouchLetterChangeLister{

		@Override
		public void onTouchLetterLister(String key) {
			Integer index = mCityAdapter.getAlephFirstPosition(key.toLowerCase(Locale.ENGLISH));
			if (index != null) {
				mCityListView.setSelection(index);
				mLetterHint.setText(cityPinyin[index]);
				mLetterHint.setVisibility(View.VISIBLE);
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mLetterHint.setVisibility(View.INVISIBLE);
					}
				}, 1500);
            }
		}
	}

	@Override
	public void onClick(View v) {
		// Back cancels with no data. Finish returns only when selectedIndex points inside
		// searchResults.
		switch (v.getId()) {
		case R.id.left_button:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.right_button:
			// no city selected in the current list
			if (selectedIndex < 0 || selectedIndex >= searchResults.size()) {
				break;
			}
			Intent intent = new Intent();
			City city = searchResults.get(selectedIndex);
			int cityCode = city.getId();
			// The id goes back under "city" and is also saved as "cityId" in preferences named by
			// the home id. The next EnvMonitorActivity start therefore loads this city even
			// without the result.
			intent.putExtra("city", cityCode);
			setResult(RESULT_OK, intent);
			
			SharedPreferences preferences = getSharedPreferences(
					String.valueOf(appContext.getUserHome().getHomeId()), Activity.MODE_PRIVATE);
			Editor editor = preferences.edit();
			editor.putInt("cityId", cityCode);
			// commit writes synchronously, so the value is stored before finish.
			editor.commit();
			finish();
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Rebuilds searchResults in place. A city is kept if its pinyin or its name contains the key
	 * (case-sensitive), and the else-if adds each city at most once. An empty key restores every
	 * city in table order. The chosen city keeps its check mark where it is still listed.
	 */
	private void findCityWithPy(String key) {
		// The selected City is captured before the list is cleared so indexOf can find it again
		// afterwards. For example, selectedIndex 5 with a key that keeps that city as the third
		// match becomes 2.
		City selected = selectedIndex < 0 ? null : searchResults.get(selectedIndex);
		searchResults.clear();
		if (ValidatorUtils.notEmpty(key)) {
			 for (City city : citys) {
				 String name = city.getName();
				 String py = city.getPy();
				 if (py.contains(key)) {
					 searchResults.add(city);
				 } else if (name.contains(key)) {
					 searchResults.add(city);
				 }
			 }
		} else {
			 for (int i = 0; i < citys.size(); i++) {
				 City city = citys.get(i);
				 searchResults.add(city);
			 }
		}
		selectedIndex = searchResults.indexOf(selected);
		mCityAdapter.setSelectedItem(selectedIndex);
		mCityAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Shows the list it was given, marks one position with a check image, and puts a letter header
	 * above the first row of each letter. alephFirstPosition is filled once, in the constructor,
	 * from the list as it is at that moment. For example, if rows 0 to 3 start with "a" and row 4
	 * with "b", "a" maps to 0 and "b" maps to 4.
	 */
	private class CityAdapter extends BaseAdapter {
		
		private ArrayList<City> datas;
		private HashMap<String, Integer> alephFirstPosition;
		/**
		 * -1 matches no position, so no check mark is drawn until setSelectedItem is called.
		 */
		private int selectedItem = -1;

		public CityAdapter(ArrayList<City> datas,String[] pinYin) {
			this.datas = datas;
			alephFirstPosition = new HashMap<String, Integer>();
			for (int i = 0; i < datas.size(); ++i) {
				City city = datas.get(i);
				String aleph = getCityAleph(city.getPy());
				Integer index = alephFirstPosition.get(aleph);
				if (index == null) {
					alephFirstPosition.put(aleph, i);
				}
			}
		}

		@Override
		public int getCount() {
			return datas == null ? 0 : datas.size();
		}

		@Override
		public City getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public void setSelectedItem(int selectedItem) {
			this.selectedItem = selectedItem;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityItemView itemView;
			// Rows are recycled. A new row inflates the layout and keeps its child views in a
			// CityItemView tag, and a reused row reads them back. Every view is therefore set on
			// each call so no state from an earlier row remains.
			if (convertView == null) {
				itemView = new CityItemView();
				convertView = mInflater.inflate(R.layout.city_list_item, null);
				itemView.mAleph = (TextView) convertView.findViewById(R.id.city_item_group_aleph);
				itemView.mName = (TextView) convertView.findViewById(R.id.city_item_name);
				itemView.mSelected = (ImageView) convertView.findViewById(R.id.city_item_selected);
				convertView.setTag(itemView);
			} else {
				itemView = (CityItemView) convertView.getTag();
			}
			City city = getItem(position);
			itemView.mName.setText(city.getName());
			itemView.mSelected.setVisibility(position == selectedItem ? View.VISIBLE : View.GONE);
			String aleph = getCityAleph(city.getPy());
			// The header shows only on the row whose position equals the stored first position for
			// its letter, and the letter is upper-cased for display.
			if (getAlephFirstPosition(aleph).equals(position)) {
				itemView.mAleph.setText(aleph.toUpperCase(Locale.ENGLISH));
				itemView.mAleph.setVisibility(View.VISIBLE);
			} else {
				itemView.mAleph.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Returns the first character of the trimmed pinyin as a one-character String, so "
		 * beijing" gives "b".
		 */
		private String getCityAleph(String pinyin) {
			return new StringBuilder(String.valueOf(pinyin.trim().substring(0, 1).charAt(0))).toString();
		}
		
		public Integer getAlephFirstPosition(String aleph) {
			return alephFirstPosition.get(aleph);
		}

		class CityItemView {
			TextView mAleph;
			TextView mName;
			ImageView mSelected;
		}
	}

}
