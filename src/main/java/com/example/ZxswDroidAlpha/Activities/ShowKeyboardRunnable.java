/*
 * Opens the soft keyboard for the owner dialog's pay amount field; SheetItemLoadTask posts it with
 * a 100 ms delay.
 */
package com.example.ZxswDroidAlpha.Activities;

import com.example.ZxswDroidAlpha.util.FormatUtil;

// 更新金额后，显示输入法
class ShowKeyboardRunnable implements Runnable {
	final SheetItemLoadTask task;

	ShowKeyboardRunnable(SheetItemLoadTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		FormatUtil.showSoftInput(task.owner.getActivity(),
				task.owner.payAmountText);
	}
}
