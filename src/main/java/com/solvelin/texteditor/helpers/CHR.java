/*
 * Builds the list of the JVM's installed charsets for a selection list. Each charset becomes one
 * row with a group label taken from a fixed name table, a subtitle joining its canonical name and
 * aliases, and its canonical name as the value. getAvailableCharsets gathers these rows as
 * CharsetData records, sorts them by label and then by subtitle, and copies them into three
 * parallel arrays in AvailableCharsets. A caller-supplied automatic row can be placed first.
 * getRegionalName is a stateless lookup used during that pass, and names it does not know come
 * back empty and are labelled "Other".
 */
package com.solvelin.texteditor.helpers;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

public class CHR {


    /**
     * Contains, charset names, alias names and a general sub-title
     * such as Arabic, Baltic, Chinese, Arabic, Hebrew, Indic, Korean, Latvia/Lithuania, Turkish, etc
     * this method will not return auto
     */
    public static AvailableCharsets getAvailableCharsets() {
        // Passing null as the label means the arrays hold only installed charsets, with no leading
        // automatic row.
        return getAvailableCharsets(null, null);
    }

    /**
     * Contains, charset names, alias names and a general sub-title
     * such as Arabic, Baltic, Chinese, Arabic, Hebrew, Indic, Korean, Latvia/Lithuania, Turkish, etc
     * if auto_label is null, no auto entry will be added to the list
     */
    public static AvailableCharsets getAvailableCharsets(String auto_label, String auto_value) {

        AvailableCharsets wrapper = new AvailableCharsets();

        // The map is keyed by canonical name, but its ordering is discarded by the label sort
        // below.
        SortedMap<String, Charset> charsets = Charset.availableCharsets();

        List<CharsetData> data = new ArrayList<>();
        for (String key : charsets.keySet()) {
            Charset charset = charsets.get(key);
            // Rows are only built for keys that map to a non-null Charset, so the array length
            // follows the number of rows built here.
            if (charset != null) {
                // The canonical name is the first item of the subtitle and also the stored value.
                final String value = charset.name();
                List<String> name_list = new ArrayList<>();
                name_list.add(value);
                Set<String> set = charset.aliases();
                for (String shortname : set) {
                    // Aliases equal to the canonical name apart from letter case are dropped so
                    // the subtitle does not repeat it. For canonical "UTF-8", an alias "utf-8"
                    // would be skipped while "UTF8" stays. Alias order comes from a Set, so the
                    // order after the first name is not fixed.
                    if (!shortname.equalsIgnoreCase(value)) {
                        name_list.add(shortname);
                    }
                }
                // The lookup is exact and case-sensitive, so it must be given the canonical name
                // rather than an alias.
                String label = getRegionalName(value);
                // An empty result means the table has no group for this charset, so it is shown
                // under "Other".
                if (label.length() <= 0) {
                    label = "Other";
                }
                String subtitle = "";
                // Joins the names with ", ". The separator is added only once the subtitle is
                // non-empty, so ["A", "B", "C"] gives "A, B, C" with no leading comma.
                for (int i2 = 0; i2 < name_list.size(); i2++) {
                    String name = name_list.get(i2);
                    if (subtitle.length() > 0) {
                        subtitle += ", ";
                    }
                    subtitle += name;
                }
                data.add(new CharsetData(
                        label,
                        subtitle,
                        charset.name()
                ));
            }
        }

        // Sorts case-insensitively by label, then by subtitle. Because each subtitle starts with
        // the canonical name, charsets within one group end up ordered mainly by name.
        Collections.sort(data, new Comparator<CharsetData>() {
            @Override
            public int compare(CharsetData data1, CharsetData data2) {
                // A shorter label that is a prefix of another sorts first, so "Latin" comes before
                // "Latin: Baltic", and each sub-group follows its parent group. "Other" is not
                // special-cased and only lands after the "Latin" groups because of alphabetical
                // order.
                int cmp = data1.label.compareToIgnoreCase(data2.label);
                if (cmp == 0) {
                    cmp = data1.subtitle.compareToIgnoreCase(data2.subtitle);
                }
                return cmp;
            }
        });

        // One extra slot is reserved when an automatic row is requested, so that row sits at index
        // 0 and the charsets are shifted by one.
        int size = data.size();
        int index = 0;
        if (auto_label != null) {
            size++;
        }
        // The three arrays share one index: position i in each describes the same row.
        wrapper.entries = new CharSequence[size];
        wrapper.entrySubtitles = new CharSequence[size];
        wrapper.entryValues = new CharSequence[size];
        // The automatic row sets only a label and a value, so entrySubtitles[0] stays null. The
        // value is stored as given, even if it is null.
        if (auto_label != null) {
            wrapper.entries[index] = auto_label;
            wrapper.entryValues[index] = auto_value;
            index++;
        }
        // Copies the sorted rows after any automatic row. For example, 40 charsets plus an
        // automatic row give arrays of length 41, with the charsets at indexes 1 to 40.
        for (int i = 0; i < data.size(); i++) {
            CharsetData cd = data.get(i);
            wrapper.entries[index] = cd.label;
            wrapper.entrySubtitles[index] = cd.subtitle;
            wrapper.entryValues[index] = cd.value;
            index++;
        }

        return wrapper;
    }

