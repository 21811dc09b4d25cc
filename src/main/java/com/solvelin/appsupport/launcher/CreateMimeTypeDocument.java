/*
 * An activity-result contract that opens the system create-document picker. The caller supplies
 * the MIME type and a suggested file name, and gets back the new document's Uri. The caller
 * launches it with a Request, and parseResult turns the picker's reply into the Uri.
 */
package com.solvelin.appsupport.launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class CreateMimeTypeDocument extends ActivityResultContract<CreateMimeTypeDocument.Request, Uri> {
    public static class Request {
        public final String fileName;
        public final String mimeType;

        public Request(String fileName, String mimeType) {
            this.fileName = fileName;
            this.mimeType = mimeType;
        }
    }
    @Override
    public @NonNull
    Intent createIntent(@NonNull Context context, Request request) {
        // CATEGORY_OPENABLE limits the picker to documents that can be opened as streams, and
        // EXTRA_TITLE pre-fills the file name.
        return new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(request.mimeType)
                .putExtra(Intent.EXTRA_TITLE, request.fileName);
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // Yields null when the user cancels or when no result intent comes back.
        return resultCode == Activity.RESULT_OK && intent != null ?
                intent.getData() : null;
    }
}
