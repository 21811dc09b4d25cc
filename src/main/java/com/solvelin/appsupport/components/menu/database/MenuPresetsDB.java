/*
 * Keeps menus, their presets and each preset's options in three SQLite tables linked only by id
 * columns, and hands rows back as plain holder objects. A caller finds a menu by name with
 * getMenu, falls back to generateMenu when that returns null, and then adds or lists presets by
 * the menu id and options by the preset id.
 */
package com.solvelin.appsupport.components.menu.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Named presets of menu options: a menu has presets, a preset has name/value options.
 */
public class MenuPresetsDB extends SQLiteOpenHelper {

	static final String DB_NAME = "menu_presets.db";
	static final int DB_VERSION = 1;

	public static class Menu {
		public long id;
	}

	public static class MenuPreset {
		public long id;
		public String name;

		/**
		 * One "name: value" line per stored option.
		 */
		public String getDetails(MenuPresetsDB db) {
			StringBuilder details = new StringBuilder();
			for (PresetOption option : db.getPresetOptions(id))
				details.append(option.name).append(": ").append(option.value).append('\n');
			// trim drops the final newline, so a preset without options gives an empty string.
			return details.toString().trim();
		}
	}

	public static class PresetOption {
		public String name;
		public String value;
	}

	public MenuPresetsDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE menus (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
		// No FOREIGN KEY clauses exist, so nothing in the schema removes child rows when a parent
		// row goes.
		db.execSQL("CREATE TABLE presets (id INTEGER PRIMARY KEY AUTOINCREMENT, menu_id INTEGER NOT NULL, name TEXT NOT NULL)");
		db.execSQL("CREATE TABLE options (id INTEGER PRIMARY KEY AUTOINCREMENT, preset_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Menu getMenu(String menuName) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id FROM menus WHERE name = ?", new String[]{menuName})) {
			// A null result means no menu has this name yet.
			if (!c.moveToFirst())
				return null;
			Menu menu = new Menu();
			menu.id = c.getLong(0);
			return menu;
		}
	}

	public Menu generateMenu(String menuName) {
		ContentValues values = new ContentValues();
		values.put("name", menuName);
		Menu menu = new Menu();
		// Because menus.name is UNIQUE, a second call with the same name makes insertOrThrow throw
		// an SQLException instead of returning a new id.
		menu.id = getWritableDatabase().insertOrThrow("menus", null, values);
		return menu;
	}

	public List<MenuPreset> getMenuPresets(long menuId) {
		List<MenuPreset> presets = new ArrayList<>();
		// AUTOINCREMENT ids only grow, so ordering by id lists presets in the order they were
		// added.
		try (Cursor c = getReadableDatabase().rawQuery("SELECT id, name FROM presets WHERE menu_id = ? ORDER BY id",
				new String[]{String.valueOf(menuId)})) {
			while (c.moveToNext()) {
				MenuPreset preset = new MenuPreset();
				preset.id = c.getLong(0);
				preset.name = c.getString(1);
				presets.add(preset);
			}
		}
		return presets;
	}

	public long addMenuPreset(long menuId, String presetName) {
		ContentValues values = new ContentValues();
		values.put("menu_id", menuId);
		values.put("name", presetName);
		return getWritableDatabase().insertOrThrow("presets", null, values);
	}

	/**
	 * An id with no matching row updates nothing and raises no error.
	 */
	public void updateMenuPreset(long presetId, String newName) {
		ContentValues values = new ContentValues();
		values.put("name", newName);
		getWritableDatabase().update("presets", values, "id = ?", new String[]{String.valueOf(presetId)});
	}

	public void deleteMenuPreset(long presetId) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = {String.valueOf(presetId)};
		// The options go first, since nothing else deletes the rows that point at this preset.
		db.delete("options", "preset_id = ?", args);
		db.delete("presets", "id = ?", args);
	}

	public long addPresetOption(long presetId, String optionName, String optionValue) {
		ContentValues values = new ContentValues();
		values.put("preset_id", presetId);
		values.put("name", optionName);
		values.put("value", optionValue);
		return getWritableDatabase().insertOrThrow("options", null, values);
	}

	public PresetOption getPresetOption(long presetId, String optionName) {
		try (Cursor c = getReadableDatabase().rawQuery("SELECT name, value FROM options WHERE preset_id = ? AND name = ?",
				new String[]{String.valueOf(presetId), optionName})) {
			// Gives the first row that matches, or null if none does. Duplicate option names can
			// exist because options has no unique constraint.
			return c.moveToFirst() ? readOption(c) : null;
		}
	}

	List<PresetOption> getPresetOptions(long presetId) {
		List<PresetOption> options = new ArrayList<>();
		try (Cursor c = getReadableDatabase().rawQuery("SELECT name, value FROM options WHERE preset_id = ? ORDER BY id",
				new String[]{String.valueOf(presetId)})) {
			while (c.moveToNext())
				options.add(readOption(c));
		}
		return options;
	}

	/**
	 * Reads column 0 as the name and column 1 as the value, which fits both queries because each
	 * selects name, value.
	 */
	private static PresetOption readOption(Cursor c) {
		PresetOption option = new PresetOption();
		option.name = c.getString(0);
		option.value = c.getString(1);
		return option;
	}
}
