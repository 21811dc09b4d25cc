/*
 * Decodes byte arrays into strings, finds elements in several array types, and appends to a String
 * array.
 */
package com.solvelin.appsupport.helper;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class AR
{
    public static String getString(byte[] data) {
        if(data == null) {
            return null;
        }
        // A null encoding makes the two-argument version decode with the platform default charset.
        return getString(data, null);
    }

    public static String getString(byte[] data, String encoding) {
        if(data == null) {
            return null;
        }
        try {
            if(encoding != null) {
                return new String(data, encoding);
            } else {
                return new String(data, Charset.defaultCharset() );
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // When the named encoding is unknown, the stack trace is printed and the bytes are
            // decoded with the default charset.
            e.printStackTrace();
            return new String(data);
        }
    }

    public static String getString(Object data) {
        // Only byte[] is decoded. Anything else goes through String.valueOf, so null becomes
        // "null".
        if(data instanceof byte[])
            return getString((byte[])data);
        return String.valueOf(data);
    }

    public static int indexOf(String[] ar, String needle)
    {
        // Returns the first case-insensitive match, or -1 if there is none. Elements must not be
        // null.
        for(int i = 0; i < ar.length; i++)
            if(ar[i].equalsIgnoreCase(needle))
                return i;
        return -1;
    }

    public static int indexOf(Object[] ar, Object needle)
    {
        // Matches by identity (==), not equals, so an equal but separate object is not found.
        for(int i = 0; i < ar.length; i++)
            if(ar[i] == needle)
                return i;
        return -1;
    }

    public static int indexOf(CharSequence[] ar, CharSequence needle)
    {
        for(int i = 0; i < ar.length; i++)
            if(ar[i].toString().equalsIgnoreCase(needle.toString()))
                return i;
        return -1;
    }

    public static int indexOf(int[] array, int needle) {
        for(int i = 0; i < array.length; i++)
            if(array[i] == needle)
                return i;
        return -1;
    }

    public static String[] addToArray(String[] ar, String value)
    {
        // Returns a new array one longer, leaving the input unchanged; for example, ["a"] plus "b"
        // gives ["a", "b"].
        String[] ret = Arrays.copyOf(ar, ar.length + 1);
        ret[ret.length -1] = value;
        return ret;
    }
}
