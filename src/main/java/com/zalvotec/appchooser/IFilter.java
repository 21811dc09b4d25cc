package com.zalvotec.appchooser;

/** An intent filter an integrated app declares: action, category and MIME type. */
public class IFilter
{
    public final String action, category, mimeType;

    public IFilter(String action, String category, String mimeType) {
        this.action = action;
        this.category = category;
        this.mimeType = mimeType;
    }
}
