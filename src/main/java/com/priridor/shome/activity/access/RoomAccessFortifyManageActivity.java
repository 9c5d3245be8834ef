/*
 * Lets the user list, add, edit and delete the arming time windows of one door, given by the
 * "doorId" extra, and save them to the server in one go. Rows are loaded from the server into the
 * shared datas list that the adapter shows. Adding and editing open FortifyTimeActivity for a
 * result and change that list locally, while edited rows that already have a server id are also
 * gathered in updatedItems. The finish button first sends every row with id 0 in one add call and,
 * on success, the gathered edits in one update call. Each network callback posts a Message to
 * mHandler, which dismisses the loading dialog and applies the outcome on the main thread.
 */
package com.priridor.shome.activity.access;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.priridor.shome.activity.FrameTitleActivity;
import com.priridor.shome.api.modules.DoorAction;
import com.priridor.shome.entity.FortifyTime;
import com.priridor.shome.socket.AcceptorCallback;
import com.priridor.shome.socket.model.SimpleData;
import com.priridor.shome.utils.UIHelper;
import com.priridor.shome.utils.ValidatorUtils;
import com.priridor.shome.widget.dialog.LoadingDialog;
import com.priridor.smarthome.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

/**
 * 房间进入时布防时间管理Activity。
 */
@SuppressLint("HandlerLeak")
public class RoomAccessFortifyManageActivity extends FrameTitleActivity implements View.OnClickListener {

    /**
     * Request code for the add screen. Edits use the tapped row's position as their request code
     * instead, so onActivityResult checks this value before comparing against selectedPosition.
     */
    private static final int FORTIFY_TIME_ADD_REQ_CODE = 31;

    /**
     * Message codes for mHandler's what field. TIMEOUT and ERROR only dismiss the dialog and
     * toast, so the screen stays open.
     */
    private static final byte TIMEOUT = 0x76;

    private static final byte ERROR = 0x77;

    /**
     * Each success code carries its own payload in obj: the parsed list for a load, or the
     * server's message text for a delete or a save.
     */
    private static final byte LOAD_FORTIFY_TIME_SUCCESS = 0x01;

    private static final byte DELETE_FORTIFY_TIME_SUCCESS = 0x02;

    private static final byte SAVE_OR_UPDATE_FORTIFY_TIME_SUCCESS = 0x03;

    private ImageButton mAddItem;
    private ListView mListView;
    private LoadingDialog mLoading;

    /**
     * Root of the inflated layout; the list and add button are looked up from it, not from the
     * activity.
     */
    private View rootView;
    /**
     * Primary key of the door whose times are managed. 0, the default when the extra is absent,
     * closes the screen in onCreate.
     */
    private int doorId;

    /**
     * Backing list, shared by reference with the adapter, so changes here show after
     * notifyDataSetChanged. Rows with id 0 exist only locally until add() sends them.
     */
    private ArrayList<FortifyTime> datas;
    private FortifyTimeListAdapter mAdapter;

    /**
     * Row whose edit screen is open. It is also that request's code, so onActivityResult writes
     * the result back into datas at this index.
     */
    private int selectedPosition;
    /**
     * Edited rows that already have a server id. Being a set, it holds a row edited twice only
     * once, so the update sends it once.
     */
    private Set<FortifyTime> updatedItems;


