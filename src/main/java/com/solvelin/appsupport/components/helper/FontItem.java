package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;

import androidx.annotation.Nullable;

import com.solvelin.appsupport.helper.MH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.Serializable;

/** Font information. The normal style typeface may be set in memory. */
public class FontItem implements Serializable {
    
    /**
     * Changing this makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = 5961037876114724430L;
    
    public static final String DEFAULT_DOT_EXTENSION = ".ttf";
    
    /**
     * Transient fields are null after deserialization, so a restored asset font has no
     * AssetManager and its typeface must be loaded again.
     */
    private transient AssetManager am; // used with assets; can be null
    public String name; // must be unique in fonts list
    public String displayName; // dialog/menu name/title
    public boolean isDeviceFont = false; // if true, the typeface is created by the system from the name
    public boolean isAssetFont;
    public boolean isUserFont;
    public boolean isPackFont;
    public String filepath; // for assets it is filename of asset, for others its an absolute filepath
    public transient Typeface typefaceNormal;
    
    public boolean showDividerBellow;
    public float fontScaleNC; // font height average scales
    public float fontScaleUC; // font height average scales
    
    public String debugInfo; // used optionally when displaying font
    public transient FontParams fontParams;
    
    public String aliases; // for compatible mode
    
    /**
     * name must be non-null, since the display name is derived from it right away.
     */
    public FontItem(String name) {
        isAssetFont = false;
        isUserFont = false;
        isPackFont = false;
        typefaceNormal = null;
        this.name = name;
        displayName = getDisplayName(this.name);
    }
    
    public FontItem(AssetManager am, String name, String filepath) {
        this(name, filepath, false, false);
        this.am = am;
        isAssetFont = true;
    }
    
    public FontItem(String name, String filepath, boolean isDeviceFont, boolean isUserFont) {
        this(name);
        this.filepath = filepath;
        this.isDeviceFont = isDeviceFont;
        this.isUserFont = isUserFont;
    }
    
    /** Generate a more readable displayName from name
     * <p>Example: "sans-serif" -> "Sans serif" */
    private static String getDisplayName(String name) {
        name = name.replaceAll("_", " ");
        name = name.replaceAll("-", " ");
        return Str.capitalize(name);
    }
    
    public Typeface getNormalStyleTypeface() {
        return getTypeface(Typeface.NORMAL);
    }
    
