/*
 * Describes the editor's five save formats: display name, setting value, MIME type and extensions.
 * Static lookups resolve a format from an extension, a path or another instance. They scan
 * values() in a fixed order and return the first match, so the extension "html", shared by two
 * formats, resolves to HTML and not HTML_NATIVE. Capability checks compare by identity against the
 * static instances.
 */
package com.solvelin.texteditor.file;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.helper.DocumentHelper;
import com.solvelin.appsupport.helper.SaveLocationHelper;
import com.solvelin.texteditor.activities.app.TEApplication;
import com.solvelin.texteditor.helpers.Helper;

import java.util.regex.Pattern;

public class SaveFormat extends SaveLocationHelper.FileFormat {
    private static final long serialVersionUID = -8307852516661230654L;
    /**
     * Returns a new array on each call, in the order every lookup relies on.
     */
    public static SaveFormat[] values() {
        return new SaveFormat[]{HTML, RTF, RTD, HTML_NATIVE, TXT};
    }

    /**
     * Returns the display name only when its extension looks like a numbered copy (see below);
     * otherwise returns null, including when no name can be read.
     */
    public static String getFileNameIfWrongExtension(Context ctx, Uri uri) {
        String fileName = DocumentHelper.getUriDisplayName(ctx, uri);
        if (fileName != null) {
            String extension = Helper.extractExtension(fileName);
            if (isNextAvailableWrongExtension(extension))
                return fileName;
        }
        return null;
    }

    /**
     * True when s is a known extension followed by " (", e.g. "rtf (2)"; null gives false.
     */
    public static boolean isNextAvailableWrongExtension(String s) {
        if (s != null)
            for (SaveFormat sf : values())
                for (String ext : sf.getExtensions())
                    if (s.startsWith(ext + " ("))
                        return true;
        return false;
    }

    /**
     * Falls back to TEApplication.UNKNOWN_FORMAT instead of returning null.
     */
    public static SaveFormat getByExtensionOrDefault(final String extension) {
        SaveFormat sf = getByExtension(extension);
        if (sf != null)
            return sf;
        return TEApplication.UNKNOWN_FORMAT;
    }
    /**
     * Exact match ignoring case, so "TXT.HTML" matches HTML's second extension.
     */
    public static SaveFormat getByExtension(final String extension) {
        if (extension != null)
            for (SaveFormat sf : values())
                for (String ext : sf.getExtensions())
                    if (extension.equalsIgnoreCase(ext))
                        return sf;
        return null;
    }
    /**
     * The path is lowercased before the check, e.g. "Notes.RTF" gives RTF; "a.txt.html" ends with
     * ".html", so it gives HTML.
     */
    public static SaveFormat getByPath(final String path) {
        if (path != null)
            for (SaveFormat sf : values())
                for (String ext : sf.getExtensions())
                    if (path.toLowerCase().endsWith("." + ext))
                        return sf;
        return null;
    }
    /**
     * Matches by display name and returns the static instance, so the result passes the == checks
     * in isRich and the others even when the argument is a different object.
     */
    public static SaveFormat getBySaveFormat(final SaveFormat sf) {
        if (sf != null)
            for (SaveFormat sf2 : values())
                if (sf2.name.equals(sf.name))
                    return sf2;
        return null;
    }

    /**
     * Group 1 is the directory up to the last slash or backslash, group 2 the base name and group
     * 3 the extension with its dot. For example, "dir/notes.txt.html" gives "dir/", "notes" and
     * ".txt.html", "a.b.c" gives "a.b" and ".c", and "README" leaves group 3 null.
     */
    public static final Pattern PATH_FILENAME_EXTENSION_PATTERN = Pattern.compile("^(.*[/\\\\])?+(.*?)([.][^./\\\\]+|[.]txt[.]html?)?$", Pattern.CASE_INSENSITIVE);

    /**
     * The same four formats as supportsImages; only TXT is excluded.
     */
    public boolean isRich() {
        return this==RTF || this==RTD || this==HTML || this==HTML_NATIVE;
    }
    public boolean supportsImages() {
        return this==RTF || this==RTD || this==HTML || this==HTML_NATIVE;
    }
    public boolean canBeOpenedInBrowser() {
        return this==HTML || this==HTML_NATIVE || this==TXT;
    }
    public String getName() {
        return settValue;
    }
       
    /**
     * Set from the SettValue argument and returned by getName, e.g. "RTF".
     */
    public String settValue;

    private String[] extensions;
    private int minApiLevelSupport;


    /**
     * Arguments: display name, setting value, MIME type, minimum API level, then the extensions
     * with the default first.
     */
    public static SaveFormat TXT            = new SaveFormat("TXT (plain text)", "TXT", "text/plain", 0, "txt");
    public static SaveFormat HTML_NATIVE    = new SaveFormat("HTML (rich text) native", "HTML_NATIVE", "text/html", 0, "html", "xhtml");
    public static SaveFormat HTML           = new SaveFormat("HTML (rich text, images)", "HTML", "text/html", 0, "html", "txt.html");
    public static SaveFormat RTD            = new SaveFormat("RTD (rich text, images)", "RTD", "application/rtd", 0, "rtd");
    public static SaveFormat RTF            = new SaveFormat("RTF (rich text, images)", "RTF", "application/rtf", 0, "rtf");

    SaveFormat(String name, String SettValue, String mimeType, int minApiLevelSupport, String... exts) {
        this.name = name;
        this.settValue = SettValue;
        this.mimeType = mimeType;
        this.minApiLevelSupport = minApiLevelSupport;
        extensions = exts;
        androidDocumentFormat = true;
    }

    public String[] getExtensions() {
        return extensions;
    }

    @Override
    public String getDefaultExtension() {
        return extensions[0];
    }

    @Override
    public String getSecondaryExtension() {
        // Null when there is only one extension; for HTML it is "txt.html".
        return extensions.length >= 2 ? extensions[1] : null;
    }

    @Override
    public String getExtensionPrefix() {
        // A first extension like "txt.html" would give ".txt"; a dot-free one gives an empty
        // string, as for all five formats here.
        String[] ps = extensions[0].split("\\.");
        return ps.length > 1 ? "." + ps[0] : "";
    }

    @Override
    public String toString() {
        return name;
    }

}
