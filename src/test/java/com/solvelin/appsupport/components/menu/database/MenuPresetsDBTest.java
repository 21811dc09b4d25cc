/*
 * Exercises MenuPresetsDB end to end on one database: menus are created by name, presets are added
 * per menu id and options are keyed by preset and name, followed by a rename and a delete.
 */
package com.solvelin.appsupport.components.menu.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuPresetsDBTest {

	@Test
	public void presetsAreStoredPerMenuRenamedAndDeletedWithTheirOptions() {
		MenuPresetsDB db = new MenuPresetsDB(RuntimeEnvironment.getApplication());
		// A menu name the database does not know gives null until generateMenu creates it.
		assertNull(db.getMenu("stylingOptions"));
		long menuId = db.generateMenu("stylingOptions").id;
		long otherMenuId = db.generateMenu("fontOptions").id;
		assertEquals(menuId, db.getMenu("stylingOptions").id);

		long first = db.addMenuPreset(menuId, "Title");
		// Quotes in a name must round-trip unchanged.
		long second = db.addMenuPreset(menuId, "It's \"quoted\"");
		db.addMenuPreset(otherMenuId, "Other");
		db.addPresetOption(first, "Bold", "true");
		db.addPresetOption(first, "Align", "Center");
		db.addPresetOption(second, "Bold", "false");

		// Only this menu's presets come back, in the order they were added.
		List<MenuPresetsDB.MenuPreset> presets = db.getMenuPresets(menuId);
		assertEquals(2, presets.size());
		assertEquals("It's \"quoted\"", presets.get(1).name);
		assertEquals("true", db.getPresetOption(first, "Bold").value);
		assertEquals("false", db.getPresetOption(second, "Bold").value);
		assertNull(db.getPresetOption(second, "Align"));
		// getDetails lists the preset's options as "name: value" lines in the order they were
		// added.
		assertEquals("Bold: true\nAlign: Center", presets.get(0).getDetails(db));

		db.updateMenuPreset(first, "Heading");
		assertEquals("Heading", db.getMenuPresets(menuId).get(0).name);

		// Deleting a preset removes its options too, and leaves the other menu's preset alone.
		db.deleteMenuPreset(first);
		assertEquals(1, db.getMenuPresets(menuId).size());
		assertNull(db.getPresetOption(first, "Bold"));
		assertEquals(1, db.getMenuPresets(otherMenuId).size());
	}
}