    /**
     * Only NORMAL uses typefaceNormal, and the result is never stored there, so each call loads
     * the font again. Style is applied only to device fonts; asset and file fonts ignore it.
     */
    public Typeface getTypeface(int style) {
        Typeface ret = null;
        
        if (style == Typeface.NORMAL && typefaceNormal != null)
            return typefaceNormal;
        
        try {
            if (isDeviceFont)
                ret = Typeface.create(name, style);
            else {
                if (isAssetFont)
                    ret = TypefaceHelper.getAssetTypeface(am, filepath);
                else
                    ret = TypefaceHelper.getFileTypeface(filepath);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ret = null;
        }
        
        // a font that could not be loaded falls back to the default typeface; report it as null
        if (ret == Typeface.DEFAULT) {
            // The default family itself may resolve to Typeface.DEFAULT, so that result is kept
            // for it.
            if (!FontListHelper.TYPEFACE_DEFAULT_FONT_FAMILY.equals(name)) {
                D.w("SILENT ERROR: using default font for name=" + name);
                return null;
            }
        }
        
        return ret;
    }
    
    /** Get raw bytes of font file
     * <p>Assets font is loaded through the given context */
    @Nullable
    @SuppressWarnings("resource")
    public byte[] getBytes(Context context) {
        // An item with a null filepath, such as the compat default font, yields null. Every
        // failure is caught and also yields null.
        try {
            if (isDeviceFont) {
                if (filepath != null)
                    return TypefaceHelper.getFileFontData(filepath);
            } else {
                if (isAssetFont) {
                    if (filepath != null)
                        return TypefaceHelper.getAssetsFontData(context, filepath);
                } else {
                    if (filepath != null)
                        return TypefaceHelper.getFileFontData(filepath);
                }
            }
            return null;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    public String getName() {
        return name;
    }
    
    /** For compatible mode uses aliases in name separated by comma */
    public String getNameCompat() {
        // Example: name "sans-serif" with aliases "'arial', 'helvetica'" gives "'sans-serif',
        // 'arial', 'helvetica'".
        return aliases != null ? "'" + name + "'" + ", " + aliases :
               name;
    }
    
    public String getFileName() {
        // Always ".ttf", even for an item loaded from an ".otf" file.
        return name + DEFAULT_DOT_EXTENSION;
    }
    
    @Override
    public String toString() {
        return "FontInfo{" +
                "am=" + am +
                ", name='" + name + '\'' +
                ", filepath='" + filepath + '\'' +
                ", isDeviceFont=" + isDeviceFont +
                ", isAssetFont=" + isAssetFont +
                ", isUserFont=" + isUserFont +
                ", typefaceNormal=" + typefaceNormal +
                '}';
    }
    
    /** Get the system font family name of the typeface; before API 34 only the default families are recognized */
    public static String getSystemFontFamilyName(Typeface typeface) {
        
        // On API 34 and later the platform answer is returned as is, which may be null for a
        // non-system typeface; a null typeface throws there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            return typeface.getSystemFontFamilyName();
        
        if (typeface == Typeface.SANS_SERIF)
            return "sans-serif";
        else if (typeface == Typeface.SERIF)
            return "serif";
        else if (typeface == Typeface.MONOSPACE)
            return "monospace";
        else
            return "unknown on A33-";
        
    }
    
    /** Get font heuristic scale value for normal case text.
     * <p>Calculated from the bounds of "o o" at a fixed text size, width weighted twice as much as height; capped to [0.5, 2] */
    public float getFontScaleNC() {
        // Zero marks the scale as not computed. The cap keeps the result at least 0.5, so it is
        // measured once per instance. Example: bounds 54 x 12 give widthScale 2 and heightScale 1,
        // so (2 * 2 + 1) / 3 = 1.67.
        if (fontScaleNC == 0) {
            Rect bounds = FontMetricsHelper.getTextBounds(getNormalStyleTypeface(), 20f, "o o");
            float heightScale = bounds.height() / 12f;
            float widthScale = bounds.width() / 27f;
            fontScaleNC = (widthScale * 2 + heightScale) / 3f;
            fontScaleNC = MH.cap(0.5f, fontScaleNC, 2.0f);
        }
        return fontScaleNC;
    }
    
    /** Get font heuristic scale value for upper case text.
     * <p>Calculated as the average of width and height scales of "O O" at a fixed text size; capped to [0.5, 2] */
    public float getFontScaleUC() {
        // Example: bounds 13 x 6 give about 0.48 and 0.5, averaging 0.49, which the cap raises to
        // 0.5.
        if (fontScaleUC == 0) {
            Rect bounds = FontMetricsHelper.getTextBounds(getNormalStyleTypeface(), 20f, "O O");
            float heightScale = bounds.height() / 12f;
            float widthScale = bounds.width() / 27f;
            fontScaleUC = (heightScale + widthScale) / 2f;
            fontScaleUC = MH.cap(0.5f, fontScaleUC, 2.0f);
        }
        return fontScaleUC;
    }
    
    /** Get scale based on the height of uppercase "O"; stored in fontScaleUC */
    public float getFontScaleSameOHeight() {
        // Shares the fontScaleUC cache with getFontScaleUC, so whichever runs first decides what
        // both return. Example: an "O" 6 px high gives 0.5.
        if (fontScaleUC == 0) {
            Rect bounds = FontMetricsHelper.getTextBounds(getNormalStyleTypeface(), 20f, "O");
            fontScaleUC = bounds.height() / 12f;
            fontScaleUC = MH.cap(0.5f, fontScaleUC, 2.0f);
        }
        return fontScaleUC;
    }
    
    /** Get the normal style typeface of the font, or the default typeface (reporting the error) if the font is null */
    public static Typeface getNormalStyleTypefaceOrSystemDefault(FontItem fontItem, String name) {
        // Only a null item falls back to DEFAULT; a non-null item whose font fails to load still
        // returns null.
        if (fontItem != null)
            return fontItem.getNormalStyleTypeface();
        A.sendNonFatalException(new Error("Font not found: name=" + name));
        D.w("Font not found: name=" + name);
        return Typeface.DEFAULT;
    }
}
