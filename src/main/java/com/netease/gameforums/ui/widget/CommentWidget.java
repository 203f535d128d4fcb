/*
 * Renders a post's comments as stacked lines of styled text, plus an optional link that reports
 * how many comments are not shown. Callers pass the comments and the total count to setData.
 * setData clears the old rows, and updateViews then builds one TextView per comment and decides
 * whether the more link appears. A tap on an author name goes to the user listener with that
 * comment, and a tap on the more link goes to the more listener. Each listener is read at click
 * time, so it may be set before or after setData.
 */
package com.netease.gameforums.ui.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;
import com.netease.gameforums.model.ForumPostDetailX32;
import com.netease.share.sticker.util.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class CommentWidget extends RelativeLayout {

    /**
     * Holds the list last given to setData, stored by reference; updateViews iterates it and
     * compares its size with mTotalCount.
     */
    private List<ForumPostDetailX32.Comment> mCommentList;
    private LinearLayout mCommentLayout;
    private TextView mMoreTextView;
    private OnMoreClickListener mOnMoreClickListener;
    private OnUserClickListener mOnUserClickListener;
    /**
     * Total number of comments that exist, which may be more than the number rendered; the
     * difference is shown on the more link.
     */
    private int mTotalCount = 0;
    private boolean mShowMoreButton = false;

    public CommentWidget(Context context) {
        super(context);
        init();
    }

    public CommentWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_comment, this);
        mCommentLayout = (LinearLayout) findViewById(R.id.llayout_comment);
        mMoreTextView = (TextView) findViewById(R.id.tv_more_comment);
        mCommentList = new ArrayList<>();
    }

    /**
     * Same as the three-argument form, with the more link allowed.
     */
    public void setData(List<ForumPostDetailX32.Comment> commentList, int count) {
        setData(commentList, count, true);
    }

    public void setData(List<ForumPostDetailX32.Comment> commentList,
            int count, boolean showMoreButton) {
        // A null or empty list hides the whole widget and returns before any stored field or row
        // changes.
        if (commentList == null || commentList.isEmpty()) {
            setVisibility(View.GONE);
            return;
        }

        setVisibility(View.VISIBLE);
        // Rows are cleared here because updateViews only appends; running updateViews again
        // without this would add every comment a second time.
        mCommentLayout.removeAllViews();

        mCommentList = commentList;
        mTotalCount = count;
        mShowMoreButton = showMoreButton;

        updateViews();
    }

    private void updateViews() {
        for (final ForumPostDetailX32.Comment comment : mCommentList) {
            // The line is built as author, a full-width colon, the text, a space, then the date.
            // For example, author "abc", comment "hi" and date "1d" give "abc：hi 1d" of length 10,
            // so the date spans below run from 10 - 2 = 8 to 10.
            String commentString = comment.author + "："
                    + comment.comment + " " + comment.dateline;
            SpannableString commentSpannable = new SpannableString(commentString);

            // set AbsoluteSizeSpan
            AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(ScreenUtil.sp2px(12));
            // Shrinks only the trailing date to 12 sp, converted to pixels by ScreenUtil.
            commentSpannable.setSpan(absoluteSizeSpan,
                    commentString.length() - comment.dateline.length(),
                    commentString.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set ClickableSpan
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (mOnUserClickListener != null) {
                        mOnUserClickListener.onClick(comment);
                    }
                }

                // Turns off the underline and does not call the base implementation, so this span
                // applies no link color of its own and the author color span below sets the name's
                // color.
                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setUnderlineText(false);
                }
            };
            // Only the author name is clickable, characters 0 to 3 in the example above; the colon
            // is not part of it.
            commentSpannable.setSpan(clickableSpan,
                    0, comment.author.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set ForegroundColorSpan
            ForegroundColorSpan authorColorSpan = new ForegroundColorSpan(
                    getContext().getResources().getColor(R.color.forum_main_text_gray_1));
            // The color covers one character more than the click span, so the colon after the name
            // (0 to 4 in the example) shares the name's gray.
            commentSpannable.setSpan(authorColorSpan,
                    0, comment.author.length() + 1,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan datelineColorSpan = new ForegroundColorSpan(
                    getContext().getResources().getColor(R.color.forum_main_text_gray_2));
            commentSpannable.setSpan(datelineColorSpan,
                    commentString.length() - comment.dateline.length(),
                    commentString.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            // set view
            TextView commentTextView = new TextView(getContext());
            commentTextView.setText(commentSpannable);
            // This base color applies to the comment body; the spans above override it for the
            // name and the date.
            commentTextView.setTextColor(getResources().getColor(R.color.forum_main_text_black));
            int padding = ScreenUtil.dip2px(10);
            commentTextView.setPadding(0, padding, 0, 0);
            // LinkMovementMethod routes touches to the ClickableSpan; without it, taps on an
            // author name do nothing.
            commentTextView.setMovementMethod(LinkMovementMethod.getInstance());
            commentTextView.setLineSpacing(ScreenUtil.dip2px(5), 1);
            mCommentLayout.addView(commentTextView);
        }

        // set more textview
        if (mCommentList.size() < mTotalCount && mShowMoreButton) {
            mMoreTextView.setVisibility(View.VISIBLE);
            mMoreTextView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnMoreClickListener != null) {
                        mOnMoreClickListener.onClick();
                    }
                }
            });
            mMoreTextView.setText("更多精彩点评(" + (mTotalCount - mCommentList.size()) + ")");
        } else {
            mMoreTextView.setVisibility(View.GONE);
        }
    }

    public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
        mOnMoreClickListener = onMoreClickListener;
    }

    public void setOnUserClickListener(OnUserClickListener onUserClickListener) {
        mOnUserClickListener = onUserClickListener;
    }

    public interface OnMoreClickListener {
        void onClick();
    }

    public interface OnUserClickListener {
        void onClick(ForumPostDetailX32.Comment comment);
    }

}
