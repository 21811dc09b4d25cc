package com.solvelin.appsupport.activity.state;

import java.io.Serializable;

/**
 * Base of the activity and application states; tells how the state is persisted.
 */
public abstract class BaseState implements Serializable
{
	private static final long serialVersionUID = 3816093563417043617L;

	public BaseState()
	{
	}

	/** 1 = serializable (the default), 2 = parcelable */
	public byte getPersistenceMethod()
	{
		return 1;
	}

	public String getPropertiesDebug()
	{
		return getClass().getSimpleName() + ": persistenceMethod=" + getPersistenceMethod();
	}
}
