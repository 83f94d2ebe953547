/*
 * Builds an alert dialog with a progress indicator and a fixed message from a string resource. The
 * constructor reads the text and builds the dialog at once.
 */
package com.auto.serviceman.ui.base.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.auto.serviceman.R;
import com.wang.avi.AVLoadingIndicatorView;

public class LoadingDialog {

    private String message;
    private AlertDialog dialog;
    private Context context;

    public LoadingDialog(Context context, int textId) {
        this.context = context;
        // Resolved once here, so the message does not follow later resource changes.
        message = context.getString(textId);
        buildDialog();
    }

    private void buildDialog() {
        AlertDialog.Builder build = new AlertDialog.Builder(context);
        // Inflated with a null parent because the dialog supplies its own container.
        View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_progress, null);

        ((TextView) view.findViewById(R.id.text_view)).setText(message);
        ((AVLoadingIndicatorView) view.findViewById(R.id.loading)).smoothToShow();

        // The view is set on the created dialog rather than on the builder, after its text and
        // indicator were already prepared.
        dialog = build.create();
        dialog.setView(view);

    }

}
