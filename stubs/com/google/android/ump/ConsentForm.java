// Stand-in for Google User Messaging Platform (not served): no consent form; consent is not required and no ads may be requested.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
