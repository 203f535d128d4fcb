/*
 * Shows the forum medals passed in through the intent as a grid. initData picks the title from the
 * "type" extra, reads the "medal" parcelable list, writes the medal count into a highlighted HTML
 * total, and hands the list to GridViewAdapter. The adapter pads the grid to full rows of four and
 * loads each medal image through a Volley ImageLoader backed by ImageLruCache, cancelling stale
 * requests when views are recycled.
 */
package com.netease.gameforums.ui.activity;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.netease.gameforums.R;
import com.netease.gameforums.app.BaseActivity;
import com.netease.gameforums.app.GameServiceApplication;
import com.netease.gameforums.model.ForumMedal;
import com.netease.gameforums.util.Commons;
import com.netease.gameforums.util.ImageLruCache;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * 论坛勋章
 */
public class ForumMedalsActivity extends BaseActivity implements View.OnClickListener{
    
    //意图类型
    public static final String INTENT_TYPE = "type";
    
    //勋章类型--无
    public static final int TYPE_NONE = 0;
    //勋章类型--自己
    public static final int TYPE_SELF = 1;
    //勋章类型--朋友
    public static final int TYPE_FRIEND = 2;
    
    private TextView mTitleTv;
    private GridView mGridView;
    private GridViewAdapter mAdapter;

    private ImageLoader mImageLoader;
    
    //类型 自己或者朋友
    private int         mType;
    //class ForumMedal实体容器
    private List<ForumMedal> mForumMedalList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_medals_layout);
        Commons.setBottomMargin(this);
        setStatusBar(findViewById(R.id.common_titlebar));
        
        initView();
        initData();
    }
    
    private void initView(){
        mTitleTv = (TextView)findViewById(R.id.titlebar_title);
        ((LinearLayout)findViewById(R.id.titlebar_back_btn)).setOnClickListener(this);
        mGridView = (GridView)findViewById(R.id.gv_forum_medal_gridview);
    }
    
    private void initData(){
        //获取volley队列
        RequestQueue requestQueue = ((GameServiceApplication)getApplicationContext()).getVolleyRequestQueue();
        //获取ImageLoader对象
        mImageLoader = new ImageLoader(requestQueue, ImageLruCache.getInstance(this));
        
        // With TYPE_NONE or any other unknown value, the title text from the layout is left
        // unchanged.
        mType = getIntent().getIntExtra(INTENT_TYPE, TYPE_NONE);
        // If the "medal" extra is missing, the list is null: no total is written and no adapter is
        // set, so the grid stays empty.
        mForumMedalList = getIntent().getParcelableArrayListExtra("medal");
        if(TYPE_SELF == mType){
            mTitleTv.setText(R.string.forum_my_medals);
        }else if(TYPE_FRIEND == mType){
            mTitleTv.setText(R.string.forum_ta_medals);
        }
        if (mForumMedalList != null) {
            //总勋章数 Html标签
            String totalStr = getString(R.string.forum_my_total_medals);
            StringBuilder builder = new StringBuilder();
            builder.append(" <font color=\"#fffc08\">").append(mForumMedalList.size()).append("</font> ");
            // Every "0" character in the resource string is replaced by the coloured count; for
            // example, with three medals each "0" becomes " <font color=\"#fffc08\">3</font> ",
            // which Html.fromHtml then renders in colour.
            totalStr = totalStr.replace("0", builder.toString());
            
            ((TextView)findViewById(R.id.tv_forum_medal_total)).setText(Html.fromHtml(totalStr));
            
            mAdapter = new GridViewAdapter(mForumMedalList);
            mGridView.setAdapter(mAdapter);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.titlebar_back_btn:
            onBackPressed();
            break;

        default:
            break;
        }
    }
    
    /**
     * Cells at positions past the end of the list are blank padding; mList is held by reference,
     * not copied.
     */
    class GridViewAdapter extends BaseAdapter{
        
        private List<ForumMedal> mList;
        
        public GridViewAdapter(List<ForumMedal> list) {
            this.mList = list;
        }
        
        @Override
        public int getCount() {
            // padded up to a multiple of 4 so the last grid row is complete
            return mList.size()%4 == 0 ? mList.size() : (mList.size()/4+1)*4;
        }

        @Override
        public Object getItem(int pos) {
            // This must only be called with pos < mList.size(); getView keeps to that, because
            // padding positions would be out of range for the list.
            return mList.get(pos);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder holder;
            
            if(convertView == null){
                convertView = LayoutInflater.from(ForumMedalsActivity.this).inflate(
                        R.layout.forum_medal_grid_item, parent, false);
                
                holder = new MyViewHolder();
                holder.textView = (TextView) convertView
                        .findViewById(R.id.tv_medal_title);
                holder.imageView = (GifImageView) convertView.findViewById(R.id.giv_medal_image);
                convertView.setTag(holder);
            }else{
                holder = (MyViewHolder) convertView.getTag();
            }
                
                // Cancels the image request left over from the cell's previous position, so a late
                // response cannot draw an old medal into a reused view.
                if (holder.imageContainer != null) {
                    holder.imageContainer.cancelRequest();
                    holder.imageContainer = null;
                }
                if(position < mList.size()){
                    ForumMedal item = (ForumMedal) getItem(position);
                    if (item != null) {
                        // 名字张贴至 TextView 上
                        holder.textView.setText(item.name);
                        // 定义 listener，listener 返回图片至 imageView
                        ImageLoader.ImageListener listener = ImageLoader.getImageListener(
                                holder.imageView, R.drawable.default_icon_background,
                                R.drawable.default_icon_background);
                        // 请求图片
                        
                        if (Commons.verifyURL(item.imageUrl)) {
                            holder.imageContainer = mImageLoader.get(item.imageUrl,listener);
                        } else {
                            holder.imageView.setImageResource(R.drawable.default_icon_background);
                        }
                    }
                }else{
                    // Padding cells are cleared explicitly so that a recycled view does not keep
                    // showing an earlier medal.
                    holder.textView.setText("");
                    holder.imageView.setImageDrawable(null);
                }
            return convertView;
        }
        

        /**
         * Caches the cell's views together with its in-flight image request, so the request can be
         * cancelled when the view is reused.
         */
        class MyViewHolder {
            TextView textView;
            GifImageView imageView;
            ImageLoader.ImageContainer imageContainer;
        }
        
    }
}
