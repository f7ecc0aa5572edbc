/*
 * Runs the owner dialog's loadAccounts; SheetItemLoadTask posts it through a Handler.
 */
package com.example.ZxswDroidAlpha.Activities;

//加载默认选项
class LoadAccountsRunnable implements Runnable {
	final SheetItemLoadTask task;

	LoadAccountsRunnable(SheetItemLoadTask task) {
		this.task = task;
	}
	@Override
	public void run() {
		task.owner.loadAccounts();
	}
}
