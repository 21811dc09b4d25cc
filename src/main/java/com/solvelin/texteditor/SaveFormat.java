/*
 * Lists the formats text can be saved as, each with a MIME type, a minimum API level and file
 * extensions whose first entry is the default. It also splits file paths into directory, name and
 * extension.
 */
package com.solvelin.texteditor;

import com.zalvotec.helpers.Str;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public enum SaveFormat {

	TXT("text/plain", 0, "txt"),
	HTML("text/html", 0, "txt.html", "txt.htm");

	public String mimeType;
	public int minApiLevelSupport;
	public String[] extensions; // default extension is extensions[0]

	/**
	 * Groups: 1 = path including trailing separator (optional), 2 = filename, 3 = extension including leading '.'
	 */
	public final static Pattern PATH_FILENAME_EXTENSION_PATTERN = Pattern.compile("^(.*[/\\\\])?+(.*?)([.][^./\\\\]+|[.]txt[.]html?)$", Pattern.CASE_INSENSITIVE);

	/** @return null if filepath is null or has no extension */
	public static FilepathParts getFilepathParts(String filepath) {
		if (filepath != null) {
			Matcher m = SaveFormat.PATH_FILENAME_EXTENSION_PATTERN.matcher(filepath);
			// Matching is case-insensitive, and the second alternative makes a double extension
			// one unit. "/notes/a.TXT.html" gives path "/notes/", filename "a", extensionSuffix
			// ".TXT.html" and extension "TXT.html". A name with no dot does not match.
			if (m.matches()) {
				FilepathParts parts = new FilepathParts();
				parts.path = m.group(1); // path
				parts.filename = m.group(2);
				parts.extension = Str.isEmpty(m.group(3)) ? m.group(3) : m.group(3).substring(1); // extension
				parts.extensionSuffix = m.group(3);
				return parts;
			}
		}
		return null;
	}

	public static class FilepathParts {
		public String path;
		public String filename;
		public String extension; // without leading '.'
		public String extensionSuffix; // leading '.' ....
	}

	SaveFormat(String mimeType, int minApiLevelSupport, String... extensions) {
		this.mimeType = mimeType;
		this.minApiLevelSupport = minApiLevelSupport;
		this.extensions = extensions;
	}

	public String getDefaultExtension() {
		return extensions[0];
	}

}