    /**
     * Maps a canonical charset name to a group label by exact string comparison, and the first
     * match wins. Each test is written as literal.equals(name), so a null name does not throw and
     * simply falls through to the empty result.
     */
    public static String getRegionalName(String name) {

        if ("cp851".equals(name)) {
            return "Greek";
        } else if ("IBM869".equals(name)) {
            return "Greek";
        } else if ("ISO-8859-7".equals(name)) {
            return "Greek";
        } else if ("windows-1253".equals(name)) {
            return "Greek";
        } else if ("x-IBM737".equals(name)) {
            return "Greek";
        } else if ("x-IBM875".equals(name)) {
            return "Greek";
        } else if ("x-mac-greek".equals(name)) {
            return "Greek";
        } else if ("hp-roman8".equals(name)) {
            return "Latin";
        } else if ("IBM00858".equals(name)) {
            return "Latin";
        } else if ("IBM1047".equals(name)) {
            return "Latin";
        } else if ("IBM500".equals(name)) {
            return "Latin";
        } else if ("IBM870".equals(name)) {
            return "Latin";
        } else if ("UTF-16".equals(name)) {
            return "Latin";
        } else if ("UTF-16BE".equals(name)) {
            return "Latin";
        } else if ("UTF-16LE".equals(name)) {
            return "Latin";
        } else if ("UTF-32".equals(name)) {
            return "Latin";
        } else if ("UTF-32BE".equals(name)) {
            return "Latin";
        } else if ("UTF-32LE".equals(name)) {
            return "Latin";
        } else if ("x-UTF-16LE-BOM".equals(name)) {
            return "Latin";
        } else if ("IBM775".equals(name)) {
            return "Latin: Baltic";
        } else if ("ISO-8859-4".equals(name)) {
            return "Latin: Baltic";
        } else if ("windows-1257".equals(name)) {
            return "Latin: Baltic";
        } else if ("ISO-8859-14".equals(name)) {
            return "Latin: Celtic";
        } else if ("IBM852".equals(name)) {
            return "Latin: Central European";
        } else if ("ISO-8859-2".equals(name)) {
            return "Latin: Central European";
        } else if ("windows-1250".equals(name)) {
            return "Latin: Central European";
        } else if ("x-mac-centraleurroman".equals(name)) {
            return "Latin: Central European";
        } else if ("IBM277".equals(name)) {
            return "Latin: Denmark-Norway";
        } else if ("IBM01142".equals(name)) {
            return "Latin: Denmark-Norway";
        } else if ("ISO-8859-13".equals(name)) {
            return "Latin: Estonian";
        } else if ("x-IBM1122".equals(name)) {
            return "Latin: Estonian";
        } else if ("x-IBM922".equals(name)) {
            return "Latin: Estonian";
        } else if ("IBM01147".equals(name)) {
            return "Latin: France";
        } else if ("IBM297".equals(name)) {
            return "Latin: France";
        } else if ("IBM863".equals(name)) {
            return "Latin: French Canadian";
        } else if ("IBM273".equals(name)) {
            return "Latin: Germany";
        } else if ("IBM01141".equals(name)) {
            return "Latin: Germany";
        } else if ("IBM01149".equals(name)) {
            return "Latin: Icelandic";
        } else if ("IBM861".equals(name)) {
            return "Latin: Icelandic";
        } else if ("IBM871".equals(name)) {
            return "Latin: Icelandic";
        } else if ("IBM01148".equals(name)) {
            return "Latin: International";
        } else if ("IBM01144".equals(name)) {
            return "Latin: Italy";
        } else if ("IBM280".equals(name)) {
            return "Latin: Italy";
        } else if ("IBM278".equals(name)) {
            return "Latin: Finland-Sweden";
        } else if ("IBM01143".equals(name)) {
            return "Latin: Finland-Sweden";
        } else if ("x-IBM1112".equals(name)) {
            return "Latin: Latvia, Lithuania";
        } else if ("IBM865".equals(name)) {
            return "Latin: Nordic";
        } else if ("IBM860".equals(name)) {
            return "Latin: Portuguese";
        } else if ("ISO-8859-3".equals(name)) {
            return "Latin: S-E Europe";
        } else if ("IBM01145".equals(name)) {
            return "Latin: Spain";
        } else if ("IBM284".equals(name)) {
            return "Latin: Spain";
        } else if ("IBM1026".equals(name)) {
            return "Latin: Turkish";
        } else if ("IBM857".equals(name)) {
            return "Latin: Turkish";
        } else if ("ISO-8859-9".equals(name)) {
            return "Latin: Turkish";
        } else if ("windows-1254".equals(name)) {
            return "Latin: Turkish";
        } else if ("x-mac-turkish".equals(name)) {
            return "Latin: Turkish";
        } else if ("IBM01146".equals(name)) {
            return "Latin: UK";
        } else if ("IBM285".equals(name)) {
            return "Latin: UK";
        } else if ("Adobe-Standard-Encoding".equals(name)) {
            return "Latin: US";
        } else if ("BOCU-1".equals(name)) {
            return "Latin: US";
        } else if ("CESU-8".equals(name)) {
            return "Latin: US";
        } else if ("IBM437".equals(name)) {
            return "Latin: US";
        } else if ("SCSU".equals(name)) {
            return "Latin: US";
        } else if ("US-ASCII".equals(name)) {
            return "Latin: US";
        } else if ("UTF-7".equals(name)) {
            return "Latin: US";
        } else if ("UTF-8".equals(name)) {
            return "Latin: US";
        } else if ("IBM01140".equals(name)) {
            return "Latin: US-Canada";
        } else if ("IBM037".equals(name)) {
            return "Latin: US-Canada";
        } else if ("IBM850".equals(name)) {
            return "Latin: Western European";
        } else if ("ISO-8859-1".equals(name)) {
            return "Latin: Western European";
        } else if ("ISO-8859-10".equals(name)) {
            return "Latin: Western European";
        } else if ("ISO-8859-15".equals(name)) {
            return "Latin: Western European";
        } else if ("macintosh".equals(name)) {
            return "Latin: Western European";
        } else if ("windows-1252".equals(name)) {
            return "Latin: Western European";
        } else if ("windows-1258".equals(name)) {
            return "Latin: Vietnamese";
        } else if ("IBM855".equals(name)) {
            return "Cyrillic";
        } else if ("IBM866".equals(name)) {
            return "Cyrillic";
        } else if ("ISO-8859-5".equals(name)) {
            return "Cyrillic";
        } else if ("KOI8-R".equals(name)) {
            return "Cyrillic";
        } else if ("KOI8-U".equals(name)) {
            return "Cyrillic";
        } else if ("windows-1251".equals(name)) {
            return "Cyrillic";
        } else if ("x-IBM1025".equals(name)) {
            return "Cyrillic";
        } else if ("x-mac-cyrillic".equals(name)) {
            return "Cyrillic";
        } else if ("x-IBM1123".equals(name)) {
            return "Cyrillic: Ukraine";
        } else if ("x-IBM1124".equals(name)) {
            return "Cyrillic: Ukraine";
        } else if ("IBM420".equals(name)) {
            return "Arabic";
        } else if ("IBM864".equals(name)) {
            return "Arabic";
        } else if ("ISO-8859-6".equals(name)) {
            return "Arabic";
        } else if ("windows-1256".equals(name)) {
            return "Arabic";
        } else if ("IBM868".equals(name)) {
            return "Arabic: Pakistan";
        } else if ("IBM918".equals(name)) {
            return "Arabic: Pakistan";
        } else if ("x-IBM1006".equals(name)) {
            return "Arabic: Pakistan";
        } else if ("x-IBM1097".equals(name)) {
            return "Arabic: Persian";
        } else if ("x-IBM1098".equals(name)) {
            return "Arabic: Persian";
        } else if ("IBM424".equals(name)) {
            return "Hebrew";
        } else if ("IBM862".equals(name)) {
            return "Hebrew";
        } else if ("ISO-8859-8".equals(name)) {
            return "Hebrew";
        } else if ("windows-1255".equals(name)) {
            return "Hebrew";
        } else if ("x-IBM856".equals(name)) {
            return "Hebrew";
        } else if ("x-ISCII91".equals(name)) {
            return "Indic";
        } else if ("x-iscii-be".equals(name)) {
            return "Indic: Bengali";
        } else if ("x-iscii-gu".equals(name)) {
            return "Indic: Gujarati";
        } else if ("x-iscii-ka".equals(name)) {
            return "Indic: Kannada";
        } else if ("x-iscii-ma".equals(name)) {
            return "Indic: Malayalam";
        } else if ("x-iscii-or".equals(name)) {
            return "Indic: Oriya";
        } else if ("x-iscii-pa".equals(name)) {
            return "Indic: Punjabi";
        } else if ("x-iscii-ta".equals(name)) {
            return "Indic: Tamil";
        } else if ("x-iscii-te".equals(name)) {
            return "Indic: Telugu";
        } else if ("IBM-Thai".equals(name)) {
            return "Indic: Thai";
        } else if ("TIS-620".equals(name)) {
            return "Indic: Thai";
        } else if ("x-IBM874".equals(name)) {
            return "Indic: Thai";
        } else if ("x-iso-8859-11".equals(name)) {
            return "Indic: Thai";
        } else if ("GB18030".equals(name)) {
            return "Chinese";
        } else if ("HZ-GB-2312".equals(name)) {
            return "Chinese";
        } else if ("Big5".equals(name)) {
            return "Chinese (Traditional)";
        } else if ("Big5-HKSCS".equals(name)) {
            return "Chinese (Traditional)";
        } else if ("x-IBM937".equals(name)) {
            return "Chinese (Traditional)";
        } else if ("x-MS950-HKSCS".equals(name)) {
            return "Chinese (Traditional)";
        } else if ("x-IBM950".equals(name)) {
            return "Chinese: Hong Kong, Taiwan";
        } else if ("x-IBM964".equals(name)) {
            return "Chinese: Taiwan";
        } else if ("GBK".equals(name)) {
            return "Chinese: Simplified";
        } else if ("x-IBM935".equals(name)) {
            return "Chinese: Simplified";
        } else if ("EUC-JP".equals(name)) {
            return "Japanese";
        } else if ("ISO-2022-JP".equals(name)) {
            return "Japanese";
        } else if ("ISO-2022-JP-1".equals(name)) {
            return "Japanese";
        } else if ("IBM290".equals(name)) {
            // Because "Japanese" is a prefix of this label, IBM290 sorts after all the plain
            // "Japanese" rows rather than among them.
            return "Japanese: katakana";
        } else if ("Shift_JIS".equals(name)) {
            return "Japanese";
        } else if ("x-IBM33722".equals(name)) {
            return "Japanese";
        } else if ("x-IBM930".equals(name)) {
            return "Japanese";
        } else if ("x-IBM939".equals(name)) {
            return "Japanese";
        } else if ("x-IBM942".equals(name)) {
            return "Japanese";
        } else if ("x-IBM943".equals(name)) {
            return "Japanese";
        } else if ("cp1363".equals(name)) {
            return "Korean";
        } else if ("EUC-KR".equals(name)) {
            return "Korean";
        } else if ("ISO-2022-KR".equals(name)) {
            return "Korean";
        } else if ("x-IBM933".equals(name)) {
            return "Korean";
        } else if ("x-IBM949".equals(name)) {
            return "Korean";
        } else if ("x-IBM949C".equals(name)) {
            return "Korean";
        } else if ("x-IBM970".equals(name)) {
            return "Korean";
        } else {
            return "";
        }
    }

    /**
     * A temporary record that holds one row while sorting. Its fields have package access so the
     * comparator can read them directly.
     */
    private static class CharsetData {
        String label, subtitle, value;

        public CharsetData(String label, String subtitle, String value) {
            this.label = label;
            this.subtitle = subtitle;
            this.value = value;
        }
    }

    /**
     * Result holder filled by getAvailableCharsets. The arrays stay null until that method assigns
     * them, and they always have equal lengths when returned.
     */
    public static class AvailableCharsets {
        /**
         * Group labels, or the caller's automatic label at index 0.
         */
        public CharSequence [] entries;
        /**
         * Comma-joined canonical name and aliases, which is null for the automatic row.
         */
        public CharSequence [] entrySubtitles;
        /**
         * Canonical charset names, or the caller's automatic value at index 0.
         */
        public CharSequence [] entryValues;
    }

}
