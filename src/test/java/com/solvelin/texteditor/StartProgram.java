package com.solvelin.texteditor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.solvelin.texteditor.activities.app.TEApplicationTab;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start command (not a test; surefire leaves it out of the normal run):
 * mvn -B -o test -Dtest=StartProgram [-Dfile=path/to/document]
 * Starts DEMainActivity as the launcher does (or with ACTION_VIEW of the given file, as a file manager hands it on, and
 * waits until the document has loaded) on a device with its RAM, accepts the first-run
 * consent screen as a user would, prints the visible texts and menu of each screen and writes screenshots
 * to target/screenshot-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram
{
	@Test
	public void start() throws IOException
	{
		EditorWindow.giveDeviceMemory();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DEMainActivity.class);
		String file = System.getProperty("file");
		if(file != null && !file.isEmpty())
		{
			// a file manager hands on its provider's content Uri: the file is copied where the app's provider serves it
			File served = new File(RuntimeEnvironment.getApplication().getCacheDir(), new File(file).getName());
			Files.copy(new File(file).toPath(), served.toPath(), StandardCopyOption.REPLACE_EXISTING);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(EditorWindow.contentUri(served));
		}
		else
			intent.setAction(Intent.ACTION_MAIN);
		Activity main = Robolectric.buildActivity(DEMainActivity.class, intent).setup().get();
		idle();
		Dialog consent = ShadowDialog.getLatestDialog();
		if(consent != null && consent.isShowing() && consent.findViewById(R.id.acceptButton) != null)
		{
			show("First-run screen", consent.getWindow().getDecorView(), null, "consent");
			consent.findViewById(R.id.acceptButton).performClick();
			idle();
		}
		show("DEMainActivity", main.getWindow().getDecorView(), ((DEMainActivity) main).menu, "main");
		Intent next = shadowOf(main).getNextStartedActivity();
		if(next != null && next.getComponent() != null && next.getComponent().getClassName().equals(DEEditorActivity.class.getName()))
		{
			DEEditorActivity editor = Robolectric.buildActivity(DEEditorActivity.class, next).setup().get();
			// until the document has loaded, or a message about it shows
			EditorWindow.waitFor(() -> editor.tab != null && !((TEApplicationTab) editor.tab).isProcessing
					|| ShadowDialog.getLatestDialog() instanceof AlertDialog message && message.isShowing());
			show("DEEditorActivity", editor.getWindow().getDecorView(), editor.menu, "editor");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if(dialog != null && dialog != consent && dialog.isShowing())
			show("Dialog", dialog.getWindow().getDecorView(), null, "dialog");
	}

	private static void idle()
	{
		for(int i = 0; i < 5; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(100); } catch(InterruptedException e) { return; }
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(String title, View root, Menu menu, String name) throws IOException
	{
		System.out.println("==== " + title);
		printTexts(root);
		if(menu != null)
			for(int i = 0; i < menu.size(); i++)
				if(menu.getItem(i).isVisible())
					System.out.println("[menu] " + menu.getItem(i).getTitle());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screenshot-" + name + ".png");
		try(FileOutputStream out = new FileOutputStream(png))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[screenshot] " + png.getAbsolutePath());
	}

	private static void printTexts(View v)
	{
		if(v.getVisibility() != View.VISIBLE)
			return;
		if(v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if(v instanceof ViewGroup)
			for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
