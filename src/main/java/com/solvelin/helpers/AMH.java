package com.solvelin.helpers;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** App market (Play Store) helper. */
public class AMH
{
    /** Where a store link was opened from: this app's package and the place in it. */
    public static class PlayCampaignParameters
    {
        final String source, medium;

        public PlayCampaignParameters(Context context, String editorNamePostfix) {
            source = context.getPackageName();
            medium = editorNamePostfix;
        }
    }

    /** Appends the install referrer parameter to a store query such as "id=...". */
    public static void appendCampaignParams(StringBuffer sb, PlayCampaignParameters p) {
        try {
            sb.append("&referrer=").append(URLEncoder.encode("utm_source=" + p.source + "&utm_medium=" + p.medium, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
