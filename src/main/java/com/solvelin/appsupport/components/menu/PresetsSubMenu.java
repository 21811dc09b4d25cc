/*
 * Saves the stored values of a BuilderExtMenu as named presets in MenuPresetsDB and applies them
 * back. Its children are rebuilt from the database: the reset button, one sub-menu per preset with
 * Apply, Details, Rename, Replace and Delete, and a final Add button. Saving walks the builder's
 * db sub-items recursively and stores each named item's getDbValue. Applying walks the same tree
 * and calls setDbValue for every option the preset holds. The menu record for menuName is looked
 * up lazily and created on the first save. After each change, the children and the shown sub-menu
 * are rebuilt.
 */
package com.solvelin.appsupport.components.menu;

import android.view.MenuItem;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.menu.database.MenuPresetsDB;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.dialogs.DialogInfo;
import com.solvelin.appsupport.dialogs.DialogPrompt;
import com.zalvotec.debug.D;

import java.util.List;

public class PresetsSubMenu extends SubMenu {
	/**
	 * 0 means the menu record has not been found or created yet.
	 */
	long menuId;
	MenuPresetsDB db;
	String menuName;
	BuilderExtMenu builderExtMenu;
	ButtonMenu resetButtonMenu;

	public PresetsSubMenu(MenuPresetsDB db, String menuName, BuilderExtMenu builderExtMenu, ButtonMenu resetButtonMenu) {
		super("Presets", R.drawable.save_24px);
		this.db = db;
		this.menuName = menuName;
		this.builderExtMenu = builderExtMenu;
		this.resetButtonMenu = resetButtonMenu;

		// Not expandable, so extractSubMenus never inlines the presets into the top level.
		expandable = false;
		rebuildSubItems();
	}
	private void rebuildSubItemsAndSubMenuItem() {
		rebuildSubItems();
		updateSubMenuItem(false);
	}
	private void rebuildSubItems() {
		subitems.clear();

		add(resetButtonMenu);

		// While no record exists, menuId stays 0 and only the reset and Add buttons are listed.
		if(menuId == 0) {
			MenuPresetsDB.Menu menu = db.getMenu(menuName);
			if(menu != null)
				menuId = menu.id;
		}

		if(menuId > 0) {
			List<MenuPresetsDB.MenuPreset> menuPresets = db.getMenuPresets(menuId);
			for (MenuPresetsDB.MenuPreset menuPreset : menuPresets) {
				SubMenu presetMenu = new SubMenu(menuPreset.name, R.drawable.save_24px);
				presetMenu.add(new ButtonMenu("Apply", R.drawable.check_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// isApplyingPreset is true only while the preset's values are written back
						// through setDbValue.
						builderExtMenu.isApplyingPreset = true;
						loadOptions(menuPreset.id, builderExtMenu);
						builderExtMenu.isApplyingPreset = false;
						showMessage("Preset was applied");
						return false;
					}
				}, null));
				presetMenu.add(new ButtonMenu("Details", R.drawable.info_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						DialogInfo.show((BaseActivity)getContext(), menuPreset.name, menuPreset.getDetails(db));
						return false;
					}
				}, null));
				presetMenu.add(new ButtonMenu("Rename", R.drawable.drive_file_rename_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						DialogPrompt.showCapitalised(context, "Preset name", menuPreset.name, new DialogPrompt.OnConfirmListener() {
							@Override
							public boolean onConfirm(String newValue) {
								// An empty name writes nothing.
								if(newValue.length() == 0)
									return false;
								db.updateMenuPreset(menuPreset.id, newValue);
								rebuildSubItemsAndSubMenuItem();
								showMessage("Preset was renamed");
								return true;
							}
						});
						return false;
					}
				}, null));
				// Replace deletes the preset and saves the current values under the same name, so
				// the preset gets a new id.
				presetMenu.add(new ButtonMenu("Replace", R.drawable.save_as_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						db.deleteMenuPreset(menuPreset.id);
						addPreset(menuPreset.name);
						rebuildSubItemsAndSubMenuItem();
						showMessage("Preset was replaced");
						return false;
					}
				}, null));
				presetMenu.add(new ButtonMenu("Delete", R.drawable.delete_24px, new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						DialogConfirm.showActionAndCancel(context, "Delete " + menuPreset.name + "?", "Delete", new Runnable() {
							@Override
							public void run() {
								// Deletion runs only after the user confirms in the dialog.
								db.deleteMenuPreset(menuPreset.id);
								rebuildSubItemsAndSubMenuItem();
								showMessage("Preset was deleted");
							}
						});
						return false;
					}
				}, null));
				add(presetMenu);
			}
		}

		add(new ButtonMenu("Add", R.drawable.add_24px, new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				DialogPrompt.show(context, "Preset name", "New preset", false, new DialogPrompt.OnConfirmListener() {
					@Override
					public boolean onConfirm(String s) {
						if(s.length() == 0)
							return false;
						addPreset(s);
						rebuildSubItemsAndSubMenuItem();
						showMessage("Preset was added");
						return true;
					}
				});
				return true;
			}
		}, null));
	}
	private void addPreset(String presetName) {
		D.w("menuName=" + menuName);
		// The first save creates the menu record, so later rebuilds find presets for it.
		if(menuId == 0) {
			MenuPresetsDB.Menu menu = db.generateMenu(menuName);
			menuId = menu.id;
		}
		D.w("menuId=" + menuId);
		long presetId = db.addMenuPreset(menuId, presetName);
		D.w("presetId=" + presetId);
		saveOptions(presetId, builderExtMenu);
	}
	private void saveOptions(long presetId, ButtonMenu buttonMenu) {
		for (ButtonMenu buttonMenu_ : buttonMenu.getDbSubItems()) {
			// Items without a dbName store nothing, but their children are still visited below.
			if(buttonMenu_.dbName == null) ;
			else {
				String optionName = buttonMenu_.dbName;
				D.w("optionName=" + optionName);
				// An empty name or a null value throws an Error, so partly saved options may
				// remain in the database.
				if(optionName.length() == 0)
					throw new Error("Invalid optionName=" + optionName);
				String optionValue = buttonMenu_.getDbValue();
				D.w("optionValue=" + optionValue);
				if(optionValue == null)
					throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);
				long optionId = db.addPresetOption(presetId, optionName, optionValue);
				D.w("presetOptionId=" + optionId);
			}
			// Recursion follows hasDbSubItems; this class returns false there, so the presets
			// sub-menu is never walked into.
			if(buttonMenu_.hasDbSubItems()) {
				D.w("save subItems");
				saveOptions(presetId, buttonMenu_);
			}
		}
	}
	private void loadOptions(long presetId, ButtonMenu buttonMenu) {
		for (ButtonMenu buttonMenu_ : buttonMenu.getDbSubItems()) {
			if(buttonMenu_.dbName == null) ;
			else {
				String optionName = buttonMenu_.dbName;
				D.w("optionName=" + optionName);
				if(optionName.length() == 0)
					throw new Error("Invalid optionName=" + optionName);
				MenuPresetsDB.PresetOption presetOption = db.getPresetOption(presetId, optionName);
				D.w("presetOption=" + presetOption);
				// Options the preset does not hold leave the item's current value unchanged, so a
				// preset saved before an option existed still applies.
				if(presetOption == null) ;
				else {
					String optionValue = presetOption.value;
					D.w("optionValue=" + optionValue);
					if(optionValue == null)
						throw new Error("Invalid optionValue=" + optionValue + " for optionName=" + optionName);
					buttonMenu_.setDbValue(optionValue);
					D.w("buttonMenu.getDbValue()=" + buttonMenu_.getDbValue());
				}
			}
			if(buttonMenu_.hasDbSubItems()) {
				D.w("load subItems");
				loadOptions(presetId, buttonMenu_);
			}
		}
	}
	@Override
	protected boolean hasDbSubItems() {
		return false;
	}

	public interface OnPresetLoadedListener {
		public void onPresetLoaded();
	}
}
