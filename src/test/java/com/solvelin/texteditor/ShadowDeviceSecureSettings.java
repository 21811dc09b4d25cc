package com.solvelin.texteditor;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * Stand-in for a device's secure settings: a device always has an ANDROID_ID (D reads it at start), while
 * Robolectric leaves it unset. Registered for every test in robolectric.properties.
 */
@Implements(Settings.Secure.class)
public class ShadowDeviceSecureSettings extends ShadowSettings.ShadowSecure
{
	@Implementation
	protected static String getString(ContentResolver cr, String name)
	{
		String value = ShadowSettings.ShadowSecure.getString(cr, name);
		return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "5a3f0c1d2e4b6a79" : value;
	}
}
