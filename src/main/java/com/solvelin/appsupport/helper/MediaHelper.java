/*
 * Wraps the AndroidX photo-picker contract. One method registers a PickVisualMedia launcher that
 * hands the picked Uri to the callback, and the other builds the image-only request passed to that
 * launcher's launch call.
 */
package com.solvelin.appsupport.helper;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

public class MediaHelper
{
	/**
	 * Registration must happen before the activity reaches STARTED, typically in onCreate. The
	 * callback receives null when the user cancels.
	 */
	public static ActivityResultLauncher<PickVisualMediaRequest> getNewVisualMediaLauncher(AppCompatActivity activity, ActivityResultCallback<Uri> callback)
	{
		return activity.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), callback);
	}

	public static PickVisualMediaRequest getImagePickVisualMediaRequest()
	{
		return new PickVisualMediaRequest.Builder()
			.setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
			.build();
	}
}
