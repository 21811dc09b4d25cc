package com.solvelin.appsupport.subclasses;

import android.content.Context;
import android.net.Uri;

import com.solvelin.appsupport.helper.IS;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Writes a zip archive to a Uri; the listener adds the entries one after another. */
public class ZipWriter
{
    public interface ZipWriterListener
    {
        void writeFiles(ZipWriter zw) throws IOException, JSONException;
    }

    private final ZipOutputStream zos;

    private ZipWriter(ZipOutputStream zos) {
        this.zos = zos;
    }

    public static void write(Context context, Uri uri, final ZipWriterListener listener) throws IOException, JSONException {
        IS.writeToUri(context, uri, (os) -> {
            ZipOutputStream zos = new ZipOutputStream(os);
            listener.writeFiles(new ZipWriter(zos));
            zos.finish(); // writeToUri closes the underlying stream
        });
    }

    /**
     * Ends the previous entry and starts a new one.
     * @return a stream into the new entry; closing it does not close the archive
     */
    public OutputStream add(String entryName) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName)); // closes the previous entry
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                zos.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                zos.write(b, off, len);
            }
        };
    }
}
