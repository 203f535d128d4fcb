/*
 * Shows one list of gift bags in a pull-to-refresh list, in either "my codes" or "get codes" mode,
 * fixed by the constructor's type. The owner passes both lists to `setCodeData`. Only the list for
 * the current mode is displayed, but the my-codes list is also used in get-codes mode to mark bags
 * already claimed. Tapping "claim" on an unclaimed row starts a `GetCodeTask`. The task encrypts
 * the account, sends the request, and then either shows the returned code in a reusable popup or
 * shows a tips dialog, and reports the outcome to `OnGetCodeListener`. Refresh gestures and item
 * clicks are forwarded to listeners the owner sets.
 */
package com.netease.gameservice.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.netease.gameforums.R;
import com.netease.gameservice.model.GiftBagItem;
import com.netease.gameservice.util.AppDataHelper;
import com.netease.gameservice.util.Base64Utils;
import com.netease.gameservice.util.CMSHelper;
import com.netease.gameservice.util.Commons;
import com.netease.gameservice.util.HttpHelper;
import com.netease.gameservice.util.LogHelper;
import com.netease.gameservice.util.RC4Utils;
import com.netease.gameservice.util.ToastUtils;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftBagListView extends RelativeLayout {

    /**
     * Log tag used when logging the raw claim response.
     */
    private final String TAG = GiftBagListView.class.getSimpleName();

    /**
     * The application context, used for inflating rows, reading preferences and building requests;
     * dialogs and toasts use `getContext()` instead, because they need the view's own context.
     */
    private Context mAppContext;
    private PullToRefreshListView mListView;
    private ListViewAdapter mAdapter;
    /**
     * Refresh and item-click listeners set by the owner; the wrappers installed in `init` check
     * them for null on each event, so they can be set or replaced at any time.
     */
    private OnRefreshListener<ListView> mOnRefreshListener;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Both lists start empty, so `isGiftBagInMyCode` works before `setCodeData` is called; after
     * that they are the caller's own list objects, not copies.
     */
    private List<GiftBagItem> mMyCodeList;
    private List<GiftBagItem> mGetCodeList;

    /**
     * One dialog is created per view and reused for every successful claim; `showGiftBagCode`
     * rewrites its code text and copy handler each time.
     */
    private Dialog mPopupWindow;
    private LoadingWidget mLoadingView;

    /**
     * Chooses both which list is displayed and which row layout the adapter inflates; it is only
     * set in the constructor.
     */
    private int mType = GET_CODE;

    public static final int MY_CODE = 1;
    public static final int GET_CODE = 2;

    private OnGetCodeListener mOnGetCodeListener;

    public GiftBagListView(Context context, int type) {
        super(context);
        // The layout is inflated before `init` because `init` looks up the loading widget and list
        // inside it.
        LayoutInflater.from(context).inflate(R.layout.widget_gift_bag_listview, this);
        mAppContext = context.getApplicationContext();
        mType = type;
        init();
    }

    private void init() {
        mMyCodeList = new ArrayList<GiftBagItem>();
        mGetCodeList = new ArrayList<GiftBagItem>();
        mPopupWindow = new Dialog(getContext(), R.style.NoTitleDialog);
        mPopupWindow.setContentView(R.layout.game_giftbag_popupwindow);

        mLoadingView = (LoadingWidget) findViewById(R.id.loading_view);
        mListView = (PullToRefreshListView) findViewById(R.id.game_gift_listview);
        // Divider height is 7.5 dp, converted to pixels for the current screen.
        mListView.getRefreshableView().setDividerHeight(ScreenUtil.dip2px(7.5f));
        // `getLoadingLayoutProxy(true, false)` targets only the header loading layout, so these
        // labels apply to pulling from the top.
        mListView.getLoadingLayoutProxy(true, false).setRefreshingLabel(getResources().getString(R.string.refreshing));
        mListView.getLoadingLayoutProxy(true, false).setPullLabel(getResources().getString(R.string.pull_to_refresh));
        mListView.getLoadingLayoutProxy(true, false).setReleaseLabel(getResources().getString(R.string.release_to_refresh));

        mListView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh(refreshView);
                }
            }
        });
        mListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(parent, view, position, id);
                }
            }
        });
        // The adapter starts with an empty list until `updateListData` supplies data.
        mAdapter = new ListViewAdapter();
        mListView.setAdapter(mAdapter);
    }

    /**
     * 领取礼包 获取HTTP数据 显示
     */
    private class GetCodeTask extends AsyncTask<Void, Void, String> {

        private int mGiftBagId;
        private Dialog mProgressDialog;

        /**
         * The progress dialog is created and shown in the constructor, on the thread that builds
         * the task (the row click handler); a failure to show it is only logged.
         */
        public GetCodeTask(final int giftBagId) {
            mGiftBagId = giftBagId;
            try {
                mProgressDialog = new DialogLoading(getContext(), "正在领号");
                mProgressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(final Void... params) {
            try {
                // Delays the request by 300 ms on the background thread; an interrupt only logs
                // and the request still proceeds.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // The payload carries only the stored account. It is RC4-encrypted with
            // `Commons.getRC4Key`, Base64-encoded, then URL-encoded before going into the request
            // with the stored sid.
            JSONObject json = new JSONObject();
            AppDataHelper dataHelper = AppDataHelper.getInstance(mAppContext);

            try {
                json.put("account", dataHelper.getString("account", ""));

                byte[] encryptedData = RC4Utils.encryptData(json.toString().getBytes(),
                        Commons.getRC4Key(mAppContext));
                String base64Data = Base64Utils.encode(encryptedData);
                String data = Commons.getURLCode(base64Data);
                String sid = dataHelper.getString("sid", "");
                String request = CMSHelper.getLibaoCode(mAppContext, mGiftBagId, data, sid);

                // Any exception in building or sending the request ends in a null return, which
                // `onPostExecute` treats as a network failure.
                return HttpHelper.doHttpGet(request);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(final String jsonString) {
            try {
                // Closing the progress dialog is wrapped in a try block, so a dialog that was
                // never created or is already gone does not stop result handling.
                mProgressDialog.cancel();
            } catch (Exception e) {
            }
            if (jsonString != null) {
                try {
                    LogHelper.d(TAG, jsonString);
                    JSONObject obj = new JSONObject(jsonString);
                    // `optString` returns an empty string when `libao_code` is absent, so an empty
                    // value routes to the failure branch.
                    String code = obj.optString("libao_code");
                    if (code.length() != 0) {
                        showGiftBagCode(code);
                        if (mOnGetCodeListener != null) {
                            mOnGetCodeListener.onSucceed();
                        }
                    } else {
                        // The server's `status` text is shown as the error message in a tips
                        // dialog under the gift-bag title.
                        String errorMsg = obj.optString("status");
                        String title = getContext().getString(R.string.gift_bag_tips);
                        try {
                            new DialogTips(getContext(), title, errorMsg).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mOnGetCodeListener != null) {
                            mOnGetCodeListener.onFail();
                        }
                    }
                } catch (JSONException e) {
                    if (mOnGetCodeListener != null) {
                        mOnGetCodeListener.onFail();
                    }
                    e.printStackTrace();
                }
            } else {
                // A null result means the request failed, so the listener gets `onFail` and a long
                // toast is shown.
                if (mOnGetCodeListener != null) {
                    mOnGetCodeListener.onFail();
                }
                new GSToastBottom(getContext(), "网络不给力> <", Toast.LENGTH_LONG).show();
            }
        }
    }

    public interface OnGetCodeListener {
        void onSucceed();

        void onFail();
    }

    /**
     * Both lists are stored even though only one is displayed, because get-codes rows consult the
     * my-codes list to decide whether a bag is already claimed.
     */
    public void setCodeData(final List<GiftBagItem> myCodeList, final List<GiftBagItem> getCodeList) {
        mMyCodeList = myCodeList;
        mGetCodeList = getCodeList;
        if (mType == MY_CODE) {
            updateListData(mMyCodeList);
        } else {
            updateListData(mGetCodeList);
        }
    }

    public void setOnRefreshListener(final OnRefreshListener<ListView> onRefreshListener) {
        mOnRefreshListener = onRefreshListener;
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }
    
    public void setOnGetCodeListener(final OnGetCodeListener onGetCodeListener) {
        mOnGetCodeListener = onGetCodeListener;
    }

    public void onRefreshComplete() {
        mListView.onRefreshComplete();
    }

    /**
     * Searches the my-codes list for an item with the same id. On a match it also copies that
     * entry's code onto `clickedItem`, so callers get the code as a side effect. This runs for
     * every get-codes row bound, so cost grows with both list sizes.
     */
    public boolean isGiftBagInMyCode(final GiftBagItem clickedItem) {
        for (GiftBagItem item : mMyCodeList) {
            if (item.id == clickedItem.id) {
                clickedItem.libao_code = item.libao_code;
                return true;
            }
        }
        return false;
    }

    private void updateListData(final List<GiftBagItem> data) {
        // An empty list hides the list view and shows the empty message in the loading widget; the
        // adapter keeps its previous data in that case.
        if (data.size() == 0) {
            mListView.setVisibility(View.GONE);
            mLoadingView.showEmptyLayout("暂无礼包");
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
        }
    }

    private class ListViewAdapter extends BaseAdapter {
        List<GiftBagItem> mList = new ArrayList<GiftBagItem>();

        public ListViewAdapter() {
        }

        /**
         * Keeps the caller's list by reference; `notifyDataSetChanged` must follow for the list to
         * redraw.
         */
        public void setData(final List<GiftBagItem> data) {
            mList = data;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(final int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(final int position) {
            // Row ids are positions, not gift bag ids.
            return position;
        }

        @SuppressLint("NewApi")
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final GiftBagItem item = mList.get(position);

            // Each instance uses only one row layout, so a recycled `convertView` always carries
            // the holder type expected by this branch.
            if (mType == MY_CODE) {
                MyCodeHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mAppContext).inflate(R.layout.game_giftbag_my_code_listitem_view,
                            parent, false);
                    holder = new MyCodeHolder();
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.giftbag_name);
                    holder.deadlineTextView = (TextView) convertView.findViewById(R.id.gift_deadline);
                    holder.activationTextView = (TextView) convertView.findViewById(R.id.gift_activation_code);
                    holder.copyTextView = (TextView) convertView.findViewById(R.id.tv_copy);
                    convertView.setTag(holder);
                } else {
                    holder = (MyCodeHolder) convertView.getTag();
                }
                holder.nameTextView.setText(item.title);
                holder.deadlineTextView.setText(item.over_time);
                holder.activationTextView.setText(item.libao_code);
                // The copy handler is reattached on every bind so it copies the code of the item
                // now shown, not of the item the recycled row held before.
                holder.copyTextView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        Commons.copyClipboard(mAppContext, item.libao_code);
                        ToastUtils.showShort(getContext(), getContext().getString(R.string.giftbag_copy_succeed));
                    }
                });
            } else {
                GetCodeHolder holder;
                if (convertView == null) {
                    convertView = LayoutInflater.from(mAppContext).inflate(
                            R.layout.game_giftbag_get_code_listitem_view, parent, false);
                    holder = new GetCodeHolder();
                    holder.nameTextView = (TextView) convertView.findViewById(R.id.giftbag_name);
                    holder.countLeftTextView = (TextView) convertView.findViewById(R.id.tv_count_left);
                    holder.detailTextView = (TextView) convertView.findViewById(R.id.tv_gift_detail);
                    holder.operationTextView = (TextView) convertView.findViewById(R.id.tv_operation);
                    holder.noOperationTextView = (TextView) convertView.findViewById(R.id.tv_no_operation);
                    convertView.setTag(holder);
                } else {
                    holder = (GetCodeHolder) convertView.getTag();
                }
                holder.nameTextView.setText(item.title);
                // Shows remaining over total, for example "3/10" when 3 of 10 codes are left.
                holder.countLeftTextView.setText(item.remain_count + "/" + item.count);
                String text = item.content;
                // `Html.fromHtml` turns the HTML content into plain text for display.
                Spanned spannedText = Html.fromHtml(text);
                if (spannedText != null) {
                    text = spannedText.toString();
                }
                holder.detailTextView.setText(text);

                // The claimed check runs first, so a bag the user already owns shows as claimed
                // even when none are left; a bag with remain_count 0 shows as exhausted; any other
                // bag gets the claim button.
                if (isGiftBagInMyCode(item)) {
                    holder.operationTextView.setVisibility(View.GONE);
                    holder.noOperationTextView.setVisibility(View.VISIBLE);
                    holder.noOperationTextView.setText("已领取");
                    // The click handler on the non-clickable label is cleared, so a recycled row
                    // keeps no handler from an earlier bind.
                    holder.noOperationTextView.setOnClickListener(null);
                } else if (item.remain_count == 0) {
                    holder.operationTextView.setVisibility(View.GONE);
                    holder.noOperationTextView.setVisibility(View.VISIBLE);
                    holder.noOperationTextView.setText("已领完");
                    holder.noOperationTextView.setOnClickListener(null);
                } else {
                    holder.operationTextView.setVisibility(View.VISIBLE);
                    holder.noOperationTextView.setVisibility(View.GONE);
                    holder.operationTextView.setText("领取");
                    holder.operationTextView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(final View v) {
                            AppDataHelper appDataHelper = AppDataHelper.getInstance(getContext());
                            // Reads the login flag stored in app preferences; when it is false the
                            // login dialog is shown instead, which requires the view's context to
                            // be an `Activity`.
                            boolean isLogin = appDataHelper.getBoolean("isLogin", false);
                            if (isLogin) {
                                // Each tap starts a new task for this bag's id.
                                new GetCodeTask(item.id).execute();
                            } else {
                                Commons.showLoginDialog((Activity) getContext());
                            }
                        }
                    });
                }
            }
            return convertView;
        }

        class GetCodeHolder {
            TextView nameTextView;
            TextView countLeftTextView;
            TextView detailTextView;
            TextView operationTextView;
            TextView noOperationTextView;
        }

        class MyCodeHolder {
            TextView nameTextView;
            TextView deadlineTextView;
            TextView activationTextView;
            TextView copyTextView;
        }
    }

    private void showGiftBagCode(final String code) {
        // The popup is sized to 80% of the screen width, for example 864 px on a 1080 px screen,
        // with wrap-content height.
        mPopupWindow.getWindow().setLayout((int) (ScreenUtil.screenWidth * 0.8), LayoutParams.WRAP_CONTENT);
        ((TextView) mPopupWindow.findViewById(R.id.tv_activation_code)).setText(code);
        // The copy handler is replaced on each show, so it always captures the code passed in this
        // call.
        mPopupWindow.findViewById(R.id.btn_copy).setOnClickListener(new OnClickListener() {

            @SuppressLint("NewApi")
            @Override
            public void onClick(final View v) {
                // API 11 and above use `android.content.ClipboardManager` with a plain-text
                // `ClipData`; older versions fall back to the `android.text.ClipboardManager`
                // `setText` method.
                if (android.os.Build.VERSION.SDK_INT >= 11) {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(null, code);
                    clipboard.setPrimaryClip(clip);
                } else {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext()
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(code);
                }
                new GSToastBottom(getContext(), getContext().getString(R.string.giftbag_copy_succeed),
                        Toast.LENGTH_SHORT).show();
                try {
                    // The popup closes after copying; a failure to cancel it is only logged.
                    mPopupWindow.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            // Showing the popup is wrapped in a try block, so a failure to show, for example when
            // the window is no longer valid, is only logged.
            mPopupWindow.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
