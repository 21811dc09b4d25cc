/*
 * Shows a rating dialog with a comment box, built entirely inside a static method. The chosen star
 * count is kept in default shared preferences under "store_user_rating" and is restored when the
 * dialog opens. Submitting saves the rounded rating and opens a chooser for an email whose subject
 * carries the rating and whose body is the comment. Choosing five stars opens the store page for
 * this package, and if no comment has been typed it saves the rating and hides the dialog. Each
 * step is reported as an analytics event.
 */
package com.solvelin.appsupport.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import androidx.fragment.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.analytics.A;

public class DialogFeedbackFragment extends DialogFragment
{

    public static void show(final Activity activity)
    {
        A.sendEvent("behaviour", "review", "opened dialog", 0L);

        final Resources res = activity.getResources();
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
        // Get the layout inflater
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_feedback, null);

        final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rating);
        final EditText comment = (EditText) view.findViewById(R.id.comment);
        final TextView ratingDescription = (TextView) view.findViewById(R.id.rating_description);

        // Descriptions are indexed by star count minus one, so stars 1 to 5 use entries 0 to 4.
        final String[] descs = res.getStringArray(R.array.review_rating_description);

        AlertDialog.Builder dlgb = new AlertDialog.Builder(activity);
        dlgb.setTitle(R.string.Rate_this_app);
        dlgb.setView(view);
        dlgb.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                A.sendEvent("behaviour", "review", "cancelled", 0L);
            }
        });
        dlgb.setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(final DialogInterface dialog, int which)
            {
                A.sendEvent("behaviour", "review", "submitted", 0L);

                try
                {
                    // A half-star rating rounds up, so 3.5 stars is saved and sent as 4.
                    int rating = Math.round(ratingBar.getRating());
                    settings.edit().putInt("store_user_rating", rating).commit();

                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("plain/text");
                    sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    // The subject shows "-" for an unrated dialog, for example "(-/5)", and
                    // otherwise the number, for example "(4/5)".
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.Review) + ": " + res.getString(R.string.app_name) + " (" + (rating == 0 ? "-" : rating) + "/5)");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, comment.getText().toString());
                    activity.startActivity(Intent.createChooser(sendIntent, res.getString(R.string.Send_Email)));
                    dialog.dismiss();
                } catch (Throwable e)
                {
                    // On any failure the message is shown as a toast; dismiss was skipped, so the
                    // dialog stays open.
                    Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });

        // The dialog is created before the rating listener is attached, so the listener can hide
        // it.
        final AlertDialog alertDialog = dlgb.create();

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                // Only user changes are handled. The setRating call below that restores the saved
                // value therefore neither logs an event nor opens the store.
                if (fromUser)
                {
                    A.sendEvent("behaviour", "review", "set rating to " + ratingBar.getRating(), 0L);
                    int ratingIndex = Math.round(ratingBar.getRating()) - 1;
                    // Zero stars gives index -1, so the previous description is left unchanged.
                    if (ratingIndex >= 0 && ratingIndex <= 4)
                    {
                        ratingDescription.setText(descs[ratingIndex]);
                    }
                    int ratingInt = Math.round(rating);
                    if (ratingInt >= 5)
                    {
                        try
                        {
                            AH.launchMarketUrl(activity, activity.getApplicationInfo().packageName);
                        } catch (Throwable e)
                        {
                            Toast.makeText(activity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                        // With an empty comment there is nothing to submit, so the rating is saved
                        // here and the dialog is hidden. If text was typed, the dialog stays
                        // visible so it can still be submitted.
                        if (comment.getText().length() == 0)
                        {
                            settings.edit().putInt("store_user_rating", ratingInt).commit();
                            alertDialog.hide();
                        }
                    }
                }
            }
        });
        // The saved value defaults to 0 when none exists. The description is refreshed by hand
        // below because the listener ignores changes that do not come from the user.
        ratingBar.setRating(settings.getInt("store_user_rating", 0));
        int ratingIndex = Math.round(ratingBar.getRating()) - 1;
        if (ratingIndex >= 0 && ratingIndex <= 4)
        {
            ratingDescription.setText(descs[ratingIndex]);
        }


        alertDialog.show();
    }
}
