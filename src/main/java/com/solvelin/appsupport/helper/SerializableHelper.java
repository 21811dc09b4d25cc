/*
 * Stores a Parcelable in a Java object stream as a byte array holding a marshalled Parcel, and
 * rebuilds it from those bytes. A null Parcelable also makes the trip.
 */
package com.solvelin.appsupport.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/** Parcelables (also null) inside Java serialization, as marshalled parcel bytes */
public class SerializableHelper {

	public static void writeParcelable(ObjectOutputStream out, Parcelable parcelable) throws IOException {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeParcelable(parcelable, 0);
			// The whole parcel goes out as one byte[] object, and readParcelable reads it back
			// with a single readObject.
			out.writeObject(parcel.marshall());
		} finally {
			// Recycling in finally returns the pooled Parcel even when marshalling or writing
			// throws.
			parcel.recycle();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T readParcelable(ObjectInputStream in) throws IOException, ClassNotFoundException {
		byte[] bytes = (byte[]) in.readObject();
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// The position is reset to 0 so that readParcelable starts at the beginning of the
			// data just unmarshalled.
			parcel.setDataPosition(0);
			return (T) parcel.readParcelable(SerializableHelper.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}
}
