package com.solvelin.appsupport.file;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses CSV text into a grid in which each cell contains a {@link String} read from the text
 */
public class CsvReader
{
    /**
     * Parses CSV text into rows and columns, supporting commas, linebreaks, and quoted values
     *
     * @param  csvContent  The CSV text to parse
     *
     * @return             Every cell in the returned list of rows contains the {@link String}
     *                     found inside it
     */
    public static List<List<String>> getRows(String csvContent)
    {
        List<List<String>> rows = new ArrayList<>();
        if (csvContent == null || csvContent.isEmpty())
            return rows;

        List<String> rowParts = new ArrayList<>();
        StringBuilder cellPart = new StringBuilder();
        boolean insideQuotedSection = false;

        int i = 0;
        while(i < csvContent.length())
        {
            char ch = csvContent.charAt(i);
            if (insideQuotedSection)
            {
                // Inside quotes a doubled quote is one literal quote, and the second is skipped so
                // it doesn't close the section. For example "a""b" gives the cell a"b.
                if (ch == '"' && i + 1 < csvContent.length() && csvContent.charAt(i + 1) == '"')
                {
                    cellPart.append('"');
                    i++;
                }
                else if (ch == '"')
                    insideQuotedSection = false;
                else
                    cellPart.append(ch);
            }
            else if (ch == '"')
                insideQuotedSection = true;
            else if (ch == ',')
            {
                // A comma ends the cell. Commas inside quotes never reach this branch.
                rowParts.add(cellPart.toString());
                cellPart.setLength(0);
            }
            else if (ch == '\r' || ch == '\n')
            {
                // CRLF counts as a single line break, so Windows line endings don't add an empty
                // row between lines.
                if (ch == '\r' && i + 1 < csvContent.length() && csvContent.charAt(i + 1) == '\n')
                    i++;
                rowParts.add(cellPart.toString());
                rows.add(rowParts);
                rowParts = new ArrayList<>();
                cellPart.setLength(0);
            }
            else
                cellPart.append(ch);
            i++;
        }
        // Adds the last row when the text doesn't end with a line break. After a trailing break
        // nothing is pending, so no empty row is added.
        if (cellPart.length() > 0 || !rowParts.isEmpty())
        {
            rowParts.add(cellPart.toString());
            rows.add(rowParts);
        }
        return rows;
    }
}
