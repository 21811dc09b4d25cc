package com.solvelin.appsupport.subclasses;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Reads a zip archive and hands each file entry to a listener, in archive order. */
public class ZipReader
{
    public interface ZipReaderListener
    {
        /** @param in the entry's content; closing it does not close the archive */
        void readFile(String entryName, InputStream in) throws IOException;
    }

    /** Input that is not a zip archive gives no entries. */
    public static void read(InputStream is, ZipReaderListener listener) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        InputStream entryStream = new FilterInputStream(zis) {
            @Override
            public void close() {
            }
        };
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            if (!entry.isDirectory())
                listener.readFile(entry.getName(), entryStream);
        }
    }
}
