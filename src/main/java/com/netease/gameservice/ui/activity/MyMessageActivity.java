/*
 * Shows the user's messages from a local SQLite table as a list, first refreshing that table from
 * a server when the user is logged in. onResume picks the path: a logged-in user starts
 * GetSpecifyTask, which sends an encrypted account request, stores each returned message through
 * PushUtils and then calls loadDataFromDb; otherwise loadDataFromDb runs directly. loadDataFromDb
 * copies the rows that queryMessageItem put in mDbItemList into mMsgItemList, the list the adapter
 * draws. An edit mode, toggled from the title bar, lets the user tick rows through each
 * MessageItem's flag field and delete the ticked ones from both the table and the list. Outside
 * edit mode, a tap marks the row read and opens MessageDetailActivity.
 */
package com.netease.gameservice.ui.activity;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameservice.app.BaseActivity;
import com.netease.gameservice.app.GameServiceApplication;
import com.netease.gameservice.model.MessageItem;
import com.netease.gameservice.ui.widget.LoadingWidget;
import com.netease.gameservice.ui.widget.RoundedImageView;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.DBHelper;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.PushUtils;
import com.netease.gameservice.util.RC4Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的消息
 */
public class MyMessageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Tag for logging the raw server response in onPostExecute.
     */
    private static final String TAG = MyMessageActivity.class.getSimpleName();

    // View
    private LinearLayout mBackBtn;
    /**
     * Title-bar text that toggles edit mode; its label switches between the edit and finish
     * strings, and it is hidden while the list is empty.
     */
    private TextView mEditTv;
    private ImageButton mSelectAllImageButton;
    private RelativeLayout mSelectAllLayout;
    private ListView mListView;
    private ListViewAdapter mAdapter;
    private LoadingWidget mLoadingWidget;
    private RelativeLayout mDeleteLayout;// 点击编辑后出现
    // Data
    private boolean mIsEdit = false;
    private List<MessageItem> mMsgItemList;// 列表控件里的数据集合
    /**
     * Refilled on each query; loadDataFromDb adds the same MessageItem objects to mMsgItemList, so
     * both lists share them.
     */
    private List<MessageItem> mDbItemList;// 查询的数据库集合

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_message_layout);
        setStatusBar(findViewById(R.id.common_titlebar));
        // initData must run before initView because the adapter built there reads mMsgItemList in
        // getCount, and setListener must follow initView because it uses the views found there.
        initData();
        initView();
        setListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login state is read on every resume, so returning to this screen reloads the list each
        // time and, when logged in, fetches from the server again.
        boolean isLogin = AppDataHelper.getInstance(this).getBoolean("isLogin", false);
        if(isLogin){
            new GetSpecifyTask(getApplicationContext()).execute();
        }else{
            loadDataFromDb();
        }
    }

    @Override
    protected void onPause() {
        // Stores true under "readMessage" in the app's preference helper each time the screen
        // leaves the foreground.
        AppDataHelper.getInstance(this).putBoolean("readMessage", true);
        super.onPause();
    }

    private void initView(){
        ((TextView)findViewById(R.id.titlebar_title)).setText(R.string.my_message);
        mBackBtn = (LinearLayout)findViewById(R.id.titlebar_back_btn);
        mEditTv = (TextView)findViewById(R.id.titlebar_right_text);
        mDeleteLayout = (RelativeLayout)findViewById(R.id.rlayour_message_delete);

        mListView = (ListView)findViewById(R.id.lv_mymessage_msglist);
        mListView.setDividerHeight(0);
        mAdapter = new ListViewAdapter(this);
        mListView.setAdapter(mAdapter);
        mLoadingWidget = (LoadingWidget)findViewById(R.id.widget_loading);
        mSelectAllImageButton = (ImageButton)findViewById(R.id.select_all_button);
        mSelectAllLayout = (RelativeLayout)findViewById(R.id.select_all_layout);
    }

    private void initData(){
        mMsgItemList = new ArrayList<MessageItem>();
        mDbItemList = new ArrayList<MessageItem>();
    }

    private void setListener(){
        mBackBtn.setOnClickListener(this);
        mEditTv.setOnClickListener(this);
        mSelectAllLayout.setOnClickListener(this);
        findViewById(R.id.delete_button).setOnClickListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // In edit mode a tap only flips the row's tick; the select-all icon is then
                // recomputed so it matches whether every row is now ticked.
                if (mIsEdit) {
                    if (!mMsgItemList.get(position).flag) {
                        mMsgItemList.get(position).flag = true;
                    } else {
                        mMsgItemList.get(position).flag = false;
                    }
                    mAdapter.notifyDataSetChanged();
                    if (isSelectAll()) {
                        mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);
                    } else {
                        mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
                    }
                } else {
                    // 消息详情页面
                    mDeleteLayout.setVisibility(View.GONE);
                    Intent intent = new Intent();
                    ComponentName comp = new ComponentName(getApplicationContext(), MessageDetailActivity.class);
                    // getItem returns from mMsgItemList, so this is the same object as
                    // mMsgItemList.get(position).
                    MessageItem item = (MessageItem) parent.getAdapter().getItem(position);
                    // Marking read in memory greys the title on the next redraw; updateFlag
                    // persists it using the row's id column, not messageId.
                    mMsgItemList.get(position).read = true;
                    updateFlag(getApplicationContext(), item.id + "");
                    intent.putExtra("title", item.title);
                    intent.putExtra("type", item.type);
                    // Type 0 messages carry their text in brief and are shown as text; any other
                    // type passes url instead.
                    if(item.type == 0){
                        intent.putExtra("text", item.brief);
                    }else{
                        intent.putExtra("url", item.url);
                    }
                    intent.setComponent(comp);
                    // 启动
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.titlebar_back_btn:
                onBackPressed();
                break;
            case R.id.select_all_layout:
                onSelectAllPressed();
                break;
            case R.id.delete_button:
                onDeleteClick();
                break;
            case R.id.titlebar_right_text:
                onEditClick();
                break;
        }
    }

    /**
     * 点击编辑按钮的处理
     */
    private void onEditClick() {
        // Leaving edit mode clears every tick so the next edit session starts with nothing
        // selected; entering it only reveals the delete bar.
        if (mIsEdit) {
            mEditTv.setText(getString(R.string.message_edit));
            mIsEdit = false;
            for (MessageItem item : mMsgItemList) {
                item.flag = false;
            }
            mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
            mDeleteLayout.setVisibility(View.GONE);
        } else {
            mEditTv.setText(getString(R.string.message_finish));
            mDeleteLayout.setVisibility(View.VISIBLE);
            mIsEdit = true;
        }
        // The redraw is what shows or hides the per-row selection button, since getView keys its
        // visibility on mIsEdit.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Counts ticked rows and returns true only when at least one is ticked and all are; for 3 rows
     * with 3 ticked it returns true, and for an empty list i stays 0, so it returns false.
     */
    private boolean isSelectAll() {
        int i = 0;
        for (MessageItem item : mMsgItemList) {
            if (item.flag) {
                i += 1;
            }
        }
        if (i > 0 && i == mMsgItemList.size()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A full selection is cleared, while any partial or empty selection becomes a full one.
     */
    private void onSelectAllPressed() {
        if (isSelectAll()) {
            for (MessageItem item : mMsgItemList) {
                item.flag = false;
            }
            mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
        } else {
            for (MessageItem item : mMsgItemList) {
                item.flag = true;
            }
            mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);
        }
        mAdapter.notifyDataSetChanged();
    }

    // 点击删除
    private void onDeleteClick() {
        // An iterator is used so rows can be removed while walking the list; a ticked row stays,
        // still ticked, when deleteMessage removes no database row.
        Iterator<MessageItem> iterator = mMsgItemList.iterator();
        while (iterator.hasNext()) {
            MessageItem item = iterator.next();
            if (item.flag) {
                if (deleteMessage(item.id + "")) {
                    iterator.remove();
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        mDeleteLayout.setVisibility(View.GONE);
        mEditTv.setText(getString(R.string.message_edit));
        mIsEdit = false;
        // Resets the list to fill its parent after the delete bar is hidden.
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        mListView.setLayoutParams(rp);
        // Deleting the last row swaps the list for the empty hint and hides the edit text, the
        // same state loadDataFromDb sets for an empty table.
        if (mMsgItemList.size() == 0) {
            mListView.setVisibility(View.INVISIBLE);
            mLoadingWidget.setVisibility(View.VISIBLE);
            mLoadingWidget.showEmptyLayout(getString(R.string.message_empty_hint));
            mEditTv.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 我的消息list适配器
     */
    private class ListViewAdapter extends BaseAdapter {
        /**
         * The adapter reads the outer mMsgItemList directly, so every change to that list needs
         * notifyDataSetChanged to show.
         */
        private LayoutInflater mInflater;

        public ListViewAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return mMsgItemList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMsgItemList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // A recycled view without a holder tag is treated as unusable and a fresh row is
            // inflated; otherwise its cached holder is reused.
            if (convertView == null || convertView.getTag() == null) {
                view = mInflater.inflate(R.layout.my_message_listview_item,
                        parent, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            MessageItem item = (MessageItem) getItem(position);
            // A loader is built per bound row from the application's shared Volley request queue
            // and image cache.
            ImageLoader imageLoader = new ImageLoader(((GameServiceApplication) getApplication()).getVolleyRequestQueue(), ((GameServiceApplication) getApplication()).getImageCache());
            if (item != null) {
                // An empty title is replaced with the default string and written back into the
                // item, so later redraws see the default directly.
                if (item.title == null || item.title.isEmpty()) {
                    item.title = getResources().getString(R.string.message_title);
                }
                holder.titleTv.setText(item.title);
                String text = item.brief;
                // Html.fromHtml turns the brief into plain text, so markup tags in it are not
                // shown literally.
                Spanned spannedText = Html.fromHtml(text);
                if(spannedText!=null){
                    text = spannedText.toString();
                }
                holder.textTv.setText(text);

                ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                        holder.iconIv, R.drawable.default_icon_background,
                        R.drawable.default_icon_background);
                // A URL that passes Commons.verifyURL loads through Volley, showing the default
                // background while loading and on error; anything else gets the system-message
                // icon.
                if (Commons.verifyURL(item.imgUrl)) {
                    imageLoader.get(item.imgUrl, listener);
                } else {
                    //设置默认图标
                    holder.iconIv.setImageResource(R.drawable.forum_system_msg);
                }

                // The row position is stored as the button's tag so the shared listener below
                // knows which item it belongs to; a recycled view gets a new tag on every bind.
                holder.goOrDeleteBtn.setTag(position);

                // 读过的消息文字变灰
                if (item.read == false) {
                    holder.titleTv
                            .setTextColor(getResources().getColor(R.color.text_color));
                } else {
                    holder.titleTv.setTextColor(getResources().getColor(
                            R.color.grey_text_color));
                }
            }

            if (mIsEdit) {
                holder.goOrDeleteBtn.setVisibility(View.VISIBLE);
                if (item != null && item.flag) {
                    holder.goOrDeleteBtn.setBackgroundResource(R.drawable.icon_choose_now);
                    // Drawing any ticked row in edit mode also makes sure the delete bar is
                    // visible.
                    mDeleteLayout.setVisibility(View.VISIBLE);
                } else {
                    holder.goOrDeleteBtn.setBackgroundResource(R.drawable.icon_choose_normal);
                }
            } else {
                holder.goOrDeleteBtn.setVisibility(View.GONE);
            }

            String savedMessageTime = item.ptime;
            holder.timeTv.setText("");
            if(savedMessageTime!=null)
            try {
                // Takes characters 5 to 9 of ptime; for a string shaped like "yyyy-MM-dd HH:mm"
                // this is "MM-dd", and a string shorter than 10 characters throws, is caught and
                // leaves the time blank.
                String date = savedMessageTime.substring(5, 10);
                holder.timeTv.setText(date);
            }catch(Exception e){
                e.printStackTrace();
            }

            holder.goOrDeleteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    try {
                        // The tag was set as an Integer, so it is read back through its string
                        // form.
                        int pos = Integer.parseInt(view.getTag().toString());
                        if (mIsEdit) {
                            mMsgItemList.get(pos).flag = !mMsgItemList.get(pos).flag;
                            mAdapter.notifyDataSetChanged();
                            if (isSelectAll()) {
                                mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_now);
                            } else {
                                mSelectAllImageButton.setBackgroundResource(R.drawable.icon_choose_normal);
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });
            return view;
        }

        /**
         * Holds a row's views, looked up once when the row is inflated, so rebinding a recycled
         * view skips the findViewById calls.
         */
        class ViewHolder {
            public TextView titleTv;
            public TextView textTv;
            public TextView timeTv;
            public RoundedImageView iconIv;
            public ImageButton goOrDeleteBtn;

            public ViewHolder(View view) {
                titleTv = (TextView) view
                        .findViewById(R.id.tv_mymessage_item_title);
                textTv = (TextView) view
                        .findViewById(R.id.tv_mymessage_item_text);
                timeTv = (TextView) view.findViewById(R.id.tv_message_item_time);
                iconIv = (RoundedImageView) view
                        .findViewById(R.id.networkiv_mymessage_item_icon);
                goOrDeleteBtn = (ImageButton) view
                        .findViewById(R.id.btn_mymessage_go);
            }
        }
    }

    /**
     * Rebuilds mDbItemList from the my_message_new table, newest id first. When logged in with a
     * stored account it takes that account's rows plus rows whose account is "-"; otherwise it
     * takes only the "-" rows. Any exception is printed, and the list keeps whatever rows were
     * read before it.
     */
    public void queryMessageItem() {
        mDbItemList.clear();
        try {
            // 封装查询结果
            SQLiteDatabase db = DBHelper.getDatabase(this);
            String account = AppDataHelper.getInstance(this).getString("account", null);
            Cursor cursor;
            if(AppDataHelper.getInstance(this).getBoolean("isLogin", false) && account!=null) {
                cursor = db.query("my_message_new", null,
                        "account = ? OR account = ?", new String[]{account, "-"},
                        null, null, "id desc");// 按接收消息时间从晚到早排列
            }else{
                cursor = db.query("my_message_new", null,
                        "account = ?", new String[]{"-"},
                        null, null, "id desc");// 按接收消息时间从晚到早排列
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    MessageItem item = new MessageItem();
                    item.id = cursor.getInt(cursor.getColumnIndex("id"));
                    item.messageId = cursor.getInt(cursor.getColumnIndex("message_id"));
                    item.title = cursor.getString(cursor.getColumnIndex("title"));
                    item.brief = cursor.getString(cursor.getColumnIndex("digest"));
                    item.ptime = cursor.getString(cursor.getColumnIndex("ptime"));
                    item.imgUrl = cursor.getString(cursor.getColumnIndex("img_url"));
                    item.url = cursor.getString(cursor.getColumnIndex("url"));
                    if (cursor.getInt(cursor.getColumnIndex("read")) == 0) {
                        // 0 为未读，1为已读
                        item.read = false;
                    } else {
                        item.read = true;
                    }
                    item.type = cursor.getInt(cursor.getColumnIndex("type"));
                    mDbItemList.add(item);
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the displayed list with a fresh database read, then shows either the empty hint or
     * the list, and redraws.
     */
    private void loadDataFromDb(){
        mMsgItemList.clear();
        queryMessageItem();
        for (int i = 0; i < mDbItemList.size(); i++) {
            mMsgItemList.add(mDbItemList.get(i));
        }
        if (mMsgItemList.size() == 0) {
            // With no rows, the edit text is cleared and removed from the layout, so edit mode
            // cannot be entered on an empty list.
            mEditTv.setText("");
            mEditTv.setVisibility(View.GONE);
            mListView.setVisibility(View.INVISIBLE);
            mLoadingWidget.setVisibility(View.VISIBLE);
            mLoadingWidget.showEmptyLayout(getString(R.string.message_empty_hint));
        } else {
            mEditTv.setText(getString(R.string.message_edit));
            mEditTv.setVisibility(View.VISIBLE);
            mLoadingWidget.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the largest message_id stored for the current account, taken from the first row of a
     * descending sort. Rows with message_id 7 and 12 give 12. It returns -1 when there are no rows
     * or the query throws.
     */
    private int getMinId(){
        int id = -1;
        try {
            // 封装查询结果
            SQLiteDatabase db = DBHelper.getDatabase(this);
            String account = AppDataHelper.getInstance(this).getString("account", null);
            Cursor cursor = db.query("my_message_new", null,
                    "account = ?", new String[]{account},
                    null, null, "message_id desc");// 按消息id从大到小排列
            if (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex("message_id"));
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    /**
     * Runs the server fetch off the UI thread and reloads the list from the database when the
     * fetch finishes.
     */
    private class GetSpecifyTask extends AsyncTask<Void, Void, String> {
        private Context mAppContext;

        /**
         * The constructor runs on the thread that creates the task, here the UI thread in
         * onResume, so the loading layout appears before any background work starts.
         */
        public GetSpecifyTask(Context context) {
            mAppContext = context.getApplicationContext();
            mListView.setVisibility(View.INVISIBLE);
            mLoadingWidget.setVisibility(View.VISIBLE);
            mLoadingWidget.showLoadingLayout("努力加载中");
        }

        @Override
        protected String doInBackground(Void... params) {
            // The endpoint and the session id come from stored preferences, with empty strings as
            // defaults.
            String url = AppDataHelper.getInstance(mAppContext).getString("get_message", "");
            String sid = AppDataHelper.getInstance(mAppContext).getString("sid", "");
            String data = "";
            try {
                // The request body is {"account": ...}, encrypted with RC4 using the key from
                // Commons, Base64-encoded and then URL-encoded. If any step throws, data stays
                // empty and the request is still sent.
                JSONObject json = new JSONObject();
                json.put("account", AppDataHelper.getInstance(mAppContext).getString("account", ""));
                byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(), Commons.getRC4Key(getApplicationContext()));
                String base64Data = Base64Utils.encode(encryptedData);
                data = Commons.getURLCode(base64Data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only a positive id is sent, so the -1 from an empty or failed lookup leaves out the
            // minid parameter.
            int minId = getMinId();
            url = url + "?sid=" + sid + "&data=" + data;
            if(minId>0){
                url += "&minid=" + minId;
            }
            return HttpHelper.doHttpGet(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the UI thread; a null result skips parsing but still reaches
            // the reload below.
            if (result != null) {
                LogHelper.i(TAG, result);
                try {
                    JSONObject resultObject = new JSONObject(result);
                    // Only code 200 is processed. Each element's "id" becomes the message id, and
                    // its "message" object is parsed by PushUtils and inserted into the database.
                    // An exception in any element skips the remaining elements.
                    if (resultObject.optInt("code") == 200) {
                        JSONArray dataArray = resultObject.optJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            int messageId = dataObject.optInt("id");
                            JSONObject messageObject = dataObject.optJSONObject("message");
                            MessageItem messageItem = PushUtils.getMessage(messageObject.toString(), messageId);
                            PushUtils.insertMessage(getApplicationContext(), messageItem, true);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The reload runs whether the fetch succeeded or failed, so messages already stored
            // are shown either way.
            loadDataFromDb();
        }
    }

    /**
     * Sets read to 1 on the row with this id column value and returns true when a row changed; the
     * click handler ignores the result.
     */
    private boolean updateFlag(Context context, String id) {
        ContentValues cv = new ContentValues();
        cv.put("read", 1);
        SQLiteDatabase db = DBHelper.getDatabase(context);
        int result = 0;
        result = (int) db.update("my_message_new", cv,"id=?", new String[]{id});
        if (result != 0)
            return true;
        else
            return false;
    }

    private int getUnreadCount() {
        SQLiteDatabase db = DBHelper.getDatabase(MyMessageActivity.this);
        Cursor cursor = db.query("my_message", null, "read=?", new String[]{"0"}, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Deletes the row with this id and returns true when at least one row was removed, which is
     * what lets onDeleteClick drop the item from the list.
     */
    private boolean deleteMessage(String id) {
        String whereClause = "id=?";
        String[] whereArgs = {id};
        int result = DBHelper.getDatabase(MyMessageActivity.this).delete("my_message_new", whereClause, whereArgs);
        if (result != 0) {
            return true;
        } else {
            return false;
        }
    }
}
