/*
 * Progress dialog with a single text view whose message can be changed. The setter, show and
 * dismiss methods return the dialog, so calls can be chained.
 */
package com.torbevo.bl.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.torbevo.bl.R;

public class LoadingDialog extends Dialog {
	private TextView mMessage;
	private String message = "";
	/**
	 * 构造
	 * @param context
	 * @param theme
	 */
	public LoadingDialog(Context context, int theme){
		super(context,theme);
		initView(context);
	}
	/**
	 * 构造
	 * @param context
	 */
	public LoadingDialog(Context context){
		this(context, null);
		initView(context);
	}
	public LoadingDialog(Context context, String message) {
		// Uses the LoadingDialog style resource as the theme when only a message is given.
		this(context, R.style.LoadingDialog, message);
	}
	public LoadingDialog(Context context, int theme, String message) {
		this(context, theme);
		this.message = message;
		initView(context);
	}
	/**
	 * 绑定控件
	 * @param context
	 */
	private void initView(Context context) {
		//绑定布局
		setContentView(R.layout.view_loading_progress);
		//获得控件
		mMessage = (TextView) findViewById(R.id.current_action);

		// The message field starts as an empty string, so a dialog built without a message shows
		// the default text.
		setShowMessage(message);
	}
	
	/**
	 * 设置提示文字
	 * @param message 提示文字，为空时显示默认文字
	 * @return 实例对象，方便调用show和dismiss
	 */
	public LoadingDialog setShowMessage(String message) {
		// Both null and empty input fall back to the fixed default loading text.
		if (!TextUtils.isEmpty(message)) {
			mMessage.setText(message);
		} else {
			mMessage.setText("加载中...");
		}
		return this;
	}
	
	/**
	 * 关闭进度
	 * @return 实例对象，方便调用dismiss
	 */
	public LoadingDialog dismissProgress() {
		dismiss();
		return this;
	}

	/**
	 * 显示进度
	 * @return 实例对象，方便调用dismiss 和 show
	 */
	public LoadingDialog showProgress() {
		//显示
		show();
		return this;
	}
}
