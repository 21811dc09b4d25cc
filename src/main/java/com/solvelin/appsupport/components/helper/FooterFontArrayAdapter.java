/*
 * Extends the font list adapter with one extra footer row that loads or unloads the premium font
 * pack and shows its download state. The PackManager listener turns each pack event into a Status
 * value, stores any percent, error text or byte size in fields, and calls notifyDataSetChanged so
 * the list asks for views again. getView sends the last position to the footer, whose holder reads
 * those fields to set the progress bar and label. Clicks on the footer start an install or an
 * uninstall depending on the current Status, and both paths end in a listener callback or a
 * refresh.
 */
package com.solvelin.appsupport.components.helper;

import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplication;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.util.List;

public class FooterFontArrayAdapter extends FontArrayAdapter {
    /**
     * getViewTypeCount returns 2, so these two ids must stay 0 and 1, since list adapters require
     * view types below that count.
     */
    public static final int TYPE_FOOTER = 1;
    private static final int TYPE_FONT = 0;
    PackManager fontPackManager;
    Runnable onPremiumFontsChangedListener;
    BaseActivity activity;
    /**
     * Starts as IDLE until the pack check started in the constructor reports back; all footer text
     * is derived from this value in FooterHolder.update.
     */
    private Status status = Status.IDLE;
    private String error = "";
    private int percent;
    /**
     * Only onIdle sets this; a zero value leaves the size out of the load button text.
     */
    private long totalBytesToDownload;
    /**
     * Each callback only records data and switches Status, except onReady, which also registers
     * the fonts through onPackReady.
     */
    PackManager.Listener fontPackManagerListener = new PackManager.Listener() {

        @Override
        public void onIdle(long totalBytesToDownload) {
            FooterFontArrayAdapter.this.totalBytesToDownload = totalBytesToDownload;
            showIdle();
        }

        @Override
        public void onProgress(int percent) {
            showDownloading(percent);
        }

        @Override
        public void onWaiting() {
            showWaiting();
        }

        @Override
        public void onReady() {
            onPackReady();
        }

        @Override
        public void onError(String error) {
            showError(error);
        }
    };

    public FooterFontArrayAdapter(BaseActivity activity, List<FontItem> items, String index, FontListHelper.PreviewType previewType, PackManager fontPackManager, Runnable onPremiumFontsChangedListener) {
        super(activity, items, index, previewType);
        this.activity = activity;
        FontListHelper.addLastItemSeparator(mObjects);
        this.fontPackManager = fontPackManager;
        this.onPremiumFontsChangedListener = onPremiumFontsChangedListener;
        // The manager and the fonts-changed listener are assigned before this call because an
        // already ready pack makes checkPackState call onReady at once, reaching onPackReady and
        // onPremiumFontsChangedListener during construction. The call also stores
        // fontPackManagerListener under "pack_fonts", which install in onFooterClick relies on.
        fontPackManager.checkPackState("pack_fonts", fontPackManagerListener);
    }

