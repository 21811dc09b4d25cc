/*
 * Gathers static stream, file and Uri helpers for an Android app. They read whole streams, files,
 * assets and Uris into byte arrays or strings, write text or arbitrary output to Uris, copy
 * streams into files, create files in File or DocumentFile directories, and classify I/O
 * exceptions. Most read paths funnel into the four-argument getByteArrayFromInputStream, and the
 * string readers pass its bytes with an encoding to AR.getString. Uri access goes through
 * getInputStream, which opens http and https with URL and everything else through the
 * ContentResolver, and through getOutputStream, which always uses the ContentResolver with the
 * shared WRITE_MODE. It also wraps storage permission requests on BaseActivity, thumbnail loading
 * chosen by API level, size formatting, and a one-shot JSON POST in PostConnection.
 */
package com.solvelin.appsupport.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.util.Size;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.runnables.Function2;
import com.solvelin.appsupport.runnables.Runnable1;
import com.google.gson.Gson;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONException;

public class IS {

    /**
     * Mode that getOutputStream passes to ContentResolver.openOutputStream, so every Uri writer
     * here uses it; "wt" opens for writing and truncates existing content. It is public and not
     * final, so reassigning it changes all later writes.
     */
    public static String WRITE_MODE = "wt";
    public static final boolean DEBUG_FILE_READ_CONTENT= false;

    /**
     * Deserializes the whole stream into classt with Gson, decoding through an InputStreamReader
     * in the default charset. Any failure, including malformed JSON, is printed and yields null
     * instead of throwing. Whenever the reader was created it is closed in finally, which also
     * closes the caller's stream.
     */
    static public <T> T getJsonObject(InputStream is, Class<T> classt) {
        InputStreamReader isr = null;
        T ret = null;
        try {
            isr = new InputStreamReader(is);
            ret = new Gson().fromJson(isr, classt);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (isr != null)
                try {
                    isr.close();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
        }
        return ret;
    }

    /** -------------- BEGIN PERMISSION STUFF -------------- **/

    /** Activity executes this when permission is granted */
    static public void requestStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        // Both storage permissions are requested together; the runnable runs only when the
        // listener reports granted, otherwise the activity shows "Permission denied" and nothing
        // else happens.
        final String PERMISSION_READ = android.Manifest.permission.READ_EXTERNAL_STORAGE;
        final String PERMISSION_WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        activity.runWithPermissions(new String[] { PERMISSION_READ, PERMISSION_WRITE }, new BaseActivity.OnPermissionsGrantedListener() {

            @Override
            public void onPermissionsGranted(boolean granted, int[] permissions) {
                if (granted)
                    onPermissionGrantedRunnable.run();
                else
                    activity.showMessage("Permission denied");
            }
        });
    }

