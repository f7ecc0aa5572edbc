/*
 * Loads a sheet's color list, then moves the owner's page indicator to the first color whose
 * goodsId matches the owner's goodsId.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;

class ColorListBySheetTask extends ImageViewerFragment.ColorListTask {
	final ImageViewerFragment owner;

	ColorListBySheetTask(ImageViewerFragment owner, Context ctx) {
		owner.super(ctx);
		this.owner = owner;
	}

	@Override
	protected void showResult(Boolean result) {
		// Runs first so that, on success, owner.colors already holds the new list before it is
		// searched.
		super.showResult(result);

		if (owner.colors == null) {
			return;
		}
		for (int i = 0; i < owner.colors.size(); i++) {
			if (owner.colors.get(i).goodsId.equals(owner.goodsId)) {
				owner.pageIndicator.setCurrentItem(i);
				return;
			}
		}

	}
}
