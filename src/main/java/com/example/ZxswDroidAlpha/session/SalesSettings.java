/*
 * Stores per-account sales preferences in a SharedPreferences file named after the current
 * account. Each setting's key is built from a page prefix ("EC" or "EX") and a name, so the same
 * setting name stays separate per page. Text settings default to "". Flags default to false,
 * except tablet layout, which defaults to true.
 */
package com.example.ZxswDroidAlpha.session;

public class SalesSettings extends PrefsStore {
	private SalesSettings(String name) {
		super(name);
	}

	public static SalesSettings create(String name) {
		return new SalesSettings(name);
	}

	/**
	 * Builds a new instance on every call, using AppState's current account as the file name.
	 * AppState must be initialised, and each account keeps its own settings.
	 */
	public static SalesSettings getPrefs() {
		return create(AppState.getInstance().account);
	}

	/**
	 * Example: page "EX" with key "Cust" produces the stored key "EX_Cust".
	 */
	private String key(String page, String key) {
		return String.format("%s_%s", page, key);
	}

	/**
	 * A missing text value reads as an empty string, never null.
	 */
	private String getText(String page, String key) {
		return super.getString(key(page, key), "");
	}

	private boolean getFlag(String page, String key) {
		return getFlagOr(page, key, false);
	}

	private boolean getFlagOr(String page, String key, boolean dft) {
		return super.getBoolean(key(page, key), dft);
	}

	private void setString(String page, String key, String value) {
		super.putString(key(page, key), value);
	}

	private void setFlag(String page, String key, boolean value) {
		super.putBoolean(key(page, key), value);
	}

	/**
	 * Tablet layout defaults to true while goods images default to false. EC and EX keep separate
	 * keys, "EC_UseTabletLayout" and "EX_UseTabletLayout".
	 */
	public boolean isTabletLayoutEc() {
		return getFlagOr("EC", "UseTabletLayout", true);
	}

	public boolean isGoodsShowImageEc() {
		return getFlagOr("EC", "GoodsShowImage", false);
	}

	public String getCust() {
		return getText("EX", "Cust");
	}

	public String getAcc() {
		return getText("EX", "Acc");
	}

	public boolean isNewItemWithRemark() {
		return getFlag("EX", "NewItemWithRemark");
	}

	public boolean isSubmitAutoFillAmo() {
		return getFlag("EX", "SubmitAutoFillAmo");
	}

	public boolean isCheckRef() {
		return getFlag("EX", "IsCheckRef");
	}

	public boolean isLastPrice() {
		return getFlag("EX", "IsLastPrice");
	}

	public boolean isTabletLayoutEx() {
		return getFlagOr("EX", "UseTabletLayout", true);
	}

	public boolean isGoodsShowImageEx() {
		return getFlagOr("EX", "GoodsShowImage", false);
	}

	public void setTabletLayoutEc(boolean value) {
		setFlag("EC", "UseTabletLayout", value);
	}

	public void setGoodsShowImageEc(boolean value) {
		setFlag("EC", "GoodsShowImage", value);
	}

	public void setCust(String value) {
		setString("EX", "Cust", value);
	}

	public void setAcc(String value) {
		setString("EX", "Acc", value);
	}

	public void setNewItemWithRemark(boolean value) {
		setFlag("EX", "NewItemWithRemark", value);
	}

	public void setSubmitAutoFillAmo(boolean value) {
		setFlag("EX", "SubmitAutoFillAmo", value);
	}

	public void setTabletLayoutEx(boolean value) {
		setFlag("EX", "UseTabletLayout", value);
	}

	public void setGoodsShowImageEx(boolean value) {
		setFlag("EX", "GoodsShowImage", value);
	}

	public void setCheckRef(boolean value) {
		setFlag("EX", "IsCheckRef", value);
	}

	public void setLastPrice(boolean value) {
		setFlag("EX", "IsLastPrice", value);
	}
}
