/*
 * Builds a menu screen of six titled grids of shortcut items, and each item opens another screen
 * when tapped: a sheet, a report, a numbered menu page or a given activity class. onCreateView
 * builds the groups in a fixed order, then applyPermissions sets each item's enabled flag from the
 * session's permission string or role list. Each group's adapter shows only enabled items, and
 * refresh hides a group whose items are all disabled. The options menu can reload permissions from
 * the server through PermissionLoadTask, which updates the session and reapplies them, or can log
 * out after a confirmation. Both permission mappings address items as [section, index], so they
 * depend on the add order in initSections.
 */
package com.example.ZxswDroidAlpha.Activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.ZxswDroidAlpha.HttpHelper;
import com.example.ZxswDroidAlpha.LoginActivity;
import com.example.ZxswDroidAlpha.MenuActivity;
import com.example.ZxswDroidAlpha.R;
import com.example.ZxswDroidAlpha.UserInfoActivity;
import com.example.ZxswDroidAlpha.VersionResponseHandler;
import com.example.ZxswDroidAlpha.Controls.MenuItemView;
import com.example.ZxswDroidAlpha.data.AccountSheet;
import com.example.ZxswDroidAlpha.data.Response;
import com.example.ZxswDroidAlpha.data.RolePermission;
import com.example.ZxswDroidAlpha.data.SheetTable;
import com.example.ZxswDroidAlpha.session.AppState;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MenuFragment extends Fragment {
	private static final String TAG = MenuFragment.class.getName();
	/**
	 * The six groups in build order. Array positions are the section index used by setItemEnabled.
	 * The field is null until onCreateView has run.
	 */
	SheetGroup[] sections;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "createView");
		// Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
		// called.
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.fragment_menu, container,
				false);
		// initSections must come first, because applyPermissions indexes into sections and refresh
		// needs the adapters bound there.
		initSections(rootView);
		applyPermissions();
		return rootView;
	}

	/**
	 * Each group takes its label, icon and grid from the inflated layout. The order of addItem
	 * calls fixes item indices, so reordering them silently changes which item each permission
	 * controls. For example, section 0 index 2 is the "EX" report.
	 */
	private void initSections(View rootView) {
		SheetGroup sect1 = new SheetGroup();
		sect1.label = (TextView) rootView.findViewById(R.id.lbl_class_1);
		sect1.icon = (ImageView) rootView.findViewById(R.id.img_class_1);
		sect1.grid = (GridView) rootView.findViewById(R.id.gridView_class_1);
		sect1.addItem(R.string.sheet_ex, R.drawable.ic_action_view_as_list,
				new SheetClickListener("EX"));
		sect1.addItem(R.string.sheet_rec, R.drawable.ic_action_view_as_list,
				new SheetClickListener("REC"));
		sect1.addItem(R.string.menu_rpt_ex,
				R.drawable.ic_action_view_as_list, new RptClickListener("EX"));
		sect1.addItem(R.string.menu_btn_30,
				R.drawable.ic_action_view_as_list, new MenuClickListener(4));
		sect1.addItem(R.string.menu_btn_38,
				R.drawable.ic_action_view_as_list, new MenuClickListener(6));
		sect1.addItem(R.string.menu_btn_92,
				R.drawable.ic_action_view_as_list, new MenuClickListener(7));
		// bindAdapter must run before the first refresh, because refresh casts the grid's adapter
		// to ItemAdapter.
		sect1.bindAdapter();
		SheetGroup sect2 = new SheetGroup();
		sect2.label = (TextView) rootView.findViewById(R.id.lbl_class_2);
		sect2.icon = (ImageView) rootView.findViewById(R.id.img_class_2);
		sect2.grid = (GridView) rootView.findViewById(R.id.gridView_class_2);
		sect2.addItem(R.string.menu_btn_21,
				R.drawable.ic_action_view_as_list, new RptClickListener("IM"));
		sect2.addItem(R.string.menu_btn_13,
				R.drawable.ic_action_view_as_list, new MenuClickListener(1));
		sect2.addItem(R.string.menu_btn_39,
				R.drawable.ic_action_view_as_list, new MenuClickListener(5));
		sect2.addItem(R.string.menu_btn_93,
				R.drawable.ic_action_view_as_list, new MenuClickListener(8));
		sect2.bindAdapter();
		SheetGroup sect3 = new SheetGroup();
		sect3.label = (TextView) rootView.findViewById(R.id.lbl_class_3);
		sect3.icon = (ImageView) rootView.findViewById(R.id.img_class_3);
		sect3.grid = (GridView) rootView.findViewById(R.id.gridView_class_3);
		sect3.addItem(R.string.menu_rpt_storegoods,
				R.drawable.ic_action_view_as_list, new RptClickListener(
						"STORE_GOODS"));
		sect3.addItem(R.string.menu_rpt_sm,
				R.drawable.ic_action_view_as_list, new RptClickListener("SM"));
		sect3.addItem(R.string.menu_rpt_storegoods_share,
				R.drawable.ic_action_view_as_list, new RptClickListener(
						"STOREGOODS_SHARE"));
		sect3.bindAdapter();
		SheetGroup sect4 = new SheetGroup();
		sect4.label = (TextView) rootView.findViewById(R.id.lbl_class_4);
		sect4.icon = (ImageView) rootView.findViewById(R.id.img_class_4);
		sect4.grid = (GridView) rootView.findViewById(R.id.gridView_class_4);
		sect4.addItem(R.string.menu_ss_fee, R.drawable.ic_action_view_as_list,
				new RptClickListener("SS"));
		sect4.addItem(R.string.menu_account,
				R.drawable.ic_action_view_as_list, new RptClickListener("AC"));
		sect4.bindAdapter();
		SheetGroup sect5 = new SheetGroup();
		sect5.label = (TextView) rootView.findViewById(R.id.lbl_class_5);
		sect5.icon = (ImageView) rootView.findViewById(R.id.img_class_5);
		sect5.grid = (GridView) rootView.findViewById(R.id.gridView_class_5);
		sect5.addItem(R.string.menu_arc_customer,
				R.drawable.ic_action_view_as_list, new ClassClickListener(
						ArcCustomerActivity.class));
		sect5.addItem(R.string.menu_key_manager,
				R.drawable.ic_action_view_as_list, new MenuClickListener(9));
		sect5.bindAdapter();
		SheetGroup sect6 = new SheetGroup();
		sect6.label = (TextView) rootView.findViewById(R.id.lbl_class_6);
		sect6.icon = (ImageView) rootView.findViewById(R.id.img_class_6);
		sect6.grid = (GridView) rootView.findViewById(R.id.gridView_class_6);
		sect6.addItem(R.string.sheet_ec, R.drawable.ic_action_view_as_list,
				new SheetClickListener("EC"));
		sect6.addItem(R.string.menu_rpt_custtotal,
				R.drawable.ic_action_view_as_list, new RptClickListener(
						"CUST_TOTAL"));
		sect6.addItem(R.string.menu_rpt_custstore,
				R.drawable.ic_action_view_as_list, new RptClickListener(
						"CUST_STORE"));
		sect6.addItem(R.string.menu_rpt_custex,
				R.drawable.ic_action_view_as_list, new RptClickListener(
						"CUST_EX"));
		sect6.bindAdapter();
		// Positions 0 to 5 here are the section numbers hard-coded in applyRights and
		// applyPermissionString.
		sections = new SheetGroup[] { sect1, sect2, sect3, sect4, sect5, sect6 };
	}

	/**
	 * A non-empty permission string takes precedence over the role list. If AppState is null, nothing
	 * changes and every item keeps enabled = true.
	 */
	private void applyPermissions() {
		AppState appState = AppState.getInstance();
		if (appState != null) {
			Log.d(TAG, "permission: " + appState.permissionString);
			if (TextUtils.isEmpty(appState.permissionString)) {
				applyRights(appState.roles);
			} else {
				applyPermissionString(appState.permissionString);
			}
			// setItemEnabled only flips flags, so every group is refreshed to redraw its grid and
			// show or hide itself.
			for (int i = 0; i < sections.length; i++) {
				sections[i].refresh();
			}
		}
	}

	/**
	 * Every item is disabled first, so only roles that appear with canRead set turn items back on.
	 * Role names not in the switch are ignored. If a name appears twice, the later entry wins.
	 */
	private void applyRights(List<RolePermission> roles) {
		for (int i = 0; i < sections.length; i++) {
			SheetGroup group = sections[i];
			for (int j = 0; j < group.items.size(); j++) {
				group.getItemAt(j).enabled = false;
			}
		}
		for (RolePermission role : roles) {
			// For example, a role "frmRpt_Im" with canRead true enables section 1 index 0, the
			// "IM" report.
			switch (role.roleTypeName) {
			// [group, index]
			case "SheetEX":
				setItemEnabled(role.canRead, 0, 0);
				break;
			case "SheetRS":
				setItemEnabled(role.canRead, 0, 1);
				break;
			case "frmRpt_Ex":
				setItemEnabled(role.canRead, 0, 2);
				break;
			case "frmRpt_Custqk":
				setItemEnabled(role.canRead, 0, 3);
				break;
			case "frmRpt_CustAcc":
				setItemEnabled(role.canRead, 0, 4);
				break;
			case "frmRpt_RecAmo":
				setItemEnabled(role.canRead, 0, 5);
				break;
			case "frmRpt_Im":
				setItemEnabled(role.canRead, 1, 0);
				break;
			case "frmRpt_Suppqk":
				setItemEnabled(role.canRead, 1, 1);
				break;
			case "frmRpt_SuppAcc":
				setItemEnabled(role.canRead, 1, 2);
				break;
			case "frmRpt_PayAmo":
				setItemEnabled(role.canRead, 1, 3);
				break;
			case "frmRpt_StoreGoodsAmo":
				setItemEnabled(role.canRead, 2, 0);
				break;
			case "frmRpt_StoreMove":
				setItemEnabled(role.canRead, 2, 1);
				break;
			case "frmShare_StoreGoodsAmo":
				setItemEnabled(role.canRead, 2, 2);
				break;
			case "frmRpt_SS_Fee":
				setItemEnabled(role.canRead, 3, 0);
				break;
			case "frmOp_Account":
				setItemEnabled(role.canRead, 3, 1);
				break;
			case "Arc_Customer":
				setItemEnabled(role.canRead, 4, 0);
				break;
			case "Key_Manager":
				setItemEnabled(role.canRead, 4, 1);
				break;
			case "Ec_Sheet":
				setItemEnabled(role.canRead, 5, 0);
				break;
			case "frmRpt_CustTotal":
				setItemEnabled(role.canRead, 5, 1);
				break;
			case "frmRpt_CustStore":
				setItemEnabled(role.canRead, 5, 2);
				break;
			case "frmRpt_CustEx":
				setItemEnabled(role.canRead, 5, 3);
				break;
			}
		}
	}

	/**
	 * The character at position i controls one item, and any character other than '0' enables it.
	 * Items are not reset first. Items with no position, such as section 2 index 1 and section 5
	 * indices 1 to 3, keep their current flag. A string shorter than 16 leaves the remaining
	 * mapped items unchanged, and characters past index 15 are ignored. For example, "01" disables
	 * section 0 index 2 and enables section 0 index 3.
	 */
	private void applyPermissionString(String permissions) {
		for (int i = 0; i < permissions.length(); i++) {
			boolean enabled = permissions.charAt(i) != '0';
			switch (i) {
			case 0:
				setItemEnabled(enabled, 0, 2);
				break;
			case 1:
				setItemEnabled(enabled, 0, 3);
				break;
			case 2:
				setItemEnabled(enabled, 0, 4);
				break;
			case 3:
				setItemEnabled(enabled, 1, 0);
				break;
			case 4:
				setItemEnabled(enabled, 1, 1);
				break;
			case 5:
				setItemEnabled(enabled, 1, 2);
				break;
			case 6:
				setItemEnabled(enabled, 2, 0);
				break;
			case 7:
				setItemEnabled(enabled, 0, 5);
				break;
			case 8:
				setItemEnabled(enabled, 1, 3);
				break;
			case 9:
				setItemEnabled(enabled, 4, 1);
				break;
			case 10:
				setItemEnabled(enabled, 0, 0);
				break;
			case 11:
				setItemEnabled(enabled, 5, 0);
				break;
			case 12:
				setItemEnabled(enabled, 4, 0);
				break;
			case 13:
				setItemEnabled(enabled, 0, 1);
				break;
			case 14:
				setItemEnabled(enabled, 3, 0);
				break;
			case 15:
				setItemEnabled(enabled, 3, 1);
				break;
			}
		}
	}

	/**
	 * Both indices refer to the full item list, disabled items included. An index out of range
	 * throws.
	 */
	private void setItemEnabled(boolean enabled, int section, int item) {
		sections[section].getItemAt(item).enabled = enabled;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves only the entries from R.menu.activity_menu in the menu.
		menu.clear();
		inflater.inflate(R.menu.activity_menu, menu);
		Log.d(TAG, "createMenu");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_showUserInfo:
			startActivity(new Intent(getActivity(),
					UserInfoActivity.class));
			return true;
		case R.id.menu_loadPremission:
			// The task sends a request to userProfile.ashx with action=permission and update=1,
			// and handles the reply.
			HashMap<String, String> params = new HashMap<>();
			params.put("action", "permission");
			params.put("update", "1");
			new PermissionLoadTask().execute(HttpHelper.getRequest(
					"userProfile.ashx", params));
			return true;
		case R.id.menu_reLogin:
			final Context context = getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("重新登录");
			builder.setMessage("是否注销登录？");
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The session is cleared before LoginActivity starts. CLEAR_TOP is set and the
					// host activity is finished, so Back does not return to this menu.
					AppState.getInstance().clearSession();
					Intent intent = new Intent(context, LoginActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
					getActivity().finish();
				}
			});
			// A null listener makes "否" just dismiss the dialog.
			builder.setNegativeButton("否", null);
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/** 从服务器重新加载权限 */
	private class PermissionLoadTask extends
			VersionResponseHandler {
		/**
		 * progressDialog comes from VersionResponseHandler. Here it is only given an empty title.
		 */
		public PermissionLoadTask() {
			super(MenuFragment.this.getActivity());
			progressDialog.setTitle("");
		}

		@Override
		protected boolean handleResponse(String body) {
			// The body must be a JSON object, or parsing throws. A "dtV2" key marks a full account
			// reply. Any other reply is read as a sheet table.
			JsonObject jobj = JsonParser.parseString(body).getAsJsonObject();
			boolean result;
			if (jobj.has("dtV2")) {
				AccountSheet account = AccountSheet.fromJson(jobj);
				result = handleResponse(account);
				// The permission string is cleared only after a successful response. applyPermissions
				// then falls back to the account's role list.
				if (result) {
					AppState as = AppState.getInstance();
					as.permissionString = null;
					as.applySession(account);
				}
			} else {
				// The table is converted to print data and goes to the Response overload below,
				// which takes the permission string from it.
				result = handleResponse(new SheetTable(body).toPrintData());
			}
			return result;
		}

		@Override
		protected boolean handleResponse(Response access) {
			// A missing table or an empty one leaves the current permission string untouched.
			if (access.dt != null) {
				if(access.dt.rows.size() > 0){
					// The first cell of the first row becomes the permission string. If it is
					// non-empty, applyPermissions will use it instead of the role list.
					AppState.getInstance().permissionString = access.dt.rows.get(0).cells[0].text;
				}
			}
			return super.handleResponse(access);
		}

		@Override
		protected void showResult(Boolean result) {
			if (result) {
				applyPermissions();
			}
			super.showResult(result);
		}
	}

	/**
	 * Holds one section's header views and its ordered items. The grid's adapter exposes only the
	 * enabled items.
	 */
	public class SheetGroup {
		public TextView label;
		public ImageView icon;
		public GridView grid;
		private ArrayList<SheetItem> items = new ArrayList<>();

		/**
		 * Resolves the title string and decodes the drawable through the fragment's resources, so
		 * the fragment must be attached when this is called.
		 */
		public SheetItem addItem(int titleId, int icon,
				android.view.View.OnClickListener listener) {
			return addItem(getResources().getString(titleId),
					BitmapFactory.decodeResource(getResources(), icon), listener);
		}

		public SheetItem addItem(String title, Bitmap icon,
				android.view.View.OnClickListener listener) {
			SheetItem item = new SheetItem();
			item.title = title;
			item.icon = icon;
			item.listener = listener;
			items.add(item);
			return item;
		}

		/**
		 * The label is set to GONE whatever the argument is. Only the icon and grid follow the
		 * visibility passed in.
		 */
		public void setContentVisibility(int visibility) {
			label.setVisibility(View.GONE);
			icon.setVisibility(visibility);
			grid.setVisibility(visibility);
		}

		public void bindAdapter() {
			grid.setAdapter(new ItemAdapter());
		}
		
		/**
		 * The adapter is notified so the grid re-reads its count. The group stays visible if at
		 * least one item is enabled. For example, with all four items of section 1 disabled, its
		 * icon and grid become GONE.
		 */
		public void refresh() {
			((ItemAdapter) grid.getAdapter()).notifyDataSetChanged();
			boolean visibility = false;
			for (SheetItem item : items) {
				if (item.enabled) {
					visibility = true;
					break;
				}
			}
			this.setContentVisibility(visibility ? View.VISIBLE : View.GONE);
		}

		/**
		 * Indexes the full list, unlike adapter positions, which count only enabled items.
		 */
		public SheetItem getItemAt(int item) {
			return items.get(item);
		}

		/**
		 * Adapter positions skip disabled items, so the grid shows only enabled entries, in add
		 * order.
		 */
		private class ItemAdapter extends BaseAdapter {

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				if(position < 0)
					return null;
				// position is decremented at each enabled item and is never decremented at a
				// disabled one. For items [on, off, on], position 1 skips the first, passes the
				// second and returns the third. The method returns null when position is at or
				// beyond the count.
				for (int i = 0; i < items.size(); i++) {
					SheetItem item = items.get(i);
					if(item.enabled && position-- == 0)
						return item;
				}
				return null;
			}

			@Override
			public int getCount() {
				// Counts enabled items, matching the positions getItem accepts.
				int count = 0;
				for (int i = 0; i < items.size(); i++) {
					if(items.get(i).enabled)
						count++;
				}
				return count;
			}

			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				MenuItemView view;
				// Reuses the recycled view only if it is a MenuItemView. Otherwise it builds a new
				// one.
				if (convertView != null && convertView instanceof MenuItemView) {
					view = (MenuItemView) convertView;
				} else {
					view = new MenuItemView(parent.getContext());
				}
				// position comes from the grid within getCount, so this resolves to an enabled
				// item.
				SheetItem item = (SheetItem) getItem(position);
				view.iconView.setImageBitmap(item.icon);
				view.titleView.setText(item.title);
				// The listener is set on every bind because a recycled view may have shown a
				// different item before.
				view.setOnClickListener(item.listener);
				return view;
			}
		}

		public class SheetItem {
			public String title;
			public Bitmap icon;
			public android.view.View.OnClickListener listener;
			/**
			 * Items start enabled, so they stay visible until a permission pass disables them.
			 */
			public boolean enabled = true;
		}
	}

	/**
	 * Opens the given activity class with no extras.
	 */
	private class ClassClickListener implements View.OnClickListener {
		Class<?> target;

		public ClassClickListener(Class<?> target) {
			this.target = target;
		}

		@Override
		public void onClick(View v) {
			startActivity(new Intent(
					getActivity(), target));
		}
	}

	private class SheetClickListener implements View.OnClickListener {
		String sheetCode;

		public SheetClickListener(String sheetCode) {
			this.sheetCode = sheetCode;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					SheetActivity.class);
			Bundle bundle = new Bundle();
			// The sheet code is passed to SheetActivity under the "sheetTitle" key.
			bundle.putString("sheetTitle", sheetCode);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private class RptClickListener implements View.OnClickListener {
		String sheetCode;

		public RptClickListener(String sheetCode) {
			this.sheetCode = sheetCode;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					RptActivity.class);
			Bundle bundle = new Bundle();
			// Uses the same "sheetTitle" key as SheetClickListener, but the target is RptActivity.
			bundle.putString("sheetTitle", sheetCode);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}

	private class MenuClickListener implements View.OnClickListener {
		int menuId;

		public MenuClickListener(int menuId) {
			this.menuId = menuId;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					MenuActivity.class);
			Bundle values = new Bundle();
			// The menu number reaches MenuActivity under the "paramID" key.
			values.putInt("paramID", menuId);
			intent.putExtras(values);
			startActivity(intent);
		}
	}
}