    /** Activity executes this when permission is granted */
    static public void requestWriteStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        // Same flow as above but requests only write access; the runnable is skipped on denial.
        activity.runWithPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new BaseActivity.OnPermissionsGrantedListener() {

                    @Override
                    public void onPermissionsGranted(boolean granted, int[] permissions) {
                        if (granted)
                            onPermissionGrantedRunnable.run();
                        else
                            activity.showMessage("Permission denied");
                    }
                });
    }

    /** Activity executes this when permission is granted */
    static public void requestReadStoragePermissionAndRun(final BaseActivity activity, final Runnable onPermissionGrantedRunnable) {
        // Read-only variant; on denial only the message is shown.
        activity.runWithPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                new BaseActivity.OnPermissionsGrantedListener() {

                    @Override
                    public void onPermissionsGranted(boolean granted, int[] permissions) {
                        if (granted)
                            onPermissionGrantedRunnable.run();
                        else
                            activity.showMessage("Permission denied");
                    }
                });
    }

    /**
     * Plain string forms of the same permissions as the Manifest constants used above.
     */
    public static final String PERMISSION_READ_EXTERNAL_STORAGE = "android.permission.READ_EXTERNAL_STORAGE";
    public static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";


    /** -------------- END PERMISSION STUFF -------------- **/

    static public File generateFile(String dir, String fileName) throws IOException {
        // Wraps the path in a File and delegates, so missing directories and an empty file are
        // created, while an existing file is returned untouched.
        File bkpFile = new File(dir);
        File file = generateFile(bkpFile, fileName);
        return file;
    }

    /**
     * Delegates with createIfDoesnotExist set, so a missing file is created with mimeType; the
     * result can still be null when creation fails.
     */
    static public DocumentFile generateFile(DocumentFile dir, String fileName, String mimeType) {
        return generateFile(dir, fileName, true, mimeType);
    }

    /**
     * The directory must already exist: otherwise an Error is thrown, which a catch of Exception
     * or IOException will not intercept. An existing child is returned as is; a missing one is
     * created only when createIfDoesnotExist is true, otherwise null is returned.
     */
    static public DocumentFile generateFile(DocumentFile dir, String fileName, boolean createIfDoesnotExist, String mimeType) {
        if (!dir.exists()) {
            throw new Error("Could not create dir=" + dir);
        }

        // findFile matches by name; a found entry that no longer exists is treated as absent and
        // falls through to creation.
        DocumentFile file = dir.findFile(fileName);
        if (file != null && file.exists())
            return file;

        // file not found in the directory
        if (!createIfDoesnotExist)
            return null;

        // createFile may return null; that case is logged and passed to A.sendNonFatalException,
        // and the null is still returned, so callers have to check it.
        file = dir.createFile(mimeType, fileName);
        if (file == null) {
            D.e("ERROR: Could not create file=" + file);
            A.sendNonFatalException(new Error("Could not create file=" + file));
        }
        return file;
    }

    /**
     * Creates the directory chain and then an empty file only when they are missing; an existing
     * file is reused and not truncated. A failed mkdirs or createNewFile throws IOException.
     */
    static public File generateFile(File dirRoot, String fileName) throws IOException {

        if (!dirRoot.exists()) {
            if (!dirRoot.mkdirs()) {
                throw new IOException("Could not create dir=" + dirRoot);
            }
        }

        File file = new File(dirRoot, fileName);
        if (!file.exists()) {
            if (!file.createNewFile()) {
                throw new IOException("Could not create file=" + file);
            }
        }

        return file;
    }

    /** Assumes permission is already granted */
    static public void exportToFileHavingPermission(Context context, Uri outputUri, String strToExport, Runnable1<String> onSuccessRunnable, Runnable1<Throwable> onErrorRunnable) {
        // Every failure, including a null Uri, a failed open, write or close, ends in
        // onErrorRunnable; success hands the Uri string to onSuccessRunnable. An exception thrown
        // by onSuccessRunnable itself is caught too and reported through onErrorRunnable.
        try {

            // The Error thrown here is caught by the Throwable handler below and becomes an
            // onErrorRunnable call.
            if (outputUri == null) {
                throw new Error("Invalid outputUri=" + outputUri);
            }

            OutputStream os = getOutputStream(context, outputUri);

            try {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                os.write(strToExport.getBytes());
            } finally {
                // Closing before success is reported means a failing close routes to the error
                // callback instead of the success one.
                os.close();
            }

            // notify success to caller
            onSuccessRunnable.run(outputUri.toString());
        } catch (Throwable e) {
            e.printStackTrace();

            onErrorRunnable.run(e);
        }
    }

    /**
     * Names the file base + date + extension and, while that name exists, tries " (2)", " (3)" and
     * so on; for base "bk_" and ext ".txt" the candidates are bk_<yyyy-MM-dd>.txt, then
     * bk_<yyyy-MM-dd> (2).txt.
     */
    static public File createNewAutoExportFile(File exportDir, String fileNameBase, String fileExt) throws IOException {
        // The results of mkdirs and of createNewFile below are ignored, so a failure here only
        // shows up when the returned file is used.
        if (!exportDir.exists())
            exportDir.mkdirs();

        Date date = new Date();
        // The date is formatted in the device's default time zone, so the name follows local
        // calendar days.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        String autobkpDate = sdf.format(date);
        File exportFile = new File(exportDir, fileNameBase + autobkpDate + fileExt);
        for (int i = 2; exportFile.exists(); i++)
            exportFile = new File(exportDir, fileNameBase + autobkpDate + " (" + i + ")" + fileExt);

        exportFile.createNewFile();
        return exportFile;
    }


	/**
	 * Logs existence and readability first for diagnosis; a missing or unreadable file still
	 * throws from FileInputStream.
	 */
	static public byte[] getByteArrayFromLocalFile(String sourceFile) throws IOException {
		File file = new File(sourceFile);
		D.w("file=" + file);
		D.w("file.exists()=" + file.exists());
		D.w("file.canRead()=" + file.canRead());

		// The byte reader does not close its stream, so this method closes it in finally.
		InputStream instream = new FileInputStream(file);
		try {
			return getByteArrayFromInputStream(instream);
		} finally {
			instream.close();
		}
	}

    /**
     * Defaults the encoding to UTF-8.
     */
    static public String getStringFromFile(String file) throws IOException{
        return getStringFromFile(file, "UTF-8");
    }

    /**
     * Because getByteArrayFromFile goes through getStream, destinationFile may also be a URL
     * string; the bytes are passed with encoding to AR.getString.
     */
    static public String getStringFromFile(String destinationFile, String encoding) throws IOException {
        return AR.getString(getByteArrayFromFile(destinationFile), encoding);
    }

    /**
     * Reads without progress reporting.
     */
    static public byte[] getByteArrayFromFile(String destinationFile) throws IOException {
        return getByteArrayFromFile(destinationFile, null);
    }

    /**
     * Содержимое по указанному uri вернется в виде String (энкодинг - UTF-8)
     * @param uri - адрес файла
     * @return возвращает содержимое по адресу uri. в случае ошибки, возвращает null
     */
    @Nullable
    static public String getStringFromUriSafe(Context context, Uri uri){
        // Only IOException is swallowed into null; a SecurityException or other runtime failure
        // from the resolver or decoding still propagates.
        String string = null;
        try {
            string = getStringFromUri(context, uri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }

    static public String getStringFromUri(Context context, Uri uri) throws IOException{
        // try-with-resources closes the stream whether it came from a URL connection or the
        // ContentResolver.
        try (InputStream is = getInputStream(context, uri)) {
            return getStringFromStream(is, "UTF-8");
        }
    }

    /** the asset's text (UTF-8), or null if it cannot be read */
    @Nullable
    static public String getStringFromAsset(AssetManager am, String path) {
        // Any IOException, from opening or reading, is printed and turned into null.
        try (InputStream is = am.open(path)) {
            return getStringFromStream(is);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Defaults the encoding to UTF-8.
     */
    static public String getStringFromStream(InputStream is) throws IOException{
        return getStringFromStream(is, "UTF-8");
    }
    /**
     * Reads the stream to its end without closing it, then passes the bytes with encoding to
     * AR.getString.
     */
    static public String getStringFromStream(InputStream is, String encoding) throws IOException{
        return AR.getString(getByteArrayFromInputStream(is), encoding);
    }

	/**
	 * destinationFile is resolved by getStream as a URL or a local path; the stream is closed here
	 * after reading, and onProgress is handed through to the byte reader.
	 */
	static public byte[] getByteArrayFromFile(String destinationFile, Function2<Boolean, byte[], Integer> onProgress) throws IOException {
		InputStream stream = null;
		try {
			stream = getStream(destinationFile);

			byte[] buffer = getByteArrayFromInputStream(stream, onProgress);
			return buffer;
		} finally {
			if (stream != null)
				stream.close();
		}
	}


	/**
	 * Unbounded read to end of stream with no progress callback; the stream stays open.
	 */
	static public byte[] getByteArrayFromInputStream(InputStream instream) throws IOException {
		return getByteArrayFromInputStream(instream, null);
	}

    /**
     * Читает содержимое uri в массив.
     */
    @Nullable
    public static byte[] getByteArrayFromContentUri(Uri uriSchemeContent, Context context, @Nullable Function2<Boolean, byte[], Integer> onProgress) throws IOException {

        // getInputStream is called before the try, so an exception while opening propagates with
        // nothing to close.
        byte[] byteArray;
        InputStream is = getInputStream(context, uriSchemeContent);
        BufferedInputStream bis = null;
        try {
            // openInputStream can return null; this becomes an Error rather than an IOException,
            // so callers catching IOException will not see it.
            if (is == null) {
                throw new Error("Can not open stream for reading");
            }

            // The buffered wrapper and the raw stream are both closed in finally.
            bis = new BufferedInputStream(is);
            byteArray = getByteArrayFromInputStream(bis, onProgress);

        } finally {
            if (bis != null) {
                bis.close();
            }
            if (is != null) {
                is.close();
            }
        }
        return byteArray;
    }

    /**
     * http and https Uris are opened directly with URL.openStream, a blocking network call that
     * Android rejects on the main thread; every other scheme, including file and content, goes to
     * ContentResolver.openInputStream, which may return null.
     */
    public static InputStream getInputStream(Context context, Uri uri) throws IOException {
        String uriScheme = uri.getScheme();
        if (SCHEME_HTTP.equals(uriScheme) || SCHEME_HTTPS.equals(uriScheme)) {
            String uriString = uri.toString();
            return new URL(uriString).openStream();

        } else {
            ContentResolver r = context.getContentResolver();
            return r.openInputStream(uri);
        }
    }

    /**
     * Compared case-sensitively against Uri.getScheme(), so "HTTP" or "Https" falls through to the
     * ContentResolver.
     */
    static public final String SCHEME_HTTPS = "https";
    static public final String SCHEME_HTTP = "http";

    /**
     * Opens through the ContentResolver for every scheme, with the shared WRITE_MODE.
     */
    public static OutputStream getOutputStream(Context context, Uri uri) throws IOException {
        ContentResolver r = context.getContentResolver();
        final OutputStream os = r.openOutputStream(uri, WRITE_MODE);
        return os;
    }

    /**
     * Passes -1, so the read runs to end of stream capped at MAX_ARRAY_SIZE; strict has no effect
     * for an unbounded read.
     */
    static public byte[] getByteArrayFromInputStream(InputStream instream, @Nullable Function2<Boolean, byte[], Integer> onProgress) throws IOException {
        return getByteArrayFromInputStream(instream, -1, true, onProgress);
    }

    /**
     * @param instream -
     * @param expectedSize - if -1, reads into memory until end of stream, else reads at most expectedSize bytes
     * @param closeWhenDoneWithReading - if true, a premature end of stream throws EOFException
     * @return
     * @throws IOException
     */
    static public byte[] getByteArrayFromInputStream(InputStream instream, int expectedSize, boolean closeWhenDoneWithReading) throws IOException {
        // closeWhenDoneWithReading is forwarded as the strict flag; the stream itself is not
        // closed by this call.
        return getByteArrayFromInputStream(instream, expectedSize, closeWhenDoneWithReading, null);
    }

    /**
     * Runtime.freeMemory counts only the free part of the heap already allocated, not the maximum
     * heap; values above int range are clamped, so 3 GB free becomes Integer.MAX_VALUE.
     */
    static public int getFreeMemoryInt() {
        return (int) Math.min(Runtime.getRuntime().freeMemory(), (long) Integer.MAX_VALUE);
    }

    /**
     * Largest length requested for the read buffer; it also serves as the marker that a read was
     * unbounded, which switches off the strict check.
     */
    private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

    /**
     * @param instream -
     * @param maxSize - максимальный размер данных, который reader прочитает в память;
     *               -1 - до конца потока (не больше MAX_ARRAY_SIZE)
     * @param strict - if true - если поток неожиданно возвращает -1, а размер прочитанных данных < maxSize => EOFException
     * @param onProgress - returns false to stop further progress reports
     * @return -
     * @throws IOException -
     */
    static public byte[] getByteArrayFromInputStream(InputStream instream, int maxSize, boolean strict, @Nullable Function2<Boolean, byte[], Integer> onProgress) throws IOException {
        // Starts with an empty array, so the first pass of the loop goes through the growth
        // branch.
        int bufferSize = 0;
        byte[] buffer = new byte[bufferSize];
        // -1 means read to the end: maxSize becomes MAX_ARRAY_SIZE, which the strict check later
        // recognizes as unbounded.
        if (maxSize == -1) {
            maxSize = MAX_ARRAY_SIZE;
        }
        int readOffset = 0;
        // Invariant: the first readOffset bytes of buffer are valid, and buffer.length never
        // exceeds maxSize, because each growth adds at most maxSize - readOffset.
        while (readOffset < maxSize) {
            int bufferOffset = readOffset;
            int requestedLength;
            // Buffer full, so it grows by at most half of the free heap. Example with maxSize 1000
            // and 200 bytes free: the first pass asks min(1000, 0 + 100) = 100 and the array
            // becomes 100; once filled, min(900, 100 + 100) = 200 gives 300; then min(700, 300 +
            // 100) = 400 gives 700.
            if (bufferOffset >= buffer.length) {
                int freeInt = getFreeMemoryInt() / 2;
                requestedLength = Math.min(maxSize - readOffset, buffer.length + freeInt); // limit buffer increase to freeInt
                if (buffer.length < readOffset + requestedLength) {
                    buffer = Arrays.copyOf(buffer, readOffset + requestedLength);
                }
            } else {
                // Partially filled: only the remaining space is requested, so read never writes
                // past the array.
                requestedLength = buffer.length - bufferOffset;
            }
            // read may return fewer bytes than asked, so the loop continues until end of stream or
            // until maxSize bytes are in.
            int actualLength = instream.read(buffer, bufferOffset, requestedLength);
            // End of stream stops reading; the array may be larger than readOffset and is trimmed
            // below.
            if (actualLength == -1) break;
            readOffset += actualLength;

            if (onProgress != null) {
                // The callback receives the whole working array, of which only the first
                // readOffset bytes are valid, and a later growth may replace that array with a
                // larger copy. Returning false stops further reports while reading continues.
                boolean keepReporting = onProgress.run(buffer, readOffset);
                if (!keepReporting) {
                    // stop reporting
                    onProgress = null;
                }
            }
        }

        // size != -1, and we were unable to read requested maxSize -> throw EOFException
        if (strict && (maxSize != MAX_ARRAY_SIZE) && (readOffset < maxSize)) {
            // Reached only for a bounded strict read that ended early, for example maxSize 512
            // when the stream ends after 300 bytes; unbounded reads never throw here.
            throw new EOFException("Detected premature EOF");
        }
        // Trims to exactly readOffset bytes; when the read filled the array exactly, no copy is
        // made.
        if (buffer.length != readOffset) {
            getFreeMemoryInt();
            buffer = Arrays.copyOf(buffer, readOffset);
        }
        return buffer;
    }



    /**
     * Strings that contain "://" and do not start with "file:" are opened as URLs through
     * URL.getContent, whose result is cast to InputStream. Everything else, including strings that
     * start with "file:", is passed unchanged to FileInputStream as a path.
     */
    static public InputStream getStream(String destinationFile) throws IOException {
        if (destinationFile.contains("://") && ! destinationFile.startsWith("file:")) {
            URL url = new URL(destinationFile);

            InputStream content = (InputStream) url.getContent();
            return content;

        } else {
            return new FileInputStream(destinationFile);
        }
    }

    /**
     * The \A delimiter matches only at the start of input, so a single next() returns the whole
     * stream and an empty stream gives "". Scanner decodes with the default charset, and closing
     * it also closes is.
     */
    static public String convertStreamToString(InputStream is) {
        Scanner s = null;
        try {
            s = new Scanner(is).useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        } finally {
            if (s != null)
                s.close();
        }
    }

    /**
     * Copies to end of stream in 1 KB chunks; is is left open, and closing a ByteArrayOutputStream
     * has no effect on the bytes already taken.
     */
    static public byte[] getBytes(InputStream is) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copyStream(is, out);

        byte[] ret = out.toByteArray();
        close(out);

        return ret;
    }

    static public void copyStream(InputStream input, OutputStream output) throws IOException {
        copyStream(input, output, 1024);
    }

    /**
     * Writes only the bytesRead bytes filled by each read, until read returns -1; neither stream
     * is flushed or closed.
     */
    static public void copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];

        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Allocates a 10 MB buffer per call. After each chunk is written it reports the running total,
     * returns early when canceled, leaving the output partial with no signal to the caller, and
     * while paused sleeps in 500 ms steps on this thread. An interrupt during a pause becomes a
     * RuntimeException.
     */
    static public void copyStream(InputStream input, OutputStream output, CopyStreamListener copyStreamListener) throws IOException {
        byte[] buffer = new byte[10 * 1024 * 1024];

        long totalRead = 0;
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);

            totalRead += bytesRead;
            copyStreamListener.onProgress(totalRead);

            if (copyStreamListener.isCanceled()) {
                D.w("canceled");
                return;
            }
            while (copyStreamListener.isPaused()) {
                try {
                    D.w("waiting for unpause");
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }

            }
        }
    }

	/**
	 * The file name comes from the provider's display name and is checked before use. generateFile
	 * reuses an existing file of that name, and the copy then overwrites it from the start.
	 */
	static public File getFileCopy(Context context, Uri uri, File localDirectory) throws IOException {

		String fileName = DocumentHelper.getContentResolverUriDisplayName(context, uri);
		D.w("fileName=" + fileName);
		if (fileName == null)
			throw new IOException("Could not retrieve uri display name");
		// Rejects a name whose canonical path leaves localDirectory, such as one containing "..",
		// before anything is created.
		if (!isInsideDirectory(localDirectory, new File(localDirectory, fileName)))
			throw new IOException("Invalid uri display name=" + fileName);

		File file = IS.generateFile(localDirectory, fileName);
		try (InputStream is = getInputStream(context, uri)) {
			copyStream(is, file);
		}

		return file;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. The trailing separator stops a
	 * sibling-prefix match: for dir /data/cache, /data/cache2/x would pass a plain startsWith, but
	 * not against /data/cache/. The directory itself, for example a name of ".", does not count as
	 * inside.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getCanonicalPath().startsWith(dirPath);
	}

	/**
	 * Copies the stream into a new cache file and returns a file Uri for it; the stream is not
	 * closed here.
	 */
	static public Uri getAppCacheUriCopy(Context context, InputStream stream, File appCacheDirectory, String filenameBase, String fileextension) throws IOException {
		return Uri.fromFile(getAppCacheFileCopy(context, stream, appCacheDirectory, filenameBase, fileextension));
	}

	/**
	 * Opens the Uri, copies it as above, and closes the input through close(Closeable), which does
	 * not rethrow close failures.
	 */
	static public Uri getAppCacheUriCopy(Context context, Uri uri, File appCacheDirectory, String filenameBase, String fileextension) throws IOException {
		InputStream inputStream = getInputStream(context, uri);
		try {
			return getAppCacheUriCopy(context, inputStream, appCacheDirectory, filenameBase, fileextension);
		} finally {
			close(inputStream);
		}
	}

	/**
	 * The target file comes from SaveLocationHelper.createNextNonExistentFile; the stream is
	 * copied into it and left open.
	 */
	static public File getAppCacheFileCopy(Context context, InputStream stream, File appCacheDirectory, String filenameBase, String fileextension) throws IOException {

		File file = SaveLocationHelper.createNextNonExistentFile(appCacheDirectory, filenameBase, fileextension);
		copyStream(stream, file);

		return file;
	}

	/**
	 * FileOutputStream truncates or creates f, and the output is closed even when copying fails;
	 * the input stays open.
	 */
	static public void copyStream(InputStream input, File f) throws IOException {
		FileOutputStream output = new FileOutputStream(f);
		try {
			copyStream(input, output);
		} finally {
			output.close();
		}
	}

	/**
	 * Accepts null. Close failures are passed to A.sendNonFatalException and printed but never
	 * rethrown, so the caller cannot tell whether buffered data was written.
	 */
	public static void close(Closeable closeable) {
		if (closeable == null)
			return;

		try {
			closeable.close();
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Same contract as close(Closeable), applied to a file descriptor.
	 */
	public static void close(ParcelFileDescriptor pfd) {
		if (pfd == null)
			return;

		try {
			pfd.close();
		} catch (Throwable e) {
			A.sendNonFatalException(e);
			e.printStackTrace();
		}
	}

    /**
     * A null sequence writes no bytes, but opening with WRITE_MODE still truncates existing
     * content; returns false on any failure.
     */
    static public boolean createUri(Uri uri, Context context) {
        // open uri for writing without writing any content
        return writeToUriSafe(uri, null, context);
    }

    /**
     * Catches every Throwable, including the RuntimeException for a null Uri, and reports it only
     * as false.
     */
    static public boolean writeToUriSafe(Uri uri, CharSequence charSequence, Context context) {
        try {
            writeToUri(uri, charSequence, context, Charset.defaultCharset());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Encodes with the default charset, UTF-8 on Android.
     */
    static public void writeToUri(Uri uri, CharSequence charSequence, Context context) throws IOException, JSONException {
        writeToUri(uri, charSequence, context, Charset.defaultCharset());
    }

    /**
     * A null sequence writes nothing, but the Uri is still opened and closed.
     */
    static public void writeToUri(Uri uri, CharSequence charSequence, Context context, Charset charset) throws IOException, JSONException {
        writeToUri(context, uri, (os) -> {
            if (charSequence != null) {
                byte[] bytes = charSequence.toString().getBytes(charset);
                os.write(bytes);
            }
        });
    }

    /**
     * The stream is closed through IS.close even when the runnable throws; failures while closing
     * are not rethrown to the caller.
     */
    static public void writeToUri(Context context, Uri uri, OutputStreamRunnable runnable) throws IOException, JSONException {
        // writeToUriSafe turns this exception into a false result.
        if (uri == null)
            throw new RuntimeException("Invalid uri=" + uri);

        OutputStream os = null;
        try {
            os = getOutputStream(context, uri);
            runnable.run(os);

        } finally {
            IS.close(os);
        }
    }

    /**
     * Uses the default charset; the stream is neither flushed nor closed.
     */
    static public void writeToOutputStream(OutputStream os, CharSequence charSequence) throws IOException {
        writeToOutputStream(os, charSequence, Charset.defaultCharset());
    }

    /**
     * A null sequence writes nothing.
     */
    static public void writeToOutputStream(OutputStream os, CharSequence charSequence, Charset charset) throws IOException {
        if (charSequence != null) {
            byte[] bytes = charSequence.toString().getBytes(charset);
            os.write(bytes);
        }
    }

    /**
     * Asks the resolver to open the Uri through openOutputStream with mode "r" and closes the
     * stream right away; any Throwable from the open yields false, while a null Uri throws before
     * the check.
     */
    static public boolean canReadFromUri(Context context, Uri uri) {
        if (uri == null)
            throw new RuntimeException("Invalid uri=" + uri);
        OutputStream os = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            os = resolver.openOutputStream(uri, "r"); // read
        } catch (Throwable e) {
            IS.close(os);
            return false;
        }
        IS.close(os);
        return true;
    }

    /**
     * Проверка: указывает ли исключение (или его первопричина) на неверный путь
     * @param e
     * @return
     */
    static public boolean isWrongPath(Throwable e) {
        // Tests e and also the value D.getRootCause returns for it. Since any IOException matches,
        // an IOException caused by a permission denial also counts as a wrong path, so callers
        // that need both answers test the permission methods first.
        return isWrongPathError(e) || isWrongPathError(D.getRootCause(e));
    }

    static public boolean isWrongPathError(Throwable e) {
        // ErrnoException is not an IOException, so it matches only with this exact ENOENT message,
        // compared with equals.
        return (e instanceof IOException) ||
                (e instanceof ErrnoException && "open failed: ENOENT (No such file or directory)".equals(e.getMessage()));
    }

	/**
	 * Проверка: указывает ли исключение (или его первопричина) на отказ в доступе на чтение
	 * @param e
	 * @return
	 */
	static public boolean isReadPermissionDenial(Throwable e) {
		// Tests e and also the value D.getRootCause returns for it.
		return isReadPermissionDenialError(e) || isReadPermissionDenialError(D.getRootCause(e));
	}

	static public boolean isReadPermissionDenialError(Throwable e) {
		// Any SecurityException counts; an ErrnoException counts only with the exact EACCES open
		// message.
		return (e instanceof SecurityException) ||
                 (e instanceof ErrnoException && "open failed: EACCES (Permission denied)".equals(e.getMessage()));
	}

    /**
     * Проверка: указывает ли исключение (или его первопричина) на отказ в доступе на запись
     * @param e
     * @return
     */
    static public boolean isWritePermissionDenial(Throwable e) {
        // Tests e and also the value D.getRootCause returns for it.
        return isWritePermissionDenialError(e) || isWritePermissionDenialError(D.getRootCause(e));
    }

    static public boolean isWritePermissionDenialError(Throwable e) {
        // Three cases match: any SecurityException, an IllegalArgumentException reading "Media is
        // read-only", and a FileNotFoundException with the exact EACCES open message. A
        // SecurityException satisfies the read-denial check as well.
        return (e instanceof SecurityException) ||
                (e instanceof IllegalArgumentException && "Media is read-only".equals(e.getMessage())) ||
                (e instanceof FileNotFoundException && "open failed: EACCES (Permission denied)".equals(e.getMessage()));
    }

    @Deprecated
    static public Uri getPathUri(String path) {
        Uri uri = Uri.parse(path);
        if (Str.isEmpty(uri.getScheme()))
            return Uri.fromFile(new File(path));
        return uri;
    }

    /**
     * Opens and immediately closes a file descriptor with mode such as "r" or "rw"; any Throwable
     * from opening or closing is logged and means false.
     */
    static public boolean hasPermissions(Context context, Uri uri, String mode) {
        try { // if permission error
            ParcelFileDescriptor fileDescriptor = context.getContentResolver().openFileDescriptor(uri, mode);
            fileDescriptor.close();
        } catch (Throwable e) {
            D.w("e=" + e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Divides by 1024 while the value exceeds 1024, up to TB, then floors to two decimals below
     * 10, one below 100 and none above. Examples: 1536 gives 1.5 and "1.5 KB"; 1024 stays "1024
     * bytes" because the test is strictly greater; 150000 gives 146.48 and "146 KB".
     */
    static public String fileSize(long size) {
        float divisor = size;
        String unit = "bytes";
        if (divisor > 1024) {
            unit = "KB";
            divisor /= 1024;
            if (divisor > 1024) {
                unit = "MB";
                divisor /= 1024;
                if (divisor > 1024) {
                    unit = "GB";
                    divisor /= 1024;
                    if (divisor > 1024) {
                        unit = "TB";
                        divisor /= 1024;
                    }
                }
            }
        }

        String ret;
        if (divisor < 10) {
            // Flooring truncates, so 9.999 shows as 9.99; Float's string form keeps a trailing
            // ".0", so 5 bytes prints as "5.0 bytes".
            divisor = (float) (Math.floor(divisor * 100) / 100.0);
            ret = divisor + " " + unit;
        } else if (divisor < 100) {
            divisor = (float) (Math.floor(divisor * 10) / 10.0);
            ret = divisor + " " + unit;
        } else {
            ret = (int) Math.floor(divisor) + " " + unit;
        }

        return ret;
    }

    /**
     * Обертка для загрузки thumbnails
     */
    public static @Nullable Bitmap getNativeThumbnail(Context context, Uri imageUri, long imageId, int thumbWidthPx, int thumbHeightPx) {
        D.w("uri=" + imageUri
                + ", id=" + imageId
                + ", thumbWidthPx=" + thumbWidthPx
                + ", thumbHeightPx=" + thumbHeightPx);

        // Any Throwable from either loader is logged and turns into a null return.
        final ContentResolver contentResolver = context.getContentResolver();
        try {
            // small thumbnails come from the system thumbnail store, larger ones are decoded from the image
            Bitmap thumbnail = null;
            if (thumbWidthPx <= 160 && thumbHeightPx <= 120) {
                thumbnail = getNativeThumbnail_160x120(contentResolver, imageUri, imageId, thumbWidthPx, thumbHeightPx);
            }
            // getNativeResizedImage returns null below API 28, so on those devices a size above
            // 160x120, or a failed small lookup, yields null.
            if (thumbnail == null) {
                thumbnail = getNativeResizedImage(contentResolver, imageUri, thumbWidthPx, thumbHeightPx);
            }
            return thumbnail;

        } catch (Throwable e) {
            D.e("Error loading thumbnail for " + imageUri + ": " + e);
        }

        return null;
    }

    /**
     * Работает начиная с api 28, иначе возвращает null
     */
    static public Bitmap getNativeResizedImage(ContentResolver contentResolver, Uri displayImageUri, int width, int height) throws IOException {

        // Below API 28 nothing is decoded and null is returned. The decoder samples down by a
        // power of two and uses the software allocator, so the pixels live in ordinary memory and
        // the bitmap can be read pixel by pixel, unlike a hardware bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return ImageDecoder.decodeBitmap(ImageDecoder.createSource(contentResolver, displayImageUri), (decoder, info, src) -> {
                int srcWidth = info.getSize().getWidth();
                int srcHeight = info.getSize().getHeight();
                decoder.setTargetSampleSize(calculateSampleSize(srcWidth, srcHeight, width, height));
                decoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
            });
        return null;
    }

    /**
     * The result is at least as large as requested in both dimensions. Example: 4000x3000 to
     * 500x400 halves to 2000x1500; 1500 and 2000 pass, so 2; 750 and 1000 pass, so 4; 375 is below
     * 400, so it stops at 4, decoding 1000x750. A source already within bounds gives 1.
     */
    private static int calculateSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int sampleSize = 1;

        if (srcHeight > reqHeight || srcWidth > reqWidth) {

            final int halfHeight = srcHeight / 2;
            final int halfWidth = srcWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= reqHeight
                    && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    /**
     * From API 29, loadThumbnail scales to the requested Size; earlier versions use the MediaStore
     * MINI_KIND thumbnail, which needs the numeric image id instead of the Uri.
     */
    private static Bitmap getNativeThumbnail_160x120(ContentResolver contentResolver, Uri imageUri, long imageId, int thumbWidthPx, int thumbHeightPx) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return contentResolver.loadThumbnail(imageUri, new Size(thumbWidthPx, thumbHeightPx), null);
        }
        // id 0 means unknown, look it up from the uri
        return MediaStore.Images.Thumbnails.getThumbnail(contentResolver, imageId == 0 ? queryImageId(contentResolver, imageUri) : imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    /**
     * Only _ID is projected, so column index 0 is that id; a null cursor or empty result gives 0,
     * which is passed on as the id. try-with-resources closes the cursor.
     */
    private static long queryImageId(ContentResolver contentResolver, Uri displayImageUri) {
        String[] columnNames = {
                MediaStore.Images.Media._ID,
        };
        try (Cursor cursor = contentResolver.query(displayImageUri, columnNames, null, null, null)) {
            if (cursor == null)
                return 0;
            if (cursor.moveToFirst()) {
                int columnIndex = 0;
                return cursor.getLong(columnIndex);
            }
            return 0;
        }
    }

    /////////////////////////////////

    public static class PostConnection {
        /**
         * Kept so close() can disconnect; stays null when the URL could not be opened.
         */
        HttpURLConnection connection = null;
        /**
         * Response body: the error stream when the server answered with an error status, otherwise
         * the normal input stream; null when the request failed.
         */
        public InputStream is = null;

        /**
         * The request is sent and the response stream chosen during construction, so creating the
         * object performs network I/O on the calling thread. Any failure is logged with the url
         * and payload and leaves is null, so callers check getInputStream() for null and call
         * close() afterwards.
         */
        public PostConnection(String urlString, String json) {
            OutputStream out = null;
            PrintWriter output = null;
            try {

                // A process-wide system property: it turns off HTTP keep-alive for every later URL
                // connection, not only this one.
                System.setProperty("http.keepAlive", "false");

                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                // Replaces the default Accept-Encoding header with an empty value.
                connection.setRequestProperty("Accept-Encoding", "");

                // размер тела известен заранее
                connection.setFixedLengthStreamingMode(json.getBytes().length);

                // POST
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Limits only the connect phase; the read timeout stays at its default.
                connection.setConnectTimeout(60000); // 60 seconds
                out = connection.getOutputStream();

                // PrintWriter encodes with the default charset, the same one getBytes() used for
                // the fixed length, so the declared and written byte counts agree.
                output = new PrintWriter(out);
                output.write(json);
                // Flushing pushes the buffered characters to the connection before the response is
                // requested.
                output.flush();

                is = connection.getErrorStream();
                // getErrorStream is non-null only for an error status that carries a body, so
                // trying it first picks the right stream without checking the code; getInputStream
                // would throw on an error status.
                if (is == null) {
                    is = connection.getInputStream();
                }

            }  catch (Throwable e) {
                D.e("Translation server error:  url=" + urlString);
                D.e("Translation server error:  data=" + json);
                A.sendNonFatalException(e);
                e.printStackTrace();
            } finally {
                try {
                    // Only the request streams are closed here; is stays open until close().
                    if (out != null)
                        out.close();
                    if (output != null)
                        output.close();

                } catch (Throwable e) {
                    A.sendNonFatalException(e);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null when the constructor failed.
         */
        public InputStream getInputStream() {
            return is;
        }

        /**
         * Works after a failed constructor: connection may be null, or set while is is null, and
         * close(Closeable) accepts null.
         */
        public void close() {
            if (connection != null)
                connection.disconnect();
            IS.close(is);
        }
    }

    /**
     * copyStream calls onProgress, then isCanceled, then isPaused after each chunk. While paused
     * only isPaused is polled, so a cancel takes effect only after the pause ends.
     */
    public interface CopyStreamListener {
        void onProgress(long totalRead);
        boolean isCanceled();
        boolean isPaused();
    }

    /**
     * Body for writeToUri: receives the opened stream, which writeToUri closes afterwards; an
     * IOException or JSONException thrown here propagates to the writeToUri caller.
     */
    public static interface OutputStreamRunnable {
        void run(OutputStream os) throws IOException, JSONException;
    }


}
