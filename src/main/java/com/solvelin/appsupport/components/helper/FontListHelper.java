/*
 * Builds the app's list of FontItem entries and sets the font menu's preview text. addFonts fills
 * a list in three groups: fonts the user added to the app's files/fonts folder, a fixed set of
 * platform families, then .ttf or .otf files from the fonts asset folder. Before each group is
 * added, the last item already in the list is marked to show a divider. A user font is added by
 * copying a picked file into that folder and removed by deleting it, and each success calls the
 * application's updateFontList. Document fonts are written to a per-tab folder and kept in the
 * tab's documentFonts. getFontsParams reads a CSV asset into FontParams keyed by font name.
 */
package com.solvelin.appsupport.components.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationTab;
import com.solvelin.appsupport.components.menu.FontFamilyListMenu;
import com.solvelin.appsupport.dialogs.DialogChoose;
import com.solvelin.appsupport.file.CsvReader;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.solvelin.appsupport.subclasses.StaticRequestCallback;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FontListHelper {
    /**
     * FontItem.getTypeface reports a font that resolves to Typeface.DEFAULT as null, unless the
     * font's name equals this value.
     */
    public static String TYPEFACE_DEFAULT_FONT_FAMILY = "sans-serif";
    
    /** A path that Android uses as base for system fonts. */
    public static final String androidFontsPath = "/system/fonts/";
    
    public static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;
    
    public static String DEFAULT_FONT_FAMILY = "sans-serif";
    
    /** Preview sample texts. */
    public static String PREVIEW_SAMPLE_TEXT_UC = "THE QUICK BROWN FOX JUMPS OVER THE LAZY DOG";
    public static String PREVIEW_SAMPLE_TEXT_LC = "The quick brown fox jumps over the lazy dog";
    
    /**
     * Static fields initialize in textual order, so DEFAULT_FONT_FAMILY must be declared above
     * this line or the name passed here would be null. This one instance is put into every list
     * that addBasicAndroidFonts fills, so its divider flag and cached scales are shared.
     */
    public static FontItem DEFAULT_FONT_INFO = FontListHelper.newSystemFontInfoCompat(
            FontListHelper.DEFAULT_FONT_FAMILY,
            "'arial', 'helvetica', 'tahoma', 'verdana'"
    );
    
    /**
     * FONT_NAME matches none of the branches, so text stays null for it.
     */
    public static void updatePreviewText(FontFamilyListMenu menu, PreviewType previewType, final GetSelectedTextListener getSelectedTextListener) {
        String text = null;
        if (previewType == PreviewType.SAMPLE_TEXT_UC)
            text = PREVIEW_SAMPLE_TEXT_UC;
        if (previewType == PreviewType.SAMPLE_TEXT_NC)
            text = PREVIEW_SAMPLE_TEXT_LC;
        if (previewType == PreviewType.SELECTION) {
            // The listener is called only for SELECTION, so the other preview types never touch
            // it.
            text = AH.shrink(AH.trim(getSelectedTextListener.getSelectedText()), 100);
            
            // An empty or null selection falls back to the lowercase sample sentence.
            if (text == null || text.isEmpty())
                text = PREVIEW_SAMPLE_TEXT_LC;
        }
        menu.setPreviewType(previewType);
        menu.setPreviewText(text);
    }
    
    /**
     * Drives both the text chosen here and the scale FontArrayAdapter applies: SAMPLE_TEXT_UC uses
     * the uppercase scale and the rest use the normal case one.
     */
    public enum PreviewType {
        FONT_NAME,
        SAMPLE_TEXT_UC,
        SAMPLE_TEXT_NC,
        SELECTION,
    }
    
    /** Provides the currently selected text. */
    public interface GetSelectedTextListener {
        String getSelectedText();
    }
    
    /** Get fonts params from asset assets/fonts/[info].csv */
    public static HashMap<String, FontParams> getFontsParams(AssetManager am) {
        // The first CSV row holds the column titles, and every later row describes one font.
        String cvsString = IS.getStringFromAsset(am, "fonts/[info].csv");
        List<List<String>> rows = CsvReader.getRows(cvsString);
        List<String> titleRow = rows.get(0);
        // Columns are found by title, so their order in the file does not matter.
        int fontNameCol = titleRow.indexOf("•font name");
        int letterType = titleRow.indexOf("•letter type");
        int curvature = titleRow.indexOf("•curvature");
        int formal = titleRow.indexOf("•formal");
        int lineWidth = titleRow.indexOf("•line width");
        int bold = titleRow.indexOf("•bold");
        int italic = titleRow.indexOf("•italic");
        int letterWidth = titleRow.indexOf("•letter width");
        int ornament = titleRow.indexOf("•ornament");
        int material = titleRow.indexOf("•material");
        int stroke = titleRow.indexOf("•stroke");
        int lineEnd = titleRow.indexOf("•line end");
        HashMap<String, FontParams> fontParams = new HashMap<>();
        // Starts at 1 so the title row is not parsed as a font.
        for (int rowN = 1; rowN < rows.size(); rowN++) { // skip the first row with the titles
            List<String> fontRow = rows.get(rowN);
            String fontName = fontRow.get(fontNameCol);
            // Rows with an empty font name are skipped, for example blank spacer lines.
            if (fontName.isEmpty())
                continue;
            // A row that fails to parse is logged and reported, and the loop continues with the
            // next row.
            try {
                FontParams fp = new FontParams();
                fp.letterType = FontParams.getLetterType(fontRow.get(letterType));
                fp.curvature = FontParams.getCurvature(fontRow.get(curvature));
                fp.formal = FontParams.getFormal(fontRow.get(formal));
                fp.lineWidth = FontParams.getLineWidth(fontRow.get(lineWidth));
                fp.lineWeight = FontParams.getLineWeight(fontRow.get(bold));
                fp.skew = FontParams.getSkew(fontRow.get(italic));
                fp.letterWidth = FontParams.getLetterWidth(fontRow.get(letterWidth));
                fp.ornament = FontParams.getOrnament(fontRow.get(ornament));
                fp.material = FontParams.getMaterial(fontRow.get(material));
                fp.stroke = FontParams.getStroke(fontRow.get(stroke));
                fp.lineEnd = FontParams.getLineEnd(fontRow.get(lineEnd));
                // If a name appears twice, the later row replaces the earlier entry.
                fontParams.put(fontName, fp);
            } catch (Throwable ex) {
                ex.printStackTrace();
                D.e("Invalid font param line: row=" + fontRow + ", e=" + ex);
                A.sendNonFatalException(new Error("Invalid font param line: row=" + fontRow, ex));
            }
        }
        return fontParams;
    }
    
    /** Add fonts to fonts list in order:
     * 1. user added fonts;
     * 2. basic platform fonts;
     * 3. remaining fonts from /assets/fonts/ */
    public static void addFonts(Context context, ArrayList<FontItem> fontItemsList) {
        // The call order sets the list order, and each add method marks the list's current last
        // item with a divider before appending its group.
        addUserAddedFonts(context, fontItemsList);
        addBasicAndroidFonts(fontItemsList);
        addEmbeddedAssetsFonts(context.getAssets(), fontItemsList);
    }
    
    /** Get all fonts in {@code assets/fonts/} and add them in fontItemsList */
    public static void addEmbeddedAssetsFonts(AssetManager am, List<FontItem> fontItemsList) {
        try {
            // The divider goes on whatever item is last before the asset fonts are appended.
            addLastItemSeparator(fontItemsList);
            // Entries are names relative to the fonts folder, and FontItem resolves them through
            // the AssetManager.
            String[] fileNames = am.list("fonts");
            
            for (String filepath : fileNames) {
                
                // split name and extension
                int dotI = filepath.lastIndexOf(".");
                String name = filepath.substring(0, dotI);
                String ext = filepath.substring(dotI + 1);
                
                // The comparison is case-sensitive, so "FONT.TTF" is skipped with a warning.
                boolean valid = "ttf".equals(ext) || "otf".equals(ext);
                
                if (!valid)
                   D.w("skip: " + filepath);
                else {
                   FontItem fontItem = new FontItem(am, name, filepath);
                   fontItemsList.add(fontItem);
                }
            }
        } catch (Throwable ex) {
            // Fonts appended before the exception stay in the list.
            ex.printStackTrace();
        }
    }
    
    /**
     * Every file in the user fonts folder is added, whatever its extension, with isUserFont set.
     */
    public static void addUserAddedFonts(Context context, List<FontItem> fontItemsList) {
        File foldersRepository = getUserAddedFontsDir(context);
        String fontsDirStr = foldersRepository.getAbsolutePath() + "/";
        try {
            String[] fileNames = foldersRepository.list();
            // File.list returns null on an I/O error, and an empty folder adds no divider and no
            // items.
            if (fileNames != null && fileNames.length > 0) {
                addLastItemSeparator(fontItemsList);
                for (String filename : fileNames) {
                    // Removes only the last extension: "my.font.otf" becomes "my.font", and a name
                    // without a dot stays unchanged.
                    String name = filename.replaceFirst("[.][^.]+$", "");
                    FontItem fontItem = new FontItem(name, fontsDirStr + filename, false, true);
                    fontItemsList.add(fontItem);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Marks the current last item so the adapter shows a divider under it, which separates it from
     * the group added next. An empty list is left unchanged.
     */
    public static void addLastItemSeparator(List<FontItem> fontItemsList) {
        if (fontItemsList.isEmpty())
            return;
        FontItem fontItem = fontItemsList.get(fontItemsList.size() - 1);
        fontItem.showDividerBellow = true;
    }
    
    public static File getUserAddedFontsDir(Context context) {
        // Creates the folder on first use; if it is missing and cannot be created, an Error is
        // thrown.
        File foldersRepository = new File(context.getFilesDir() + "/fonts");
        if (!foldersRepository.exists() && !foldersRepository.mkdirs())
            throw new Error("Cound not create appFiles/Fonts dir=" + foldersRepository);
        return foldersRepository;
    }
    
    /**
     * These entries are device fonts, so FontItem builds each typeface from the family name. Their
     * system file paths are used only by getBytes.
     */
    public static void addBasicAndroidFonts(List<FontItem> fontItemsList) {
        addLastItemSeparator(fontItemsList);
        fontItemsList.add(newSystemFontInfo("sans-serif-black", "Roboto-Regular.ttf"));
        fontItemsList.add(newSystemFontInfo("sans-serif-medium", "Roboto-Regular.ttf"));
        // The shared default entry has a null filepath, so its getBytes returns null.
        fontItemsList.add(DEFAULT_FONT_INFO);
        fontItemsList.add(newSystemFontInfo("sans-serif-light", "Roboto-Regular.ttf"));
        fontItemsList.add(newSystemFontInfo("sans-serif-thin", "Roboto-Regular.ttf"));
        fontItemsList.add(newSystemFontInfo("sans-serif-condensed", "Roboto-Regular.ttf"));
        fontItemsList.add(newSystemFontInfo("sans-serif-condensed-light", "Roboto-Regular.ttf"));
        fontItemsList.add(newSystemFontInfo("sans-serif-smallcaps", "CarroisGothicSC-Regular.ttf"));
        fontItemsList.add(newSystemFontInfo("monospace", "DroidSansMono.ttf"));
        fontItemsList.add(newSystemFontInfo("serif", "NotoSerif-Regular.ttf"));
        fontItemsList.add(newSystemFontInfo("serif-monospace", "CutiveMono.ttf"));
        fontItemsList.add(newSystemFontInfo("casual", "ComingSoon.ttf"));
        fontItemsList.add(newSystemFontInfo("cursive", "DancingScript-Regular.ttf"));
    }
    
    private static FontItem newSystemFontInfo(String name, String filename) {
        // A null filename gives a null filepath instead of the bare fonts folder.
        String filepath = filename != null ? FontListHelper.androidFontsPath + filename : null;
        return new FontItem(name, filepath, true, false);
    }
    
    /** Font info with a family name and aliases for compatible mode
     * @param aliases used by FontItem#getNameCompat
     * @see FontItem#getNameCompat*/
    private static FontItem newSystemFontInfoCompat(String name, @SuppressWarnings("SameParameterValue") String aliases) {
        // A device font with no file path; only its family name and aliases are used.
        FontItem fontItem = new FontItem(name, null, true, false);
        fontItem.aliases = aliases;
        return fontItem;
    }
    
    public static void browseForFontFileToAddUserFont(final BaseActivity activity) {
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted; whether the file is a font is checked only after it is
        // copied.
        chooseFile.setType("*/*");
        
        try {
            // onSuccess uses the activity passed to it, which shadows the outer parameter.
            final StaticRequestCallback<BaseActivity> callback = new StaticRequestCallback<BaseActivity>() {
                @Override
                public void onSuccess(@NonNull BaseActivity activity, Intent intent) {
                    if (intent != null) {
                        Uri filePath = intent.getData();
                        addUserFontFromFile(activity, filePath);
                    } else
                        activity.showMessage("No font selected");
                }
            };
            activity.startActivityForResult(Intent.createChooser(chooseFile, "Select a font file"), callback);
        } catch (ActivityNotFoundException ex) {
            // Thrown when no app can handle the chooser intent.
            activity.showMessage("Please install a File Manager.");
        }
    }
    
    /**
     * Copies the picked file into the user fonts folder, then keeps it only if a typeface loads
     * from it.
     */
    public static void addUserFontFromFile(BaseActivity activity, Uri filepath) {
        File dir = getUserAddedFontsDir(activity);
        File file;
        try {
            // If the copy fails, the stack trace is printed and nothing else happens.
            file = IS.getFileCopy(activity, filepath, dir);
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        String absoluteFilepath = file.getAbsolutePath();
        D.w("filepath=" + absoluteFilepath);
        
        // update font list
        File f = new File(absoluteFilepath);
        String name = f.getName();
        // The display name is the copied file's name minus its last extension.
        name = name.replaceFirst("[.][^.]+$", "");
        FontItem fontItem = new FontItem(name, absoluteFilepath, false, true);
        // A null typeface means loading threw or fell back to the default font, so the copy is
        // deleted and the user is told.
        if (fontItem.getNormalStyleTypeface() != null) {
            // The cast requires the activity's app to be a TabbedBaseApplication.
            TabbedBaseApplication app = (TabbedBaseApplication) activity.app;
            app.updateFontList();
            activity.showMessage("Added to fonts list: " + name);
        } else {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            activity.dialogInfo("Invalid Font", "The following file did not contain a valid font:" + "\n\n" + absoluteFilepath);
            A.sendNonFatalException(new Error("Invalid custom font, filepath=" + absoluteFilepath));
        }
    }
    
    @Nullable
    public static FontItem addDocumentFontFromBytes(Context context, TabbedBaseApplicationTab<?> tab, String fontName, byte[] fontData) {
        String filepath;

        try {
            String fileName = fontName + FontItem.DEFAULT_DOT_EXTENSION;
            File dir = TabbedBaseApplicationTab.getDocumentFontsDir(context, tab.tabId);
            File file = IS.generateFile(dir, fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            // The finally block closes the stream even when write throws, and that IOException
            // leads to a null return below.
            try {
                fileOutputStream.write(fontData);
            } finally {
                fileOutputStream.close();
            }
            filepath = file.getAbsolutePath();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        FontItem fontItem = new FontItem(fontName, filepath, false, false);
        if (fontItem.getNormalStyleTypeface() != null) {
            // Only a font that loads is added to the tab's documentFonts and returned.
            tab.documentFonts.add(fontItem);
            return fontItem;
        } else {
            D.e("Invalid font in filepath=" + filepath);
            AH.showMessage(context, "Invalid font in the file " + filepath);
            A.sendNonFatalException(new Error("Invalid custom font, filepath=" + filepath));
            return null;
        }
    }
    
    /**
     * Offers only fonts with isUserFont set, because only those live in the user fonts folder this
     * method deletes from.
     */
    public static void removeFont(final BaseActivity activity) {
        
        // build fonts to remove list
        ArrayList<FontItem> usersFontLis = new ArrayList<>();
        for (FontItem fi : TabbedBaseApplication.getApp().getFontInfoList())
            if (fi.isUserFont)
                usersFontLis.add(fi);
        if (usersFontLis.isEmpty()) {
            activity.showMessage("No added fonts");
            return;
        }
        
        // choose font dialog
        DialogChoose.show(activity, "Remove font", usersFontLis, usersFontLis.get(0), "Remove", "Cancel", new FontArrayAdapter(activity, usersFontLis, null, null), fi -> {
            D.w("fontInfo=" + fi);
            removeFont(activity, fi);
            return true;
        });
    }
    
    public static void removeFont(BaseActivity activity, FontItem fi) {
        D.wc("fi.filepath=" + fi.filepath);
        File f = new File(fi.filepath);
        // The list is refreshed only when the file is actually deleted.
        if (f.delete()) {
            TabbedBaseApplication app = (TabbedBaseApplication) activity.app;
            app.updateFontList();
            activity.showMessage("Font deleted");
        } else
            activity.showMessage("Font could not be deleted");
    }
    
    /** @return fi by name or null if not found */
    @Nullable
    public static FontItem getFontInfo(List<FontItem> fontInfoList, String fontName) {
        // Linear search that returns the first font whose name matches exactly.
        for (FontItem fi : fontInfoList)
            if (fi.getName().equals(fontName))
                return fi;
        return null;
    }
    
    /** Get font position in fonts list by font name.
     * @param fontInfoList is the fonts list
     * @param fontName is a font name key
     * @return The font position in fonts list or -1 if not found. */
    public static int getFontPosition(List<FontItem> fontInfoList, String fontName) {
        // Same search as getFontInfo, but it returns the index so callers can select that row.
        for (int i = 0; i < fontInfoList.size(); i++)
            if (fontInfoList.get(i).name.equals(fontName))
                return i;
        return -1;
    }
}
