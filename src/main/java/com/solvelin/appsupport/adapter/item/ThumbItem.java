package com.solvelin.appsupport.adapter.item;

import android.content.Context;
import android.os.Parcel;

import java.io.Serializable;

/** A named list or tab item with an optional icon. */
public class ThumbItem implements Serializable
{
    private static final long serialVersionUID = 4127703580314465270L;

    public String name;
    public boolean selected;
    public int iconResId;

    public ThumbItem() {
    }

    public ThumbItem(String name, boolean selected, int iconResId) {
        this.name = name;
        this.selected = selected;
        this.iconResId = iconResId;
    }

    /** @return a Drawable, an Integer resource or theme attribute id, or null for no icon */
    public Object getIcon(Context context) {
        return iconResId != 0 ? Integer.valueOf(iconResId) : null;
    }

    public void readFromParcel(Parcel in) {
        name = in.readString();
        selected = in.readInt() != 0;
        iconResId = in.readInt();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeInt(selected ? 1 : 0);
        out.writeInt(iconResId);
    }
}
