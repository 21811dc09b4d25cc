/*
 * Serializable per-activity state: screen orientation, a recreated flag, a pending
 * document-selection listener and a sparse array of request callbacks keyed by int. Static helpers
 * move a state object in and out of a Bundle or an Intent. Each write stores the state's
 * getPersistenceMethod() byte under a companion key, then the object under the caller's key. Each
 * read looks up that byte first to choose the matching getter. Write and read must therefore use
 * the same key, and a missing or unknown byte makes a read throw.
 */
package com.solvelin.appsupport.activity.state;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.debug.SerializableListener;

public class BaseActivityState extends BaseState
{
	/**
	 * Serial ID
	 */
	private static final long serialVersionUID = 5280176261355715928L;


	/**
	 * Appended to the caller's key to form the companion key; for key "state" the method byte is
	 * stored under "state:serializationMethod".
	 */
	private static final String SERIALIZATION_METHOD_SUFFIX = ":serializationMethod";

	public BaseActivityState()
	{
	}

	/**
	 * Being a SerializableListener, the selection callback can live inside the persisted state;
	 * the activity is passed in at call time rather than stored in the listener.
	 */
	public static abstract class OnDocumentSelectedSerializableListener extends SerializableListener
	{
		private static final long serialVersionUID = -1183614423633892121L;

		public abstract void onFileSelected(BaseActivity activity, Uri doc);
	}

	/**
	 * Stays ORIENTATION_UNDEFINED until some code assigns a real orientation.
	 */
	public int screenOrientation = Configuration.ORIENTATION_UNDEFINED;
	public boolean recreated = false;
	public OnDocumentSelectedSerializableListener onDocumentSelectedListener;
	/**
	 * Final and created inline, so every state instance starts with an empty array that survives
	 * serialization together with the state.
	 */
	public final SerializableSparseArray<StaticRequestCallback> requestCallbacks = new SerializableSparseArray<>();

	/** Writes the current state object to the bundle; 1 = serializable, 2 = parcelable */
	public static void writeStateToBundle(BaseActivityState state, Bundle outState, String key)
	{
		// The method byte is put into the bundle before the switch, so an unsupported value leaves
		// the byte written even though the method then throws.
		final byte serializationMethod = state.getPersistenceMethod();
		outState.putByte(key + SERIALIZATION_METHOD_SUFFIX, serializationMethod);
		switch(serializationMethod)
		{
			case 1:
				outState.putSerializable(key, state);
				break;
			case 2:
				// A PARCELABLE method on a class that is not Parcelable fails fast here rather
				// than with a ClassCastException in the cast below.
				if(!(state instanceof Parcelable))
					throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state);
				outState.putParcelable(key, (Parcelable) state);
				break;
			default:
				throw new IllegalStateException("Unexpected persistence method: " + serializationMethod);
		}
	}

	/** Restores the state object from persisted bundle */
	public static <S extends BaseActivityState> S readStateFromBundle(Bundle inState, String key)
	{
		// Bundle.getByte yields 0 when the companion key is absent, which falls to the default
		// branch and throws.
		final byte serializationMethod = inState.getByte(key + SERIALIZATION_METHOD_SUFFIX);

		S state = null;
		switch(serializationMethod)
		{
			case 1:
				state = (S) inState.getSerializable(key);
				break;
			case 2:
				state = (S) inState.getParcelable(key);
				break;
			default:
				throw new IllegalStateException("Unexpected persistence method: " + serializationMethod);
		}
		// A method byte present without its object, or stored as null, is reported here instead of
		// returning null to the caller.
		if(state == null)
			throw new IllegalStateException("State object was read as null");
		return state;
	}

	/** @see #writeStateToBundle(BaseActivityState, Bundle, String) */
	public static void writeStateToIntent(BaseActivityState state, Intent intent, String key)
	{
		final byte serializationMethod = state.getPersistenceMethod();
		// serializationMethod is a byte, so this picks the byte overload of putExtra, which
		// readStateFromIntent reads back with getByteExtra.
		intent.putExtra(key + SERIALIZATION_METHOD_SUFFIX, serializationMethod);
		switch(serializationMethod)
		{
			case 1:
				intent.putExtra(key, state);
				break;
			case 2:
				// Unlike the bundle variant there is no instanceof check, so a state that is not
				// Parcelable fails at this cast with a ClassCastException.
				intent.putExtra(key, (Parcelable) state);
				break;
			default:
				throw new IllegalStateException("Unexpected persistence method: " + serializationMethod);
		}
	}

	/** @see #readStateFromBundle(Bundle, String) */
	public static <S extends BaseActivityState> S readStateFromIntent(Intent intent, String key)
	{
		// The -1 fallback for a missing companion key matches neither case and ends in the default
		// branch's exception.
		final byte serializationMethod = intent.getByteExtra(key + SERIALIZATION_METHOD_SUFFIX, (byte)-1);
		S state = null;
		switch(serializationMethod)
		{
			case 1:
				state = (S) intent.getSerializableExtra(key);
				break;
			case 2:
				state = (S) intent.getParcelableExtra(key);
				break;
			default:
				throw new IllegalStateException("Unexpected persistence method: " + serializationMethod);
		}
		if(state == null)
			throw new IllegalStateException("State object was read as null");
		return state;
	}
}
