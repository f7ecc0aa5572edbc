/*
 * Wraps the "Setting" preferences file in a single lazily created instance, with typed getters and
 * setters under fixed keys. Simple values are stored directly. Login info is stored as Gson JSON,
 * the printer list as an org.json array, and each print template as the JSON produced by its own
 * toJson. Getters that fail to parse print the exception and return null, or a partial list in the
 * printer case. Setters given null store null for their key.
 */
package com.example.ZxswDroidAlpha.session;

import android.text.TextUtils;
import android.util.Log;

import com.example.ZxswDroidAlpha.print.PrintSheet;
import com.example.ZxswDroidAlpha.print.PrintTemplate;
import com.example.ZxswDroidAlpha.print.PrinterConfig;
import com.example.ZxswDroidAlpha.print.ReceiptTemplate;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class AppSettings extends PrefsStore {

	private static AppSettings instance = null;

	public static final String TAG = AppSettings.class.getName();

	private AppSettings() {
		super("Setting");

		Log.d(TAG, "init");
	}

	/**
	 * The instance is created on the first call and reused afterwards. Construction does not touch
	 * the preferences, since PrefsStore loads them lazily.
	 */
	public static AppSettings getPrefs() {
		if (instance == null)
			instance = new AppSettings();

		return instance;
	}

	public String getLastServer() {
		return getString("lastServer", null);
	}

	public void setLastServer(String value) {
		putString("lastServer", value);
	}

	public String getServerUrl() {
		return getString("serverUrl", null);
	}

	public void setServerUrl(String value) {
		putString("serverUrl", value);
	}

	public boolean isDebugMode() {
		return getBoolean("isDebugMode", false);
	}

	public void setDebugMode(boolean value) {
		putBoolean("isDebugMode", value);
	}

	/**
	 * Returns null when the key is missing or empty, or when Gson cannot parse the stored text.
	 */
	public LoginInfo getLastLoginInfo() {
		String json = getString("lastLoginInfo", null);
		if (!TextUtils.isEmpty(json)) {
			try {
				return new Gson().fromJson(json, LoginInfo.class);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public void setLastLoginInfo(LoginInfo value) {
		// Passing null to SharedPreferences.Editor.putString is equivalent to removing the key.
		putString("lastLoginInfo", value == null ? null : new Gson().toJson(value));
	}

	/**
	 * Never returns null. If an entry fails to parse, the configs read so far are returned.
	 */
	public List<PrinterConfig> getPrinterSettings() {
		String json = getString("printerSettings", null);
		ArrayList<PrinterConfig> configs = new ArrayList<PrinterConfig>();

		if (!TextUtils.isEmpty(json)) {
			try {
				JSONArray jConfigs = new JSONArray(json);
				for (int i = 0; i < jConfigs.length(); i += 1) {
					configs.add(PrinterConfig.fromJson(jConfigs
							.getJSONObject(i)));
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

		}

		return configs;
	}

	/**
	 * If serialising any config throws, nothing is written and the stored list keeps its previous
	 * value.
	 */
	public void setPrinterSettings(List<PrinterConfig> value) {
		if (value != null) {
			try {
				JSONArray jConfigs = new JSONArray();
				for (PrinterConfig config : value) {
					jConfigs.put(config.toJsonObj());
				}
				putString("printerSettings", jConfigs.toString());
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		} else {
			putString("printerSettings", null);
		}
	}

	public PrintTemplate getExPrintSetting() {
		String json = getString("exPrintSetting", null);
		if (!TextUtils.isEmpty(json)) {
			try {
				return PrintTemplate.fromJson(json);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public void setExPrintSetting(PrintTemplate value) {
		if (value != null) {
			putString("exPrintSetting", value.toJson(false));
		} else {
			putString("exPrintSetting", null);
		}
	}

	/**
	 * This uses the ReceiptTemplate type from the receipt package. The recPrintSetting key holds
	 * the print package's ReceiptTemplate instead, so the two keys are not interchangeable.
	 */
	public com.example.ZxswDroidAlpha.receipt.ReceiptTemplate getExTicketPrintSetting() {
		String json = getString("exTicketPrintSetting", null);
		if (!TextUtils.isEmpty(json)) {
			try {
				return com.example.ZxswDroidAlpha.receipt.ReceiptTemplate.fromJson(json);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public void setExTicketPrintSetting(com.example.ZxswDroidAlpha.receipt.ReceiptTemplate value) {
		if (value != null) {
			putString("exTicketPrintSetting", value.toJson(false));
		} else {
			putString("exTicketPrintSetting", null);
		}
	}

	public ReceiptTemplate getRecPrintSetting() {
		String json = getString("recPrintSetting", null);
		if (!TextUtils.isEmpty(json)) {
			try {
				return ReceiptTemplate.fromJson(json);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public void setRecPrintSetting(ReceiptTemplate value) {
		if (value != null) {
			putString("recPrintSetting", value.toJson(false));
		} else {
			putString("recPrintSetting", null);
		}
	}

	/**
	 * Returns null for a missing or empty key, or when PrintSheet.fromJson throws.
	 */
	public PrintSheet getExDetailPrintSetting() {
		String json = getString("exDetailPrintSetting",
				 null);
		if (!TextUtils.isEmpty(json)) {
			try {
				return PrintSheet.fromJson(json);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return null;
	}

	public void setExDetailPrintSetting(PrintSheet value) {
		if (value != null) {
			putString("exDetailPrintSetting", value.toJson(false));
		} else {
			putString("exDetailPrintSetting", null);
		}
	}
}