    /*
     * (non-Javadoc)
     *
     * @see
     * com.priridor.shome.activity.FrameTitleActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = mInflater.inflate(R.layout.room_access_fortify_manage_layout, null);
        setMyContentView(rootView);

        doorId = getIntent().getIntExtra("doorId", 0);
        if (doorId == 0) {
            // 门禁系统主键不存在则结束当前Activity。
            finish();
        } else {
            // The dialog must exist before initData, since loadFortifyTimes shows it straight
            // away.
            mLoading = new LoadingDialog(mContext);
            initView();
            initData();
        }
    }

    /**
     * 初始化视图控件。
     */
    private void initView() {
        // 初始化TitleView
        titleView.setTitleString(R.string.room_access_fortify_time_manage_title);

        // Both title buttons share this activity as listener; onClick tells them apart by the ids
        // left_button and right_button.
        titleView.setLeftButtonString(R.string.back);
        titleView.setLeftButtonOnClickListener(this);

        titleView.setRightButtonString(R.string.finish);
        titleView.setRightButtonOnClickListener(this);

        mAddItem = (ImageButton) rootView.findViewById(R.id.room_access_fortify_manage_add);
        mListView = (ListView) rootView.findViewById(R.id.room_access_fortify_manage_listview);

        // 设置添加项监听器
        mAddItem.setOnClickListener(this);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                FortifyTime item = (FortifyTime) parent.getItemAtPosition(position);
                // The stored week string is turned back into the int array the edit screen
                // expects, e.g. "1,3,5" becomes {1,3,5}.
                int[] week = weekStringToArray(item.getWeek());
                String startTime = item.getStartTime();
                String endTime = item.getEndTime();

                selectedPosition = position;

                Intent intent = new Intent(mContext, FortifyTimeActivity.class);
                intent.putExtra("week", week);
                intent.putExtra("startTime", startTime);
                intent.putExtra("endTime", endTime);

                // The position doubles as request code, e.g. tapping the third row starts a
                // request with code 2, which onActivityResult matches against selectedPosition.
                startActivityForResult(intent, position);
            }
        });
    }

    /**
     * 初始化数据。
     */
    private void initData() {
        datas = new ArrayList<FortifyTime>();
        // The adapter gets this same list instance, so the activity and the adapter always see the
        // same rows.
        mAdapter = new FortifyTimeListAdapter(datas);
        mListView.setAdapter(mAdapter);

        updatedItems = new HashSet<FortifyTime>();

        // 加载
        loadFortifyTimes();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_button:
                // 返回到上一级
                finish();
                break;
            case R.id.right_button:
                // Shown here and dismissed either by mHandler or by update() when nothing is left
                // to send.
                mLoading.show();

                // 完成,调用添加完成API
                add();
                break;
            case R.id.room_access_fortify_manage_add:

                Intent intent = new Intent(this, FortifyTimeActivity.class);
                startActivityForResult(intent, FORTIFY_TIME_ADD_REQ_CODE);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FORTIFY_TIME_ADD_REQ_CODE) {
            if (resultCode == RESULT_OK) {

                int[] week = data.getIntArrayExtra("week");
                StringBuilder weekValue = new StringBuilder();
                int len = week.length;
                for (int i = 0; i < len; i++) {
                    // Joins the picked days with commas and no trailing comma, e.g. {1,3,5}
                    // becomes "1,3,5" and {7} becomes "7".
                    weekValue.append(week[i]).append(i + 1 == len ? "" : ",");
                }
                String startTime = data.getStringExtra("startTime");
                String endTime = data.getStringExtra("endTime");

                // A result with no day or a blank time is dropped without a message.
                if (week.length == 0 || ValidatorUtils.isEmpty(startTime)
                        || ValidatorUtils.isEmpty(endTime)) {
                } else {
                    // 添加一条数据，刷新用户界面
                    datas.add(new FortifyTime(0, startTime, endTime, weekValue.toString()));

                    mAdapter.notifyDataSetChanged();
                }
            }
        } else if (requestCode == selectedPosition) {
            // This branch handles edit results, whose request code is the row position.
            if (resultCode == RESULT_OK) {
                int[] week = data.getIntArrayExtra("week");
                StringBuilder weekValue = new StringBuilder();
                int len = week.length;
                for (int i = 0; i < len; i++) {
                    weekValue.append(week[i]).append(i + 1 == len ? "" : ",");
                }
                String startTime = data.getStringExtra("startTime");
                String endTime = data.getStringExtra("endTime");

                if (week.length == 0 || ValidatorUtils.isEmpty(startTime)
                        || ValidatorUtils.isEmpty(endTime)) {
                } else {
                    // The row object is changed in place, so the adapter shows the new values
                    // without the item being replaced.
                    FortifyTime item = datas.get(requestCode);
                    item.setWeek(weekValue.toString());
                    item.setStartTime(startTime);
                    item.setEndTime(endTime);
                    // Edited items pile up here until the finish button sends them all in one
                    // update call; new items are not tracked here, as the add sends them as edited.
                    if (item.getId() != 0) updatedItems.add(item);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOAD_FORTIFY_TIME_SUCCESS:
                    mLoading.dismiss();
                    // The loaded rows are appended, so any rows already in datas stay in front of
                    // them.
                    datas.addAll((ArrayList<FortifyTime>) msg.obj);
                    mAdapter.notifyDataSetChanged();
                    break;
                case DELETE_FORTIFY_TIME_SUCCESS:
                    mLoading.dismiss();

                    // arg1 holds the row index captured when the remove button was bound. The
                    // index is used as is, so it points at the intended row only if datas has not
                    // changed in the meantime.
                    int position = msg.arg1;
                    datas.remove(position);

                    mAdapter.notifyDataSetChanged();

                    UIHelper.ToastMessage(mContext, (String) msg.obj);
                    break;
                case SAVE_OR_UPDATE_FORTIFY_TIME_SUCCESS:
                    mLoading.dismiss();

                    UIHelper.ToastMessage(mContext, (String) msg.obj);

                    // The screen closes only after a full save; no result is set for the caller.
                    finish();
                    break;
                // Timeouts and errors leave the screen and its unsaved rows in place, so the user
                // can press finish again.
                case TIMEOUT:
                    mLoading.dismiss();
                    UIHelper.ToastMessage(mContext, R.string.loading_time_out);
                    break;
                case ERROR:
                    mLoading.dismiss();
                    String error = (String) msg.obj;
                    UIHelper.ToastMessage(mContext, error);
                    break;
            }
        }
    };

    // ---------------------------------------------操作布防时间
    // API------------------------------------------------//

    /**
     * 查询房间下的所有布防时间。
     */
    private void loadFortifyTimes() {
        AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

            @Override
            public void onResult(SimpleData model) throws Exception {
                // Each outcome is handed to mHandler as a Message, so changes to the list and the
                // dialog happen on the main thread, where mHandler was created.
                Message msg = mHandler.obtainMessage();
                if (model.isSuccess()) {
                    msg.what = LOAD_FORTIFY_TIME_SUCCESS;
                    // Parsed items go into a new list; the handler adds them to the list the adapter
                    // holds and then redraws it.
                    ArrayList<FortifyTime> loaded = new ArrayList<FortifyTime>();
                    JSONArray list = model.getList();
                    for (int i = 0, len = list.length(); i < len; i++) {
                        // Each JSON object becomes a FortifyTime through
                        // FortifyTime.jsonTransformBean. If parsing throws, onResult exits before
                        // sending any message.
                        loaded.add(FortifyTime.jsonTransformBean(list.getJSONObject(i)));
                    }
                    msg.obj = loaded;
                } else {
                    msg.what = ERROR;
                    msg.obj = model.getMessage();
                }
                msg.sendToTarget();
            }

            @Override
            public void readerOrWriterIdleHandler() throws Exception {
                Message msg = mHandler.obtainMessage();
                msg.what = TIMEOUT;
                msg.sendToTarget();
            }
        };
        // The dialog is shown before the request so that it covers the whole load.
        mLoading.show();
        DoorAction.getFortify(doorId, callback);
    }

    /**
     * 根据项目主键和指定位置的项目，删除某个布防时间项目。
     *
     * @param id       项目主键
     * @param position 项目位置
     */
    private void delete(final int id, final int position) {
        // When ValidatorUtils reports the id empty, the row is removed only locally and no request
        // is sent. Otherwise the server delete runs first, and the row leaves datas in the handler
        // only after success.
        if (ValidatorUtils.isEmpty(id)) {
            datas.remove(position);
            mAdapter.notifyDataSetChanged();
        } else {
            AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

                @Override
                public void onResult(SimpleData model) throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.obj = model.getMessage();
                    if (model.isSuccess()) {
                        msg.what = DELETE_FORTIFY_TIME_SUCCESS;
                        // The position travels in arg1, so the handler removes the row only once
                        // the server has agreed.
                        msg.arg1 = position;
                    } else {
                        msg.what = ERROR;
                    }
                    msg.sendToTarget();
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            mLoading.show();
            DoorAction.deleteFortifyTimeById(doorId, id, callback);
        }
    }

    /**
     * 保存布防时间。
     */
    private void add() {
        // Rows with id 0 have never been saved, because onActivityResult creates new rows with id
        // 0.
        ArrayList<FortifyTime> addDatas = new ArrayList<FortifyTime>();
        for (FortifyTime item : datas) {
            if (item.getId() == 0) {
                addDatas.add(item);
            }
        }

        // With no new rows, saving comes down to update(), which only dismisses the dialog if
        // nothing was edited either.
        if(addDatas.isEmpty()) {
            update();
        }else {
            // These are parallel arrays in which index i describes the same row, e.g. two new rows
            // give weeks {"1,2","7"} and start and end arrays of length 2.
            String[] weeks, startTimes, endTimes;
            weeks = new String[addDatas.size()];
            startTimes = new String[addDatas.size()];
            endTimes = new String[addDatas.size()];

            int len = addDatas.size();
            for (int i = 0; i < len; i++) {
                weeks[i] = addDatas.get(i).getWeek();
                startTimes[i] = addDatas.get(i).getStartTime();
                endTimes[i] = addDatas.get(i).getEndTime();
            }
            AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

                @Override
                public void onResult(SimpleData model) throws Exception {
                    Message msg = mHandler.obtainMessage();
                    if (model.isSuccess() && updatedItems.isEmpty()) {
                        // Nothing edited: the add alone is the save, so finish as update() would.
                        msg.what = SAVE_OR_UPDATE_FORTIFY_TIME_SUCCESS;
                        msg.obj = model.getMessage();
                        msg.sendToTarget();
                    } else if (model.isSuccess()) {
                        update();
                    } else {
                        msg.what = ERROR;
                        msg.obj = model.getMessage();
                        msg.sendToTarget();
                    }
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            // No dialog is shown here, because onClick already showed it before calling add().
            DoorAction.addFortifyTime(doorId, weeks, startTimes, endTimes, callback);
        }
    }

    /**
     * 更新布防时间。
     */
    private void update() {
        // With nothing to update, only the dialog closes and the screen stays open.
        if(updatedItems.isEmpty()) {
            mLoading.dismiss();
        }else {
            int[] ids;
            String[] weeks, startTimes, endTimes;
            int i = 0;
            ids = new int[updatedItems.size()];
            weeks = new String[updatedItems.size()];
            startTimes = new String[updatedItems.size()];
            endTimes = new String[updatedItems.size()];

            // All four arrays are filled in one pass over the set, so ids[i], weeks[i],
            // startTimes[i] and endTimes[i] always describe the same row.
            for (FortifyTime item : updatedItems) {
                ids[i] = item.getId();
                weeks[i] = item.getWeek();
                startTimes[i] = item.getStartTime();
                endTimes[i] = item.getEndTime();
                i++;
            }

            AcceptorCallback<SimpleData> callback = new AcceptorCallback<SimpleData>() {

                @Override
                public void onResult(SimpleData model) throws Exception {
                    Message msg = mHandler.obtainMessage();
                    // Both the saved and the edited rows are done once a success arrives; the
                    // handler shows the message and closes the screen. A refusal keeps it open.
                    msg.what = model.isSuccess() ? SAVE_OR_UPDATE_FORTIFY_TIME_SUCCESS : ERROR;
                    msg.obj = model.getMessage();
                    msg.sendToTarget();
                }

                @Override
                public void readerOrWriterIdleHandler() throws Exception {
                    Message msg = mHandler.obtainMessage();
                    msg.what = TIMEOUT;
                    msg.sendToTarget();
                }
            };
            DoorAction.updateFortifyTime(doorId, ids, weeks, startTimes, endTimes, callback);
        }


    }

    /**
     * 将星期数值字符串转换为int型数组
     */
    private int[] weekStringToArray(String week) {
        // Splits the comma list, e.g. "2,7" gives {2,7}. A part other than "1" to "7" leaves 0 in
        // its slot.
        String[] days = week.split(",");
        int[] arrays = new int[days.length];

        int len = days.length;
        for (int i = 0; i < len; i++) {
            String item = days[i];
            if (item.equals("1")) {
                arrays[i] = 1;
            } else if (item.equals("2")) {
                arrays[i] = 2;
            } else if (item.equals("3")) {
                arrays[i] = 3;
            } else if (item.equals("4")) {
                arrays[i] = 4;
            } else if (item.equals("5")) {
                arrays[i] = 5;
            } else if (item.equals("6")) {
                arrays[i] = 6;
            } else if (item.equals("7")) {
                arrays[i] = 7;
            }
        }
        return arrays;
    }

    /**
     * 布防列表Adapter。
     */
    class FortifyTimeListAdapter extends BaseAdapter {

        /**
         * This is the activity's datas object itself, so the activity's changes show here after
         * notifyDataSetChanged.
         */
        private ArrayList<FortifyTime> datas;

        FortifyTimeListAdapter(ArrayList<FortifyTime> datas) {
            this.datas = datas;
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public FortifyTime getItem(int position) {
            return datas.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the row id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final FortifyTime itemObj = getItem(position);

            FortifyTimeItemView itemView;
            // Child views are looked up once per inflated row and kept in its tag, so recycled
            // rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fortify_time_list_item, null);

                itemView = new FortifyTimeItemView();
                itemView.mWeek = (TextView) convertView.findViewById(R.id.fortify_time_list_item_week);
                itemView.mTime = (TextView) convertView.findViewById(R.id.fortify_time_list_item_time);
                itemView.mRemove = (Button) convertView.findViewById(R.id.fortify_time_list_item_remove);

                convertView.setTag(itemView);
            } else {
                itemView = (FortifyTimeItemView) convertView.getTag();
            }

            // 每次绑定时重设删除监听器，使复用的视图对应当前项目
            itemView.mRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(itemObj.getId(), position);
                }
            });

            // Each label is followed by a space, e.g. days "5,1" show as the Monday label and then
            // the Friday label.
            ArrayList<String> week = weekToCustomStyle(itemObj.getWeek());
            StringBuilder weekValue = new StringBuilder();
            for (String s : week) {
                weekValue.append(s).append(" ");
            }
            itemView.mWeek.setText(weekValue);
            // Start and end are joined by a hyphen, e.g. "08:00" and "18:00" show as
            // "08:00-18:00".
            itemView.mTime.setText(itemObj.getStartTime() + "-" + itemObj.getEndTime());

            return convertView;
        }

        /**
         * 将使用整型数值表示的布防项目关联的星期，转换为自定义格式，如：1、“每天”表示布防项目每天执行；2、“周日”表示布防项目在周日执行；...
         *
         * @param week 使用整型数值表示的布防项目关联的星期
         * @return 自定义格式
         */
        private ArrayList<String> weekToCustomStyle(String week) {
            ArrayList<String> result = new ArrayList<String>();

            int[] weekArray = weekStringToArray(week);

            // Only the count is checked: any seven entries give the single every-day label.
            // Otherwise the days are sorted, so "5,1" lists Monday before Friday.
            if (weekArray.length == 7) {
                result.add(mContext.getString(R.string.week_picker_everyday));
            } else {
                Arrays.sort(weekArray);
                int len = weekArray.length;
                for (int i = 0; i < len; i++) {
                    // Each value is matched on its own against 1 to 7, with 7 giving the Sunday
                    // label; a 0 slot adds no label.
                    if (weekArray[i] == 1) {
                        result.add(mContext.getString(R.string.week_picker_simple_monday));
                    }
                    if (weekArray[i] == 2) {
                        result.add(mContext.getString(R.string.week_picker_simple_tuesday));
                    }
                    if (weekArray[i] == 3) {
                        result.add(mContext.getString(R.string.week_picker_simple_wednesday));
                    }
                    if (weekArray[i] == 4) {
                        result.add(mContext.getString(R.string.week_picker_simple_thursday));
                    }
                    if (weekArray[i] == 5) {
                        result.add(mContext.getString(R.string.week_picker_simple_friday));
                    }
                    if (weekArray[i] == 6) {
                        result.add(mContext.getString(R.string.week_picker_simple_saturday));
                    }
                    if (weekArray[i] == 7) {
                        result.add(mContext.getString(R.string.week_picker_simple_sunday));
                    }
                }
            }
            return result;
        }

        /**
         * Holder for one row's views, stored as the row view's tag.
         */
        class FortifyTimeItemView {
            TextView mWeek, mTime;
            Button mRemove;
        }
    }
}
