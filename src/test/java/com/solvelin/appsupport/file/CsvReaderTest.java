/*
 * Checks that CsvReader.getRows splits a small font list into rows and fields, and that the app's
 * resources load.
 */
package com.solvelin.appsupport.file;

import static org.junit.Assert.assertEquals;


import org.robolectric.RuntimeEnvironment;

import com.solvelin.texteditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CsvReaderTest
{
    @Test
    public void fontListRowsKeepQuotedCommasAndLineBreaks()
    {
        // CRLF and LF both end a row, the trailing newline adds no empty row, and a quoted field
        // keeps its comma with doubled quotes read as one, which gives three rows including the
        // header.
        List<List<String>> rows = CsvReader.getRows("name,file\r\n\"Serif, \"\"Book\"\"\",serif.ttf\nMono,mono.ttf\n");
        assertEquals(3, rows.size());
        assertEquals(Arrays.asList("Serif, \"Book\"", "serif.ttf"), rows.get(1));
        assertEquals(Arrays.asList("Mono", "mono.ttf"), rows.get(2));
        assertEquals("Text Editor", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
