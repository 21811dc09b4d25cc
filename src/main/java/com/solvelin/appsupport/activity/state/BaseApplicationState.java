package com.solvelin.appsupport.activity.state;

/**
 * The state of the application, persisted by BaseApplication to its state file.
 */
public class BaseApplicationState extends BaseState
{
	private static final long serialVersionUID = -2309624133514917307L;

	public BaseApplicationState()
	{
	}
}
