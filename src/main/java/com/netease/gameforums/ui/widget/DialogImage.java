/*
 * Pops up a dialog that loads one image described by a PopWindowModel and shows a loading widget
 * until the LoadImageTask reports back. Loading starts in the constructor, and only when a model
 * is given. The status moves from NONE to LOADING, then to SUCCEED or FAILED, and a 30-second
 * timer cancels the task if it is still LOADING by then. The outcome goes to the class's own
 * OnShowListener, which the caller sets after construction but before the load finishes.
 */
package com.netease.gameforums.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.netease.gameforums.R;
import com.netease.gameforums.model.PopWindowModel;
import com.netease.gameforums.task.LoadImageTask;
import com.netease.gameforums.util.ImageUtils;

/*
 * 显示图片的对话框
 */
public class DialogImage extends Dialog {

	private enum STATUS_LOAD {NONE, LOADING, SUCCEED, FAILED}

	/**
	 * 数据模型
	 */
	private PopWindowModel mPopWindowModel;

	/**
	 * 图片加载
	 */
	private LoadImageTask mLoadImageTask;
	
	/**
	 * 进度显示
	 */
	private LoadingWidget mLoadingWidget;
	
	/**
	 * 状态
	 */
	private STATUS_LOAD mLoadStatus = STATUS_LOAD.NONE;
	
	public Handler mHandler = new Handler();
	
	private ImageView mImageView;

	public DialogImage(Context context) {
		super(context, R.style.NoTitleDialog);
		setContentView(R.layout.dialog_image);
		init();
	}
	
	public DialogImage(Context context, PopWindowModel model) {
		super(context, R.style.NoTitleDialog);
		setContentView(R.layout.dialog_image);
		mPopWindowModel = model;
		init();
	}
	
	private void init() {
		mLoadingWidget = (LoadingWidget) findViewById(R.id.widget_loading);
		mImageView = (ImageView) findViewById(R.id.iv_dialog_image);
		
		// With the one-argument constructor the model is null, so no task is started, no timer is
		// posted and the status stays NONE.
		if (mPopWindowModel != null) {
			// 获取缩放后的图片地址
			final String imageUrl = ImageUtils.convertToScaledImgUrl(mPopWindowModel.imageUrl, 1048576);

			mLoadImageTask = new LoadImageTask(getContext(), imageUrl, mImageView, new LoadImageTask.OnLoadListener() {

				@Override
				public void onFinish(boolean succeed) {
					if (succeed) {
						mLoadStatus = STATUS_LOAD.SUCCEED;
						mImageView.setVisibility(View.VISIBLE);
						mLoadingWidget.setVisibility(View.GONE);
					} else {
						mLoadStatus = STATUS_LOAD.FAILED;
						mLoadingWidget.showEmptyLayout();
					}
					// Read when the task finishes, so a listener set at any point before
					// completion is still called.
					if (mOnShowListener != null) {
						mOnShowListener.onShow(succeed);
					}
				}
			});
			mLoadImageTask.execute();
			mLoadStatus = STATUS_LOAD.LOADING;
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					try {
						// A load that already ended as SUCCEED or FAILED is left alone. Only a
						// load still running after 30 seconds is cancelled and shown as empty, and
						// it does not notify the listener.
						if (mLoadStatus == STATUS_LOAD.LOADING) {
							mLoadImageTask.cancel(true);
							mLoadingWidget.showEmptyLayout();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 30 * 1000);
		}
	}
	
	/**
	 * 显示时设置窗口动画
	 */
	@Override
	public void show() {
		Window dialogWindow = getWindow();
		if (dialogWindow != null) {
			dialogWindow.setWindowAnimations(R.style.dialogWindowAnim);
		}
		super.show();
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		mImageView.setOnClickListener(onClickListener);
	}

	/**
	 * 用来监听显示
	 */
	private OnShowListener mOnShowListener;
	public void setOnShowListener(OnShowListener onShowListener) {
		mOnShowListener = onShowListener;
	}
	/**
	 * Separate from the platform's dialog show listener: it reports whether the image loaded, not
	 * when the window appeared.
	 */
	public interface OnShowListener {
		void onShow(boolean isSucceed);
	}
}
