package com.solvelin.appsupport.subclasses;

import com.solvelin.texteditor.helpers.TextShare;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/** Reads a zip archive and hands each file entry to a listener, in archive order. */
public class ZipReader
{
    public interface ZipReaderListener
    {
        /** @param in the entry's content; closing it does not close the archive */
        void readFile(String entryName, InputStream in) throws IOException;
    }

    /** Input that is not a zip archive gives no entries; a damaged archive is a TextShare.InvalidZipError, as for the RTD reader. */
    public static void read(InputStream is, ZipReaderListener listener) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        InputStream entryStream = new FilterInputStream(zis) {
            @Override
            public void close() {
            }
        };
        ZipEntry entry;
        try {
            while ((entry = zis.getNextEntry()) != null) {
                if (!entry.isDirectory())
                    listener.readFile(entry.getName(), entryStream);
            }
        } catch (ZipException | EOFException e) {
            throw (TextShare.InvalidZipError) new TextShare.InvalidZipError().initCause(e);
        }
    }
}
