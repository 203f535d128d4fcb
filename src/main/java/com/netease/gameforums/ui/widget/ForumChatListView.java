package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumChatItem;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ForumHelper;
import com.netease.gameforums.util.ForumUrlHelper;
import com.netease.gameforums.util.ImageLruCache;
import com.netease.gameforums.util.LogHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Private chat list on the old forum API (request_name=pm&filter=privatepm, answer "result.code"
 * and "pmlist" of ForumChatItem). Old-API twin of ForumChatListViewX32: pinned chats
 * (common key forum_chat_top_<uid>) first, unread dot, pull down to refresh. It loads as soon as
 * it is made.
 */
public class ForumChatListView extends RelativeLayout implements PullToRefreshBase.OnRefreshListener<ListView> {
    private static final String TAG = ForumChatListView.class.getSimpleName();
    private Context mContext;
    private LoadingWidget mLoadingWidget;
    private PullToRefreshListView mListView;
    private List<ForumChatItem> mChatList = new ArrayList<ForumChatItem>();
    private ListViewAdapter mAdapter;
    private ImageLoader mImageLoader;
    private OnItemClickListener mOnItemClickListener;
    private OnReceiveNewMessageListener mOnReceiveNewMessageListener;

    public interface OnItemClickListener {
        void onItemClick(String uid, String userName, String userAvatarUrl);
    }

    public interface OnReceiveNewMessageListener {
        void onReceiveNewMessage();
    }

    public ForumChatListView(Context context) {
        super(context);
        init(context);
    }

    public ForumChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.forum_chat_listview, this);
        mLoadingWidget = (LoadingWidget) view.findViewById(R.id.loading_view);
        mListView = (PullToRefreshListView) view.findViewById(R.id.listview);
        mListView.getRefreshableView().setDividerHeight(0);
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mListView.setOnRefreshListener(this);
        mListView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.release_to_refresh));
        mImageLoader = new ImageLoader(((GameServiceApplication) context.getApplicationContext()).getVolleyRequestQueue(),
                ImageLruCache.getInstance(context));
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object obj = parent.getAdapter().getItem(position);
                if (mOnItemClickListener != null && obj instanceof ForumChatItem) {
                    ForumChatItem item = (ForumChatItem) obj;
                    item.isNew = "0";
                    mOnItemClickListener.onItemClick(item.toUid, item.messageFrom, item.avatar);
                }
            }
        });
        getData(true);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnReceiveNewMessageListener(OnReceiveNewMessageListener listener) {
        mOnReceiveNewMessageListener = listener;
    }

    public void getData(boolean showLoadingLayout) {
        if (showLoadingLayout) {
            mLoadingWidget.setVisibility(View.VISIBLE);
            mLoadingWidget.showLoadingLayout(getResources().getString(R.string.loading_text));
        }
        new GetChatListTask().execute();
    }

    /** Pinned chats first, the latest pin on top; the rest keep the server order. */
    public void sortData() {
        Collections.sort(mChatList, new Comparator<ForumChatItem>() {
            @Override
            public int compare(ForumChatItem o1, ForumChatItem o2) {
                String top1 = Commons.queryCommon(mContext, "forum_chat_top_" + o1.toUid);
                String top2 = Commons.queryCommon(mContext, "forum_chat_top_" + o2.toUid);
                if (top1 == null || top2 == null) {
                    return top1 == null ? (top2 == null ? 0 : 1) : -1;
                }
                return top2.compareTo(top1);
            }
        });
        mAdapter.notifyDataSetChanged();
        for (ForumChatItem item : mChatList) {
            if ("1".equals(item.isNew) && mOnReceiveNewMessageListener != null) {
                mOnReceiveNewMessageListener.onReceiveNewMessage();
                break;
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        getData(false);
    }

    private class GetChatListTask extends AsyncTask<Void, Void, List<ForumChatItem>> {
        @Override
        protected List<ForumChatItem> doInBackground(Void... params) {
            String result = ForumUrlHelper.doHttpWithCookieAndTry(mContext, ForumUrlHelper.chatListUrl(mContext), null,
                    ForumUrlHelper.HTTP_GET);
            if (result == null) {
                return null;
            }
            LogHelper.i(TAG, result);
            try {
                JSONObject json = new JSONObject(result);
                if (json.getJSONObject("result").optInt("code") != 200) {
                    return null;
                }
                List<ForumChatItem> list = new ArrayList<ForumChatItem>();
                JSONArray array = json.optJSONArray("pmlist");
                for (int i = 0; array != null && i < array.length(); i++) {
                    list.add(new ForumChatItem(array.getJSONObject(i)));
                }
                return list;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<ForumChatItem> result) {
            mListView.onRefreshComplete();
            if (result == null) {
                if (mChatList.isEmpty()) {
                    mListView.setVisibility(View.INVISIBLE);
                    mLoadingWidget.setVisibility(View.VISIBLE);
                    mLoadingWidget.showFailLayout(new OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                getData(true);
                            }
                            return true;
                        }
                    });
                }
                return;
            }
            mChatList.clear();
            mChatList.addAll(result);
            sortData();
            mListView.setVisibility(View.VISIBLE);
            if (mChatList.isEmpty()) {
                mLoadingWidget.setOnTouchListener(null);
                mLoadingWidget.showEmptyLayout();
            } else {
                mLoadingWidget.setVisibility(View.INVISIBLE);
            }
        }
    }

    private class ListViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mChatList.size();
        }

        @Override
        public Object getItem(int position) {
            return mChatList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.forum_chat_item, parent, false);
                holder = new ViewHolder();
                holder.avatarImageView = (ImageView) convertView.findViewById(R.id.avatar_imageview);
                holder.noticeImageView = (ImageView) convertView.findViewById(R.id.notice_imageview);
                holder.nameTextView = (TextView) convertView.findViewById(R.id.name_textview);
                holder.messageTextView = (TextView) convertView.findViewById(R.id.message_textview);
                holder.timeTextView = (TextView) convertView.findViewById(R.id.time_textview);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            ForumChatItem item = mChatList.get(position);
            if (Commons.verifyURL(item.avatar)) {
                mImageLoader.get(item.avatar, ImageLoader.getImageListener(holder.avatarImageView,
                        R.drawable.noavatar_middle, R.drawable.noavatar_middle));
            } else {
                holder.avatarImageView.setImageResource(R.drawable.noavatar_middle);
            }
            holder.nameTextView.setText(item.messageFrom);
            holder.messageTextView.setText(item.message == null || item.message.isEmpty() ? "[表情或其他内容]"
                    : Html.fromHtml(item.message));
            String time = ForumHelper.convertChatTimeStamp(item.dateLine);
            if (time == null || time.isEmpty()) {
                time = ForumHelper.convertChatTime(item.dateLine);
            }
            holder.timeTextView.setText(time);
            holder.noticeImageView.setVisibility("1".equals(item.isNew) ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    private static class ViewHolder {
        ImageView avatarImageView, noticeImageView;
        TextView nameTextView, messageTextView, timeTextView;
    }
}
