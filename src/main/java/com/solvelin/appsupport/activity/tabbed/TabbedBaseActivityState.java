/*
 * State for tabbed activities. It adds no fields to BaseActivityState, only its own
 * serialVersionUID.
 */
package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseActivityState;

public class TabbedBaseActivityState extends BaseActivityState
{
	private static final long serialVersionUID = 7304457929447414583L;

	public TabbedBaseActivityState()
	{
	}
}
