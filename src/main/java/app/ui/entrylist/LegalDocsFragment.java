/*
 * Shows a dialog with the YouTube terms message, with its web addresses linkified, and stores true
 * or false in preferences when the user accepts or declines.
 */
package app.ui.entrylist;

import android.app.Dialog;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.core.AppPrefs;

import yinga.media.tz.R;

/**
 * The YouTube terms and privacy links; the answer is stored in youtube_terms_and_privacy.
 */
public class LegalDocsFragment extends DialogFragment {

    public static LegalDocsFragment newInstance(boolean cancelable) {
        LegalDocsFragment fragment = new LegalDocsFragment();
        // When the dialog is cancelable, dismissing it without a button stores nothing, so any
        // earlier answer stays.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        SpannableString message = new SpannableString(getString(R.string.youtube_terms_message));
        Linkify.addLinks(message, Linkify.WEB_URLS);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.youtube_terms)
                .setMessage(message)
                .setPositiveButton(R.string.accept, (dialog, which) -> setAccepted(true))
                .setNegativeButton(R.string.decline, (dialog, which) -> setAccepted(false))
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Makes the terms and privacy links tappable.
        TextView message = getDialog().findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void setAccepted(boolean accepted) {
        // apply writes the answer in the background, while readers in the same process see the new
        // value at once.
        AppPrefs.prefs(requireActivity()).edit().putBoolean("youtube_terms_and_privacy", accepted).apply();
    }
}
