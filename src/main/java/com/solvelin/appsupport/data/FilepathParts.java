package com.solvelin.appsupport.data;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The parts of a file path split by a pattern whose group 1 is the directory with its trailing
 * separator, group 2 the base name and group 3 the extension with its leading dot (1 and 3 optional).
 */
public class FilepathParts
{
    /** filename is the base name with its extension, without the directory. */
    public String filename, baseName, extension;

    /** @return null if filepath is null or does not match */
    public static FilepathParts getFilepathParts(Pattern pattern, String filepath) {
        if (filepath == null)
            return null;
        Matcher m = pattern.matcher(filepath);
        if (!m.matches())
            return null;
        FilepathParts parts = new FilepathParts();
        String dotExtension = m.group(3);
        parts.baseName = m.group(2);
        parts.extension = dotExtension != null ? dotExtension.substring(1) : null;
        parts.filename = parts.baseName + (dotExtension != null ? dotExtension : "");
        return parts;
    }
}
