/*
 * Shows one image page per color of a goods item in a ViewPager with a circle indicator. When the
 * view is created and no colors are loaded yet, a ColorListTask queries the server by sheetId, or
 * by goodsId if there is no sheetId, and turns the returned rows into ColorItems. On success the
 * task copies its list into the fragment's colors field and notifies the adapter, which takes its
 * page count and pages from that field. Neither sheetId nor goodsId is assigned in this file, so
 * one must be set on the instance before onViewCreated, or no query runs.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.ProgressTask;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.data.DataTable;
import com.example.ZxswDroidAlpha.data.Row;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewerFragment extends Fragment {
	private static final String TAG = ImageViewerFragment.class.getName();
	String sheetId;
	ViewPager pager;
	ImagePagerAdapter pagerAdapter;
	int index;
	String goodsId;
	/**
	 * Null until a ColorListTask succeeds; the adapter treats null as zero pages.
	 */
	ArrayList<ColorItem> colors;
	CirclePageIndicator pageIndicator;

	public ImageViewerFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createView");
		View v = inflater.inflate(R.layout.fragment_image_viewer, container,
				false);
		bindViews(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Skips the query when colors are already loaded, for example when the view is recreated
		// while the fragment instance keeps its fields; sheetId takes precedence when both ids are
		// set.
		if (colors == null) {
			if (!TextUtils.isEmpty(sheetId)) {
				Log.d(TAG, "query color list by sheet");
				new ColorListBySheetTask(this, getActivity()).queryBySheet(sheetId);
			} else if (!TextUtils.isEmpty(goodsId)) {
				Log.d(TAG, "query color list by goods");
				new ColorListTask(getActivity()).queryByGoods(goodsId);
			}
		}
	}

	private void bindViews(View v) {
		pager = (ViewPager) v.findViewById(R.id.pager);
		pageIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator);

		// Page fragments are managed by the activity's fragment manager, not this fragment's child
		// manager.
		pagerAdapter = new ImagePagerAdapter(getActivity().getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		// CirclePageIndicator.setViewPager needs a pager that already has an adapter, so this must
		// follow setAdapter.
		pageIndicator.setViewPager(pager);
	}

	/**
	 * Builds the list in the task's own colors field and publishes it to the fragment only on
	 * success, so a failed or partial parse never reaches the adapter.
	 */
	class ColorListTask extends ProgressTask {
		ArrayList<ColorItem> colors;

		public ColorListTask(Context ctx) {
			super(ctx);
			showProgress = false;
			responseType = 1;
		}

		public void queryByGoods(String goodsId) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("goodsID", goodsId);
			HttpUriRequest request = HttpHelper.getRequest("Find/GoodsImage",
					params);
			execute(request);
		}

		public void queryBySheet(String sheetId) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("sheetID", sheetId);
			HttpUriRequest request = HttpHelper.getRequest(
					"Find/GoodsImage/FindBySheet", params);
			execute(request);
		}

		@Override
		protected boolean onJsonObject(JSONObject json) {
			boolean result = false;
			String msg = json.optString("msg");
			// A non-empty msg counts as failure: the rows are not read and false is returned. A
			// JSONException also leaves the result false.
			if (TextUtils.isEmpty(msg)) {
				try {
					DataTable dt = DataTable.parse(json.getJSONObject("dt"));
					colors = new ArrayList<ColorItem>();
					for (Row row : dt.rows) {
						ColorItem item = new ColorItem();
						item.goodsId = row.getString("GoodsID");
						item.color = row.getString("Color");
						colors.add(item);
					}
					result = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return result;
		}

		@Override
		protected void showResult(Boolean result) {
			if (result) {
				Log.d(TAG, "load success, count: " + colors.size());
				// Published before pagerAdapter.notifyDataSetChanged() so the adapter reads the new list.
				ImageViewerFragment.this.colors = colors;
				pagerAdapter.notifyDataSetChanged();
			}
			// The base handling runs after the list is published, so a subclass that calls super
			// first, like ColorListBySheetTask, sees the new list.
			super.showResult(result);
		}

	}

	/**
	 * Reads the fragment's colors field on every call, so notifyDataSetChanged must follow any
	 * change to that field.
	 */
	private class ImagePagerAdapter extends FragmentPagerAdapter {

		public ImagePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int i) {
			Log.d(TAG, "ImageFragmentAdapter getview");

			Fragment page = null;
			// An index beyond the list, or a null list, yields a null page instead of an
			// exception.
			ColorItem color = colors != null && colors.size() > i ? colors
					.get(i) : null;
			if (color != null) {
				page = ImagePageFragment.newInstance(color.goodsId, color.color);
				((ImagePageFragment) page).viewPager = pager;
			}
			return page;
		}

		@Override
		public int getCount() {
			return colors != null ? colors.size() : 0;
		}
	}

	/**
	 * Holds one parsed row, GoodsID in goodsId and Color in color. The private constructor limits
	 * creation to code nested in ImageViewerFragment.
	 */
	static class ColorItem {
		public String goodsId;
		public String color;

		private ColorItem() {
		}
	}
}
