/*
 * Writes a List to a Parcel as a count followed by each item, and reads it back into a caller's
 * list.
 */
package com.solvelin.appsupport.helper;

import android.os.Parcel;

import java.util.List;

/** Lists of any parcel-writable values (Parcelable, Serializable, ...) */
public class ParcelHelper {

	public static <T> void writeGenericList(Parcel out, List<T> list) {
		// The count comes first so readGenericList knows how many values to read.
		out.writeInt(list.size());
		for (T item : list)
			out.writeValue(item);
	}

	@SuppressWarnings("unchecked")
	public static <T> void readGenericList(Parcel in, List<T> list) {
		// The list is cleared first, so afterwards it holds only the items read from the parcel.
		list.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++)
			list.add((T) in.readValue(ParcelHelper.class.getClassLoader()));
	}
}
