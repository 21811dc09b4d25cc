package com.solvelin.appsupport.activity.tabbed;

import android.os.Parcel;

import com.solvelin.appsupport.activity.state.BaseApplicationState;
import com.solvelin.appsupport.helper.ParcelHelper;

import java.util.ArrayList;

/**
 * Holds the global application state, including the list of open tabs.
 *
 * @param <T> declare the Tab class to be used (to preserve typing)
 */
public class TabbedBaseApplicationState<T extends TabbedBaseApplicationTab> extends BaseApplicationState
{
	private static final long serialVersionUID = -6327177535788702799L;
	/**
	 * Final and filled in place by readFromParcel; getTabs returns this live list, so changes made
	 * through it are what gets written.
	 */
	private final ArrayList<T> tabs = new ArrayList<>();

	public TabbedBaseApplicationState()
	{
		super();
	}

	/**
	 * The field initializer has already created tabs when readFromParcel runs, so the list is
	 * never null here.
	 */
	protected TabbedBaseApplicationState(Parcel in)
	{
		super();
		readFromParcel(in);
	}

	// OPEN EDITORS MANAGEMENT
	public ArrayList<T> getTabs()
	{
		return tabs;
	}

	/**
	 * Read data from the Parcel into this object.
	 *
	 * @param in
	 */
	public void readFromParcel(Parcel in)
	{
		ParcelHelper.readGenericList(in, tabs);
	}

	/**
	 * Write the data of this object into the Parcel.
	 *
	 * @param out
	 * @param flags
	 */
	public void writeToParcel(Parcel out, int flags)
	{
		// Must stay symmetric with readFromParcel so a written list reads back the same.
		ParcelHelper.writeGenericList(out, tabs);
	}

	@Override
	public String getPropertiesDebug()
	{
		return super.getPropertiesDebug() + ", tabs=" + tabs;
	}

	@Override
	public String toString()
	{
		return "TabbedBaseApplicationState{" + ", tabs=" + tabs + "}";
	}

}
