/*
 * Base class for named private SharedPreferences files, opened lazily through MainApplication.
 * Each put call opens an editor if none is active, writes the value, and commits only if it opened
 * that editor itself. As a result, a single put is saved at once.
 */
package com.example.ZxswDroidAlpha.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.ZxswDroidAlpha.MainApplication;

public class PrefsStore {
	private String name;
	/**
	 * Loaded on first access, so subclasses can be built before any Context is needed.
	 */
	private SharedPreferences prefs;
	/**
	 * Non-null only between beginEdit and commitEdit. ensureEditor reports whether an edit was
	 * already open.
	 */
	private SharedPreferences.Editor editor;

	protected PrefsStore(String name) {
		super();
		this.name = name;
	}

	private SharedPreferences getSharedPrefs() {
		if (prefs == null) {
			prefs = MainApplication.getInstance().getSharedPreferences(
					this.name, Context.MODE_PRIVATE);
		}

		return prefs;
	}

	private void beginEdit() {
		editor = getSharedPrefs().edit();
	}

	private void commitEdit() {
		if (editor != null) {
			// Clearing the editor afterwards lets the next put start a new edit.
			editor.commit();
			editor = null;
		}
	}

	public String getString(String key, String def) {
		return getSharedPrefs().getString(key, def);
	}

	public boolean getBoolean(String key, boolean def) {
		return getSharedPrefs().getBoolean(key, def);
	}

	/**
	 * finishEdit commits only when this call opened the editor, which keeps the begin and commit
	 * steps paired.
	 */
	public void putString(String key, String value) {
		boolean hasEditor = ensureEditor();
		editor.putString(key, value);
		finishEdit(hasEditor);
	}

	public void putBoolean(String key, boolean value) {
		boolean hasEditor = ensureEditor();
		editor.putBoolean(key, value);

		finishEdit(hasEditor);
	}

	// returns whether an edit was already in progress
	private boolean ensureEditor() {
		boolean hasEditor = true;
		if (editor == null) {
			hasEditor = false;
			beginEdit();
		}

		return hasEditor;
	}

	private void finishEdit(boolean hasEditor) {
		if (!hasEditor) {
			commitEdit();
		}
	}
}
