/*
 * Sends a user's edited translations to add.php on the same server the import task uses, then
 * reports the outcome in the activity. doInBackground takes one TranslationActivity.Changes and
 * builds a query from the package name, the language, D.getAndroidId and a small JSON info object,
 * plus a form body with two entries per item. postData posts this and reduces the reply to
 * SUCCESS_CODE or ERROR_CODE. onPostExecute turns that code into a message through showMessage on
 * the UI thread. An empty change list skips the network and counts as success.
 */
package com.solvelin.appsupport.adapter.worker;

import android.os.AsyncTask;
import android.os.Build;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.TranslationActivity;
import com.solvelin.appsupport.adapter.item.TranslationItem;
import com.solvelin.appsupport.helper.IS;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class TranslationSaveChangesToServerTask extends AsyncTask<TranslationActivity.Changes, Void, Integer>
{
    private static final int SUCCESS_CODE = 1;
    private static final int ERROR_CODE = 0;

    BaseActivity context;


    public TranslationSaveChangesToServerTask(BaseActivity translationActivity)
    {
        this.context = translationActivity;
    }

    public static int getTransmissionId()
    {
        // Worked example in GMT: week 10, day 5, 14:30 gives 10 - 5 + 14 - 30 = -11, so the result
        // can be negative.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        int minus = c.get(Calendar.WEEK_OF_YEAR) - c.get(Calendar.DAY_OF_MONTH) + c.get(Calendar.HOUR_OF_DAY) - c.get(Calendar.MINUTE);
        return minus;
    }

    @Override
    protected Integer doInBackground(TranslationActivity.Changes... params)
    {
        TranslationActivity.Changes changes = params[0];

        // This early return also guarantees at least one item below, which the substring(1) call
        // relies on.
        if(changes.items.size() == 0)
            return SUCCESS_CODE;

        // The info object is assembled by concatenation and then URL-encoded as a single info
        // parameter.
        String info = "{";
        info += "\"device\":\"" + D._getDeviceName() + "\", ";
        info += "\"v\":\"" + Build.VERSION.RELEASE + "/" + Build.VERSION.SDK_INT + "\", ";
        info += "\"free_memory\":\"" + getTransmissionId() + "\"";
        info += "}";

        String url = TranslationImportFromServerTask.getServerUrl(context) + "add.php?app_package=" + urlesc(context.getPackageName());
        url += "&lang_code=" + urlesc(changes.langCode);
        url += "&android_id=" + urlesc(D.getAndroidId(context));
        url += "&info=" + urlesc(info);
        url += "&v=" + 2;

        D.w("url=" + url);

        String data = "";
        // Each item adds e[name]=English text and t[name]=foreign text, keyed by the encoded item
        // name; items a and b give "&e[a]=..&t[a]=..&e[b]=..&t[b]=..".
        for(int i = 0; i < changes.items.size(); i++)
        {
            TranslationItem item = changes.items.get(i);
            String itemName = urlesc(item.name);
            data += "&e[" + itemName + "]=" + urlesc(item.englishString);
            data += "&t[" + itemName + "]=" + urlesc(item.foreignString);
        }
        // Drops the leading & of the first pair.
        data = data.substring(1);
        D.w("data=" + data);

        return postData(url, data);
    }

    public static class ExportData
    {
        public String success;
    }

    @Override
    protected void onPostExecute(Integer result)
    {
        // The Integer is unboxed here; doInBackground only ever returns one of the two codes.
        if(result == SUCCESS_CODE)
        {
            D.w("database INSERTION succeeded");
            context.showMessage("Your translations have also been sent to developers");
        }
        else
        {
            D.w("error on database INSERTION");
            context.showMessage("Error sending translations to developers");
        }
    }

    public int postData(String url, String data)
    {
        IS.PostConnection con = new IS.PostConnection(url, data);

        String result = null;
        // result stays null when there is no stream, when parsing yields null, or when the reply
        // has no success field; each of these paths logs, reports to A and returns ERROR_CODE.
        if(con.is != null)
        {
            ExportData exportData = IS.getJsonObject(con.is, ExportData.class);
            con.close();
            result = exportData != null ? exportData.success : null;
        }

        if(result == null)
        {
            D.e("Translation server error:  url=" + url);
            D.e("Translation server error:  data=" + data);
            A.sendNonFatalException(new Error("TranslationSaveChangesToServerTask.postData() unexpected response=" + result));
            return ERROR_CODE;
        }

        // success
        D.i("Translation server response: " + result);
        return SUCCESS_CODE;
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

        // Reached only if UTF-8 encoding is refused; escaping & and # keeps each value from ending
        // its parameter or starting a fragment.
        return str.replace("&", "%26").replace("#", "%23");
    }
}