    /**
     * The extra position equals mObjects.size(), e.g. 20 fonts give positions 0 to 19 for fonts
     * and 20 for the footer.
     */
    @Override
    public int getCount() {
        // + footer
        return mObjects.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mObjects.size())
            return TYPE_FOOTER;
        else
            return TYPE_FONT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == TYPE_FOOTER)
            return getFooterView(position, convertView, parent);
        else
            return super.getView(position, convertView, parent);
    }

    public View getFooterView(int position, View convertView, ViewGroup parent) {
        // A recycled font row has no FooterHolder tag, so it is discarded and a footer layout is
        // inflated instead; otherwise the cast below would fail.
        if (convertView != null && !(convertView.getTag() instanceof FooterHolder))
            convertView = null;

        if (convertView == null)
            convertView = getNewFooterConvertView(parent);

        FooterHolder fh = (FooterHolder) convertView.getTag();
        // The holder is refreshed on every bind because status may have changed since the view was
        // last shown.
        fh.update();

        return convertView;
    }

    View getNewFooterConvertView(ViewGroup parent) {
        View convertView;
        convertView = mInflater.inflate(R.layout.item_show_more, parent, false);
        convertView.setTag(new FooterHolder(convertView));
        return convertView;
    }

    public void showIdle() {
        D.i();
        setStatusAndRefresh(Status.IDLE);
    }

    public void showDownloading(int percent) {
        this.percent = percent;
        setStatusAndRefresh(Status.DOWNLOADING);
    }

    public void showWaiting() {
        setStatusAndRefresh(Status.WAITING);
    }

    public void showError(String error) {
        this.error = error;
        setStatusAndRefresh(Status.ERROR);
    }

    private void setStatusAndRefresh(Status status) {
        this.status = status;
        notifyDataSetChanged();
    }

    /**
     * If addPackFonts returns false, a finished download becomes ERROR with a fixed message and
     * the fonts-changed listener is not called.
     */
    private void onPackReady() {
        if (TabbedBaseApplication.getApp().addPackFonts()) {
            setStatusAndRefresh(Status.DOWNLOADED);

            onPremiumFontsChangedListener.run();
        } else {
            showError("Fonts could not be loaded.");
        }
    }

    /**
     * DOWNLOADED uninstalls, DOWNLOADING and WAITING only log, and IDLE or ERROR start an install,
     * so the same footer also retries after an error.
     */
    public void onFooterClick() {
        if (status == Status.DOWNLOADED) {
            // Unload
            A.sendPremiumEvent("Pressed font list Unload Premium fonts");

            // Status returns to IDLE only after removal succeeds; on failure PackManager shows a
            // message and never runs this callback, so the footer stays DOWNLOADED.
            fontPackManager.uninstall("pack_fonts", () -> {
                TabbedBaseApplication.getApp().removePackFontsFromList();
                setStatusAndRefresh(Status.IDLE);

                onPremiumFontsChangedListener.run();
            });
        } else if (status == Status.DOWNLOADING || status == Status.WAITING) {
            D.w("Please wait…");
        } else {
            // Load
            A.sendPremiumEvent("Pressed font list Load Premium fonts");

            // No listener is passed, so PackManager reports to the one the constructor's
            // checkPackState stored for "pack_fonts".
            fontPackManager.install(activity, "pack_fonts");
        }
    }

    private enum Status {DOWNLOADED, IDLE, DOWNLOADING, WAITING, ERROR}

    /**
     * Extends RecyclerView.ViewHolder only to keep the footer's views; it is stored as the view
     * tag and reads the adapter's fields directly.
     */
    private class FooterHolder extends RecyclerView.ViewHolder {
        final View button;
        final ProgressBar progressBar;
        final TextView statusTextView;
        String statusLabel;
        String buttonLabel;

        FooterHolder(View itemView) {
            super(itemView);
            button = itemView.findViewById(R.id.btnShowMore);
            progressBar = itemView.findViewById(R.id.progress);
            statusTextView = itemView.findViewById(R.id.txtStatus);
        }

        void update() {
            if (status == Status.IDLE) {
                progressBar.setVisibility(View.INVISIBLE);
                statusLabel = "";

                // With totalBytesToDownload at 0 the text is just the button label and the ads
                // line; a positive size adds a short localized size in parentheses.
                buttonLabel = "Load Premium fonts";
                if (totalBytesToDownload > 0)
                    buttonLabel += " (" + Formatter.formatShortFileSize(itemView.getContext(), totalBytesToDownload) + ")";
                buttonLabel += "\nYou can view ads to use Premium content.";
            } else if (status == Status.DOWNLOADING) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(false);
                progressBar.setProgress(percent);
                statusLabel = "Downloading fonts... " + percent + "%";
                buttonLabel = "";
            } else if (status == Status.WAITING) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                statusLabel = "Waiting for Wi-Fi or your confirmation...";
                buttonLabel = "";
            } else if (status == Status.ERROR) {
                progressBar.setVisibility(View.INVISIBLE);
                statusLabel = error;
                buttonLabel = "";
            } else if (status == Status.DOWNLOADED) {
                progressBar.setVisibility(View.INVISIBLE);
                statusLabel = "";
                buttonLabel = "Unload Premium fonts";
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                statusLabel = "Unknown error state.";
                buttonLabel = "Retry";
            }

            // With an empty statusLabel only buttonLabel shows; otherwise a space separates them,
            // e.g. DOWNLOADING at 40 gives "Downloading fonts... 40% " followed by the empty
            // button label.
            statusTextView.setText((Str.isEmpty(statusLabel) ? "" : (statusLabel + " ")) + buttonLabel);
        }
    }
}
