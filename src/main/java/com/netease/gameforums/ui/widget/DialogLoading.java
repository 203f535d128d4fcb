package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gameforums.R;

/**
 * Builds a modal loading dialog from loading_dialog: an image that runs loading_animation, plus
 * one line with the caller's tips text.
 */
public class DialogLoading extends Dialog {

    public DialogLoading(Context context, String tips) {
        super(context, R.style.loading_dialog);

        //得到加载view
        View view = LayoutInflater.from(context).inflate(
                R.layout.loading_dialog, null);
        //加载布局
        ImageView spaceshipImage = (ImageView) view.findViewById(R.id.img);
        TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);//提示文字
        //加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(
                context, R.anim.loading_animation);
        //使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(tips);//设置加载信息
        // Not cancelable, so neither the back key nor a tap outside closes it; the owner must call
        // dismiss() when the work ends.
        setCancelable(false);

        setContentView(view);

    }
}
