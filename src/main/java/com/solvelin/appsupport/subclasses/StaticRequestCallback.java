package com.solvelin.appsupport.subclasses;

import android.app.Activity;
import android.content.Intent;

import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.debug.SerializableListener;

/**
 * Result callback of BaseActivity.startActivityForResult(Intent, StaticRequestCallback). It is kept in the
 * activity state, so it survives the activity being recreated: write it in a static context only.
 */
public abstract class StaticRequestCallback<A extends BaseActivity> extends SerializableListener
{
	private static final long serialVersionUID = -6026441709306208417L;

	public void onComplete(A activity, int resultCode, Intent data)
	{
		if(resultCode == Activity.RESULT_OK)
			onSuccess(activity, data);
	}

	public void onSuccess(A activity, Intent data)
	{
	}
}
