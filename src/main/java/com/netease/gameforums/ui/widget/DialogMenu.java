/*
 * Shows a titled menu of up to three rows from dialog_menu_layout. Each setData overload fills the
 * title and row texts and gives every row it uses a click listener. That listener passes the row's
 * zero-based position, 0 to 2, to the single OnItemClickListener supplied. The one- and two-item
 * overloads hide the unused rows and their dividers, while the three-item overloads, String or
 * Spannable, change no visibility. No click dismisses the dialog, so the listener decides that.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.gameforums.R;

/*
 * 菜单类型的对话框
 */
public class DialogMenu extends Dialog {

    private TextView mTitleTextView;
    private RelativeLayout mItem1Layout;// 项1的布局
    private RelativeLayout mItem2Layout;
    private RelativeLayout mItem3Layout;
    private TextView mItem1TextView;
    private TextView mItem2TextView;
    private TextView mItem3TextView;
    private View mDivider2;
    private View mDivider3;

    /**
     * One callback serves all rows; the rows are told apart only by the int passed in.
     */
    public interface OnItemClickListener {

        /**
         * 被点击项的位置
         */
        public void OnItemClick(int itemPosition);
    }

    public DialogMenu(Context context) {
        super(context, R.style.NoTitleDialog);
        setContentView(R.layout.dialog_menu_layout);

        mTitleTextView = (TextView) findViewById(R.id.title_textview);
        mItem1TextView = (TextView) findViewById(R.id.menu_item1_textview);
        mItem2TextView = (TextView) findViewById(R.id.menu_item2_textview);
        mItem3TextView = (TextView) findViewById(R.id.menu_item3_textview);

        mItem1Layout = (RelativeLayout) findViewById(R.id.menu_item1_layout);
        mItem2Layout = (RelativeLayout) findViewById(R.id.menu_item2_layout);
        mItem3Layout = (RelativeLayout) findViewById(R.id.menu_item3_layout);
        mDivider2 = findViewById(R.id.divider2);
        mDivider3 = findViewById(R.id.divider3);
    }

    /**
     * Rows 2 and 3 and both dividers go GONE, and only row 1 gets a listener. onItemClickListener
     * is called without a null check, so it must not be null.
     */
    public void setData(String title, String item1, final OnItemClickListener onItemClickListener) {
        mTitleTextView.setText(title);
        mItem1TextView.setText(item1);

        mItem2Layout.setVisibility(View.GONE);
        mDivider2.setVisibility(View.GONE);
        mItem3Layout.setVisibility(View.GONE);
        mDivider3.setVisibility(View.GONE);

        mItem1Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(0);
            }
        });
    }

    public void setData(String title, String item1, String item2,
                        final OnItemClickListener onItemClickListener) {
        mTitleTextView.setText(title);
        mItem1TextView.setText(item1);
        mItem2TextView.setText(item2);

        // Nothing is made VISIBLE here, so calling this after the one-item overload on the same
        // dialog leaves row 2 and divider2 hidden.
        mItem3Layout.setVisibility(View.GONE);
        mDivider3.setVisibility(View.GONE);

        mItem1Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(0);
            }
        });
        mItem2Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(1);
            }
        });
    }

    /**
     * All three rows get listeners, but visibility is left as it is. Every row shows only if no
     * shorter overload hid rows on this dialog earlier.
     */
    public void setData(String title, String item1, String item2, String item3,
                        final OnItemClickListener onItemClickListener) {
        mTitleTextView.setText(title);
        mItem1TextView.setText(item1);
        mItem2TextView.setText(item2);
        mItem3TextView.setText(item3);

        mItem1Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(0);
            }
        });
        mItem2Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(1);
            }
        });
        mItem3Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(2);
            }
        });
    }

    /**
     * Same as the String version, but the texts keep any spans they carry, such as colored or bold
     * parts.
     */
    public void setData(Spannable title, Spannable item1, Spannable item2, Spannable item3,
                        final OnItemClickListener onItemClickListener) {
        mTitleTextView.setText(title);
        mItem1TextView.setText(item1);
        mItem2TextView.setText(item2);
        mItem3TextView.setText(item3);

        mItem1Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(0);
            }
        });
        mItem2Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(1);
            }
        });
        mItem3Layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClickListener.OnItemClick(2);
            }
        });
    }

}
