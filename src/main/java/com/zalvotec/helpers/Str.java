package com.zalvotec.helpers;

import com.solvelin.appsupport.helper.MH;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Str {
    public static boolean eq(String a, String b) {
        return a != null ? a.equals(b) : b == null;
    }
    public static String getPath(String dir, String file) {
        return (!dir.endsWith("/") ? dir+"/" : dir) + file;
    }
    public static String getFileNameNoExt(String file) {
        int e = file.lastIndexOf(".");
        return e>-1 ? file.substring(0,e) : file;
    }
    
    public static <T> String join(String glue, T[] values) {
    	return join(glue, values != null ? Arrays.asList(values) : null, "[", "]");
    }
    public static <T> String join(String glue, T[] values, String prefix, String suffix) {
    	return join(glue, values != null ? Arrays.asList(values) : null, prefix, suffix);
    }
    public static String join(Iterable<?> values) {
    	return join(", ", values, "[", "]");
    }
    public static String join(final String glue, final Iterable<?> values) {
    	return join(glue, values, "[", "]");
    }
    public static String join(String glue, Iterable<?> values, String prefix, String suffix) {
    	if (values == null) return "null";
    	StringBuilder sb = new StringBuilder();
    	if (prefix != null) sb.append(prefix);
    	int i = 0;
        for (Object v : values) {
        	if (i++ > 0) {
        		sb.append(glue);
        	}
        	sb.append(v);
        }
        if (suffix != null) sb.append(suffix);
        return sb.toString();
    }
    public static String join(String glue, String eq, Map<?, ?> map, String prefix, String suffix) {
    	if (map == null) return "null";
    	StringBuilder sb = new StringBuilder();
    	sb.append(prefix);
    	int i = 0;
        for (Map.Entry<?, ?> v : map.entrySet()) {
        	if (i++ > 0) {
        		sb.append(glue);
        	}
        	sb.append(v.getKey());
        	sb.append(eq);
        	sb.append(v.getValue());
        }
        return sb.append(suffix).toString();
    }
    public static String progress(float s, float m) {
    	return Math.round((s*100)/m) + "%";
    }

    public static String capitalize(String str) {
        if (str == null || str.length() == 0) return "";
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }

    public static String octetUnits(long len, int decimals) {
        float l = len;
        float v = l;
        String inv = "";
        if (v > 1024) {
            v = v / 1024;
            inv = "K";
        }
        if (v > 1024) {
            v = v / 1024;
            inv = "M";
        }
        if (v > 1024) {
            v = v / 1024;
            inv = "G";
        }
        int d = decimals - (int)Math.log10(v) - 1;
        d = Math.max(d, 0);
        String r = MH.round(v, d) + " " + inv;
        return r;
    }
    
    /**
     * Shortens a file name to maxLength with ".." in the middle; with keepExtension the extension
     * (from the last '.') stays whole. For example ("a_long_file_name.html", 14, true) gives "a_lo..ame.html".
     */
    public static String shrinkFileName(String name, int maxLength, boolean keepExtension) {
        if (name == null || name.length() <= maxLength)
            return name;
        int dot = name.lastIndexOf('.');
        String ext = keepExtension && dot > 0 && name.length() - dot < maxLength - 4 ? name.substring(dot) : "";
        String base = name.substring(0, name.length() - ext.length());
        int keep = maxLength - ext.length() - 2;
        return base.substring(0, (keep + 1) / 2) + ".." + base.substring(base.length() - keep / 2) + ext;
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * Returns whether the given CharSequence contains only whitespace characters.
     * @param str the CharSequence to check (maybe {@code null}) 
     * @return {@code true} if the CharSequence is {@code null}, empty, or
     * contains only whitespace characters.
     * @see Character#isWhitespace
     * @see #isEmpty(CharSequence)
     */
    public static boolean isWhitespace(CharSequence str) {
      if (!isEmpty(str)) {
        for (int i = 0, len = str.length(); i < len; i++) {
           if (!Character.isWhitespace(str.charAt(i))) return false;
        }
      }
      return true;
    }

	public static String getSafeFilename(String s) {
        String safeFileName = s.replaceAll("[\\?\\\\/:|<>\\*]", " ");
        return safeFileName;
	}

	public static String format(String f, Object... args) {
		return String.format(Locale.ENGLISH, f, args);
	}

    public static String getSafeFilename(String filename, String replacement) {
        filename = removeUnsafeFilenameChars(filename, replacement);
        filename = filename.trim();
        return filename;
    }

    public static String removeUnsafeFilenameChars(String filename, String replacement) {
        filename = filename.replaceAll("[\\x00-\\x1F\"*/:<>?\\\\|\\x7F]", replacement);
        filename = removeInvalidUTF8BMPCharacters(filename, replacement);
        return filename;
    }

    public static String removeInvalidUTF8BMPCharacters(String s, String replacement) {
        if(s == null){
            return null;
        }

        String valid = s.replaceAll("[^\u0000-\uffff]", replacement == null ? "" : replacement);
        Charset inputEncoding=Charset.forName("UTF-8");
        CharsetDecoder charsetDecoder = inputEncoding.newDecoder();
        if(replacement != null){
            charsetDecoder.replaceWith(replacement);
        }
        charsetDecoder.onMalformedInput(CodingErrorAction.REPLACE);
        charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
        ByteBuffer bb = ByteBuffer.wrap(valid.getBytes(inputEncoding));
        CharBuffer cb;
        try {
            cb = charsetDecoder.decode(bb);
        } catch (CharacterCodingException e) {
            throw new RuntimeException(e);
        }
        return cb.toString();
    }

    public static String add(String s, String sep, String a) {
        StringBuilder ret = new StringBuilder();
        String ss = s != null && !s.isEmpty() ? s + sep : "";
        ret.append(ss).append(a);
        return ret.toString();
    }

    public static String cutPrefix(String prefix, String s) {
        if (s == null) return null;
        if (s.startsWith(prefix)) {
            s = s.substring(prefix.length());
        }
        return s;
    }

    public static String cutSuffix(String s, String suffix) {
        if (s == null) return null;
        if (s.endsWith(suffix)) {
            s = s.substring(0, s.length() - suffix.length());
        }
        return s;
    }
    
    public static String decode(String str) {
        if (str == null) return null;
        String result = null;
        try {
            result = URLDecoder.decode(str, "UTF-8");
        } catch (Throwable th) {
            th.printStackTrace();
            result = str;
        }
        return result;
    }

	public static String findFirstMatch(String regex, String s) {
		if (regex == null || s == null) return null;
		try {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(s);
			if (m.find()) {
				return m.group();
			}
		} catch(PatternSyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

    public static String substring(final String s, int start, int end) {
        if (start < 0) start = 0;
        int len = s.length();
        if (end > len) end = len;
        final String res = s.substring(start, end);
        return res;
    }

    public static String encode(String s) {
        try {
            return URLEncoder.encode(s,"UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

	public static String highlightPosition(final String s, int pos) {
		final int CONTEXT = 100;
		int CA = Math.min(CONTEXT, pos);
		int CB = Math.min(CONTEXT, s.length()-pos-1);
		return "..." +
			s.substring(pos-CA, pos) +
			">>" +
			s.charAt(pos) +
			"<<" +
			s.substring(pos+1,pos+1+CB) +
			"..."
			;
	}

    public static String addSuffixIfMissing(String s, String a) {
        if (s.endsWith(a)) return s;
        return s+a;
    }

}
