/*
 * Describes one file for the editor, identified by a Uri, with its display name split into name,
 * base name and extension. Both constructors reject null or empty input with
 * IllegalArgumentException before setting any field. The Uri constructor takes the name from
 * Helper.getUriDisplayName, while the path constructor parses the path itself and derives the Uri
 * through IS.getPathUri. Equality compares only the Uri.
 */
package com.solvelin.texteditor.data;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.adapter.item.Item;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.texteditor.SaveFormat;
import com.solvelin.texteditor.helpers.Helper;
import com.zalvotec.helpers.Str;

public class FileItem extends Item
{
    private static final long serialVersionUID = -6181753930185411048L;

    public Uri uri;

    public String baseName;
    public String extension;

    @Deprecated
    public String filepath;

    public FileItem(Uri uri, Context context)
    {
        if(!isValidUri(uri))
            throw new IllegalArgumentException("uri");

        this.uri = uri;

        String filepath = Helper.getUriDisplayName(context, uri);
        updateFromFilePath(filepath);
    }

    public FileItem(String filepath)
    {
        if(!isValidFilepathOrUriString(filepath))
            throw new IllegalArgumentException("Invalid filepath=" + filepath);

        updateFromFilePath(filepath);
        uri = IS.getPathUri(filepath);
    }

    public static boolean isValidFilepathOrUriString(String path)
    {
        return path != null && path.length() > 0;
    }

    public static boolean isValidUri(Uri uri)
    {
        return uri != null && uri.toString().length() > 0;
    }

    @Override
    public boolean equals(Object other)
    {
        // When uri is null this returns false for every argument, even the item itself.
        return other instanceof FileItem && uri != null && uri.equals(((FileItem) other).uri);
    }

    @Override
    public String toString()
    {
        // name is the field inherited from Item and set by updateFromFilePath.
        return name;
    }

    public void updateFromFilePath(String filepath)
    {
        // The defaults keep the whole path as both name and base name, with no extension; if
        // getFilepathParts returns null for "notes", then name and baseName are "notes" and
        // extension stays null.
        String tempBaseName = filepath, tempName = filepath, tempExtension = null;
        SaveFormat.FilepathParts parts = SaveFormat.getFilepathParts(filepath);
        if(parts != null)
        {
            // Each part replaces its default only when non-empty, so an empty extension from the
            // parser leaves extension null.
            tempName = !Str.isEmpty(parts.filename) ? parts.filename : tempName;
            tempBaseName = !Str.isEmpty(parts.baseName) ? parts.baseName : tempBaseName;
            tempExtension = !Str.isEmpty(parts.extension) ? parts.extension : tempExtension;
        }
        name = tempName;
        baseName = tempBaseName;
        extension = tempExtension;
    }
}
