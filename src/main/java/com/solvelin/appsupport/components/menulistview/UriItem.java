/*
 * Holds a Uri together with a display name split at the last dot into base name and extension,
 * filling missing parts lazily. Identity is the Uri alone: an item whose Uri is null equals
 * nothing, itself included, and hashes to 0. The Uri is transient, so custom serialization writes
 * and reads it through SerializableHelper after the default fields, and turns any failure there
 * into an Error.
 */
package com.solvelin.appsupport.components.menulistview;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.adapter.asyncthumbnail.AsyncThumbnailItem;
import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.SerializableHelper;
import com.zalvotec.analytics.A;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class UriItem extends AsyncThumbnailItem implements Serializable {

    private static final long serialVersionUID = -216600654522764189L;
    protected String extension, baseName;

    public transient Uri uri;

    public String getFilename() {
        String ext = getExtension();
        // No dot is added when there is no extension.
        return getBaseName() + ((ext != null) ? "." + ext : "");
    }

    /**
     * Without update_name the old name, base name and extension stay, even though they may not
     * match the new Uri.
     */
    public void set(Context context, Uri uri, boolean update_name) {
        this.uri = uri;

        if (update_name)
            updateName(context);
    }

    public void updateNameAndRelated(Context context) {
        updateName(context);
        if (name == null) {
            name = "Unknown";
        }
        // Called only to fill baseName and extension as a side effect.
        getBaseName();
        getExtension();
    }

    /**
     * If the lookup throws, the error is printed and the previous name and parts stay.
     */
    public void updateName(Context context) {
        try {
            name = DocumentHelper.getUriDisplayName(context, uri);
            updateBaseNameAndExtension();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void updateBaseNameAndExtension() {
        // A null name is reported as a non-fatal error and replaced, so later calls always have a
        // name to split.
        if (name == null) {
            A.sendNonFatalException(new Error("Invalid state: name=" + name));
            name = "Unknown";
        }

        String tmp_name = name;
        // For example, "archive.tar.gz" gives base "archive.tar" and extension "gz", ".bashrc"
        // gives an empty base, and "README" gives a null extension.
        int pos = name.lastIndexOf('.');
        if (pos > -1) {
            baseName = tmp_name.substring(0, pos);
            extension = tmp_name.substring(pos + 1);
        } else {
            baseName = tmp_name;
            extension = null;
        }
    }

    public String getName(Context context) {
        if (this.name == null) {
            updateName(context);
        }
        return this.name;
    }

    public String getBaseName() {
        if (this.baseName == null) {
            updateBaseNameAndExtension();
        }
        return baseName;
    }

    public String getExtension() {
        // A name without a dot leaves extension null, so each call splits the name again.
        if (this.extension == null) {
            updateBaseNameAndExtension();
        }
        return extension;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof UriItem) {
            UriItem other = (UriItem) obj;
            if (this.uri != null) {
                if (this.uri.equals(other.uri))
                    return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    public String toString() {
        return "UriItem{" +
                ", name=" + name +
                ", uri=" + uri +
                ", baseName='" + baseName + '\'' +
                ", extension='" + extension + '\'' +
                '}';
    }

    /* for Serializable support */
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Default fields first, then the Uri; readObject must read them in this same order.
        out.defaultWriteObject();

        try {
            SerializableHelper.writeParcelable(out, uri);
        } catch (Throwable th) {
            throw new Error(th);
        }
    }

    /* for Serializable support */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        try {
            this.uri = SerializableHelper.readParcelable(in);
        } catch (Throwable th) {
            throw new Error(th);
        }
    }
}
