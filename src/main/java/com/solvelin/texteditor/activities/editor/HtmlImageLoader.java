package com.solvelin.texteditor.activities.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.util.Base64;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;
import androidx.documentfile.provider.DocumentFile;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.dialogs.DialogConfirm;
import com.solvelin.appsupport.graphics.AnyDrawable;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.helper.LIS;
import com.solvelin.appsupport.helper.StorageHelper;
import com.solvelin.texteditor.file.html.commonsware.cwac.richtextutils.handler.ImageSpanTagHandler;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.InputStream;
import java.util.ArrayList;

public class HtmlImageLoader {
	public static final boolean DEBUG_BITMAP_READ = false;
	
	private static String CONTENT_URI_PREF = "content://";
	
	TEEditorActivity activity;
	ArrayList<Data> pending = new ArrayList<>();
	/**
	 * Has three states: null before any folder request, true while the user is being asked, and
	 * false once a folder has been chosen.
	 */
	Boolean initializing;
	/**
	 * The folder that relative image sources are resolved against; it stays null until the user
	 * picks one.
	 */
	DocumentFile dir;
	EditText editText;
	
	public HtmlImageLoader(TEEditorActivity activity) {
		this.activity = activity;
	}
	
	public void setHtmlText(EditText e, String html) {
		this.editText = e;
		// The ImageGetter returns a placeholder at once, so fromHtml never waits on image loading;
		// the real image later replaces the content of that same AnyDrawable.
		e.setText(HtmlCompat.fromHtml(html, 0, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				D.w("source=" + source);
				
				int lineHeight = editText.getLineHeight();
				AnyDrawable anyDrawable = getNewAnyDrawable(lineHeight);
				
				requestLoadAsync(anyDrawable, source);
				return anyDrawable;
			}
		}, null));
	}
	
	public static AnyDrawable getNewAnyDrawable(int lineHeight) {
		return getNewAnyDrawable(lineHeight, lineHeight);
	}
	
	public static AnyDrawable getNewAnyDrawable(int widht, int height) {
		Drawable d = new ColorDrawable(Color.GRAY);
		// Bounds give the placeholder its size in the text before any image is set.
		d.setBounds(0, 0, widht, height);
		return new AnyDrawable(d);
	}
	
	private void requestLoadAsync(AnyDrawable drawable, String source) {
		boolean isContentUri = source.startsWith(CONTENT_URI_PREF);
		D.w("isContentUri=" + isContentUri);
		if (isContentUri)
			loadUriAsync(drawable, Uri.parse(source));
		else
			requestLoadFileAsync(drawable, source);
	}
	
	private void requestLoadFileAsync(AnyDrawable anyDrawable, String source) {
		
		// The first relative source starts init and later ones only queue. An entry is loaded at
		// once only after a folder was chosen; while initializing is true, it waits for onDone.
		if (initializing == null)
			init(new LIS.OnDoneListener() {
				@Override
				public void onDone() {
					loadPending();
				}
			});
		pending.add(new Data(anyDrawable, source));
		if ( ! initializing)
			loadPending();
	}
	
	private void loadPending() {
		// Without a folder nothing is loaded, and the queue is kept.
		if (dir == null)
			return;
		
		// Entries are removed in arrival order, and each is decoded synchronously on the calling
		// thread.
		while (pending.size() > 0) {
			Data data = pending.remove(0);
			load(data.anyDrawable, data.source);
		}
		// resetting the text makes the loaded images show
		editText.setText(editText.getText());
	}
	
	void init(final LIS.OnDoneListener onDoneListener) {
		initializing = true;
		
		DialogConfirm.showActionAndCancel(activity, "You need to select file location to load images.", "Select location", new Runnable() {
			@Override
			public void run() {
				
				AH.browseWritableFolder(activity, null, false, new AH.OnBrowseWritableFolderFinishedListener() {
					private static final long serialVersionUID = -1503818661305509002L;
					
					@Override
					public void onBrowseWritableFolderFinished(BaseActivity context, Uri folderUri, String path) {
						// If browsing returns no folder, initializing stays true, and queued and
						// later relative images keep their gray placeholders.
						if (folderUri != null) {
							dir = DocumentFile.fromTreeUri(context, folderUri);
							initializing = false;
							onDoneListener.onDone();
						}
					}
				});
			}
		});
	}
	
	private void load(final AnyDrawable drawable, String source) {
		
		D.w("------------------------------------------------------------");
		D.w("source=" + source);
		
		D.w("dir=" + dir);
		DocumentFile df = StorageHelper.getRelativeDocumentFile(dir, source);
		D.w("documentFile=" + df);
		if (df != null)
			D.w("documentFile.exists()=" + df.exists());
		// A source that cannot be resolved under the folder leaves its gray placeholder in place.
		if (df == null)
			return;
		Uri imageUri = df.getUri();
		
		loadUri(drawable, imageUri);
		
	}
	
	private void loadUriAsync(final AnyDrawable anyDrawable, final Uri assetUri) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Decoding runs on a new thread; only the drawable swap and the text reset run on
				// the UI thread through runOnUiThread.
				final Drawable d = getBitmapDrawable(activity, assetUri);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						anyDrawable.tag = assetUri;
						anyDrawable.setDrawable(d);
						// resetting the text makes the loaded image show
						editText.setText(editText.getText());
					}
				});
			}
		}).start();
	}
	
	/**
	 * Synchronous counterpart for relative paths, with no text reset of its own; loadPending
	 * resets the text once after the whole queue.
	 */
	private void loadUri(final AnyDrawable anyDrawable, final Uri assetUri) {
		anyDrawable.tag = assetUri;
		anyDrawable.setDrawable(getBitmapDrawable(activity, assetUri));
	}
	
	@Nullable
	public static Drawable getBitmapDrawable(Context context, String path) {
		// Text after the inline-data prefix is passed on as inlineData; any other path is parsed
		// as a Uri.
		boolean isInlineData = path != null && path.startsWith(ImageSpanTagHandler.INLINE_IMAGE_DATA_PREF);
		if (isInlineData)
			return getBitmapDrawable(context, null, path.substring(ImageSpanTagHandler.INLINE_IMAGE_DATA_PREF.length()));
		else
			return getBitmapDrawable(context, Uri.parse(path), null);
	}
	
	public static Drawable getBitmapDrawable(Context context, Uri imageUri) {
		return getBitmapDrawable(context, imageUri, null);
	}
	
	@Nullable
	public static Drawable getBitmapDrawable(Context context, Uri imageUri, String inlineData) {
		Bitmap bitmap = null;
		
		// A Uri with the inline-data scheme carries the image data itself. The data is cut from
		// the Uri string after the prefix, and the case is shown in a toast and reported as
		// non-fatal.
		boolean isInlineData = imageUri != null && ImageSpanTagHandler.INLINE_IMAGE_DATA_SCHEME.equals(imageUri.getScheme());
		if (isInlineData) {
			D.wc("Fixed inline images data");
			inlineData = imageUri.toString().substring(ImageSpanTagHandler.INLINE_IMAGE_DATA_PREF.length());
			AH.toast(context, "Fixed inline images data");
			A.sendNonFatalException(new Error("inline images data in uri"));
		}
		
		try {
			if (inlineData != null) {
				// Only text after the first comma is base64-decoded, so "mime;base64,<data>"
				// yields "<data>"; without a comma, indexOf gives -1 and the whole string is
				// decoded.
				inlineData = inlineData.substring(inlineData.indexOf(",") + 1);
				byte[] byteArray = Base64.decode(inlineData, Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			} else {
				InputStream is = IS.getInputStream(context, imageUri);
				try {
					bitmap = BitmapFactory.decodeStream(is);
				} finally {
					IS.close(is);
				}
			}
		} catch (Throwable e) {
			D.e(e);
			e.printStackTrace();
		}
		
		// An image that fails or cannot be decoded becomes a 100 by 100 gray square rather than
		// null.
		if (bitmap == null) {
			ColorDrawable drawable = new ColorDrawable(Color.GRAY);
			drawable.setBounds(0, 0, 100, 100);
			return drawable;
		}
		
		Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
		// setBounds required, otherwise doesn't show on screen
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		
		return drawable;
	}
	
	/**
	 * A queued placeholder paired with the source it is waiting to load once the folder is known.
	 */
	class Data {
		AnyDrawable anyDrawable;
		String source;
		
		public Data(AnyDrawable anyDrawable, String source) {
			this.anyDrawable = anyDrawable;
			this.source = source;
		}
	}
}
