/*
 * Application state for TEApplicationTab tabs that adds one fullscreen flag, false until set; the
 * serialVersionUID fixes its serialized form.
 */
package com.solvelin.texteditor.activities.app;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;

public class TEApplicationState extends TabbedBaseApplicationState<TEApplicationTab>
{
	private static final long serialVersionUID = -1748934436096630286L;

	public boolean isFullscreen = false;

	public TEApplicationState()
	{
	}
}
