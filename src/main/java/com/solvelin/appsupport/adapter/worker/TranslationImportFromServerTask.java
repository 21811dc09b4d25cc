/*
 * Fetches the translations stored on a translation server for one language code of this app, off
 * the main thread. doInBackground builds a get.php address from the server setting, the package
 * name, the language code and D.getAndroidId. postData opens an IS.PostConnection with an empty
 * body, and getImportData turns the response stream into an ImportData holding a success flag and
 * name/translation pairs. Every failure path ends in a null result rather than an exception.
 */
package com.solvelin.appsupport.adapter.worker;

import android.content.Context;
import android.os.AsyncTask;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TranslationImportFromServerTask extends AsyncTask<String, Void, TranslationImportFromServerTask.ImportData>
{
    /**
     * Setting with the translation server's address, get.php and add.php are appended to it.
     */
    public static final String SETT_TRANSLATION_SERVER = "sett_translation_server";
    public static final String DEFAULT_TRANSLATION_SERVER = "https://translations.example/android/services/api/translations/";

    BaseActivity context;

    /**
     * Reads the server base from AH's settings and falls back to DEFAULT_TRANSLATION_SERVER when
     * SETT_TRANSLATION_SERVER is unset; the save task calls this too, so both tasks share one base
     * address.
     */
    public static String getServerUrl(Context context)
    {
        return AH.getSettings(context).getString(SETT_TRANSLATION_SERVER, DEFAULT_TRANSLATION_SERVER);
    }

    public TranslationImportFromServerTask(BaseActivity context)
    {
        this.context = context;
    }

    /**
     * Catches every Throwable from IS.getJsonObject, logs it and returns null, so a malformed
     * response cannot throw out of the background thread.
     */
    public static ImportData getImportData(InputStream is)
    {
        try
        {
            return IS.getJsonObject(is, ImportData.class);
        }
        catch(Throwable e)
        {
            D.w("ERROR e=" + e);
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected ImportData doInBackground(String... params)
    {
        // params[0] is the language code; calling execute with no arguments throws
        // ArrayIndexOutOfBoundsException here.
        String langCode = params[0];

        // Every value passes through urlesc, so a code such as "pt BR" is sent as "pt+BR" and
        // cannot break the query string.
        String url = getServerUrl(context) + "get.php?app_package=" + urlesc(context.getPackageName());
        url += "&lang_code=" + urlesc(langCode);
        url += "&android_id=" + urlesc(D.getAndroidId(context));

        D.w("url=" + url);

        String data = "";
        return postData(url, data);
    }

    public static class ImportTranslation
    {
        public String name;

        public String translation;
    }

    public static class ImportData
    {
        public boolean success;
        public ArrayList<ImportTranslation> translations = new ArrayList<ImportTranslation>();
    }

    public ImportData postData(String url, String data)
    {
        IS.PostConnection con = new IS.PostConnection(url, data);

        // A null stream means there was no usable response: it is logged, reported to A as a
        // non-fatal error, and null is returned without parsing.
        if(con.is == null)
        {
            D.e("Translation server error:  url=" + url);
            D.e("Translation server error:  data=" + data);
            A.sendNonFatalException(new Error("TranslationSaveChangesToServerTask.postData() unexpected response is=" + con.is));
            return null;
        }

        ImportData result = getImportData(con.is);
        con.close();
        return result;
    }

    protected String urlesc(String str)
    {
        try
        {
            return URLEncoder.encode(str, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {
            A.sendNonFatalException(e);
            e.printStackTrace();
        }

        // Reached only if UTF-8 encoding is refused; the text then goes out as is, except that &
        // and # are escaped, since they would otherwise end the parameter or start a fragment.
        return str.replace("&", "%26").replace("#", "%23");
    }
}
