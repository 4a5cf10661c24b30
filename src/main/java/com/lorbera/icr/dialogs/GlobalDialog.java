/*
 * Activity that shows a one-button message dialog built from Intent extras. Callers use the static
 * createDialog helpers, which pack the dialog kind, caption and message into a Bundle and start
 * this activity in a new task. onCreate reads those extras back and calls showDialog with the
 * kind; onCreateDialog maps each known kind to setupDialog, and pressing OK or cancelling finishes
 * the activity.
 */
package com.lorbera.icr.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorbera.icr.R;

public class GlobalDialog extends Activity implements DialogInterface.OnCancelListener {

    private final String TAG = getClass().getName();
    /**
     * Dialog kinds carried in the "dialog" extra and used directly as showDialog ids; DIALOG_DEBUG
     * gets no icon in setupDialog.
     */
    public static final int DIALOG_INFO = 0;
    public static final int DIALOG_WARNING = 1;
    public static final int DIALOG_ERROR = 2;
    public static final int DIALOG_DEBUG = 3;
    /**
     * Holds the latest Dialog built by setupDialog; onCreateDialog works with a local variable of
     * the same name.
     */
    private Dialog dialog = null;
    private View.OnClickListener onClick = null;
    private String message;
    private String caption;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // message and caption must be read before showDialog, because setupDialog copies them into
        // the views during onCreateDialog; an Intent started without extras throws
        // NullPointerException here.
        message = getIntent().getExtras().getString("message");
        caption = getIntent().getExtras().getString("caption");
        // showDialog caches the created dialog per id, so onCreateDialog runs only the first time
        // an id is shown in this activity.
        showDialog(getIntent().getExtras().getInt("dialog"));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_INFO:
            dialog = setupDialog(DIALOG_INFO);
            break;
        case DIALOG_WARNING:
            dialog = setupDialog(DIALOG_WARNING);
            break;
        case DIALOG_ERROR:
            dialog = setupDialog(DIALOG_ERROR);
            break;
        case DIALOG_DEBUG:
            dialog = setupDialog(DIALOG_DEBUG);
            break;
        // Unknown ids yield null, and showDialog then shows nothing.
        default:
            dialog = null;
        }
        if (dialog != null) {
            // Registering this activity as cancel listener lets Back close both the dialog and the
            // activity through onCancel.
            dialog.setOnCancelListener(this);
            dialog.setCanceledOnTouchOutside(false);
        }
        return dialog;
    }

    public Dialog setupDialog(int dialogUsed) {
        // Also stores the new dialog in the field.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.globaldialog);
        dialog.setCanceledOnTouchOutside(false);
        TextView txtCaption = (TextView) dialog.findViewById(R.id.txtCaption);
        TextView txtMessage = (TextView) dialog.findViewById(R.id.txtMessage);
        ImageView iIcon = (ImageView) dialog.findViewById(R.id.iIcon);
        // DIALOG_DEBUG and any other value set no icon, leaving the layout's default image.
        switch (dialogUsed) {
        case DIALOG_INFO:
            iIcon.setImageDrawable(getResources().getDrawable(R.drawable.info));
            break;
        case DIALOG_WARNING:
            iIcon.setImageDrawable(getResources().getDrawable(R.drawable.warning));
            break;
        case DIALOG_ERROR:
            iIcon.setImageDrawable(getResources().getDrawable(R.drawable.error));
            break;
        }
        txtCaption.setText(caption);
        txtMessage.setText(message);
        Button btnOk = (Button) dialog.findViewById(R.id.btnOk);
        // OK finishes the activity without dismissing the dialog itself; managed dialogs are
        // dismissed when the activity is destroyed.
        btnOk.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                finish();
            }
        });

        return dialog;
    }

    /**
     * AlertDialog alternative to setupDialog; its OK button dismisses the dialog under the id read
     * from the extras, then finishes.
     */
    private Dialog buildDialog(String caption, String messages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(caption);
        builder.setMessage(messages);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                dismissDialog(getIntent().getExtras().getInt("dialog"));
                finish();
            }
        });
        return builder.create();
    }

    public static void createDialog(int dialog, String caption, String messages, final Context context) {
        Intent intent = new Intent(context, GlobalDialog.class);
        Bundle bundle = new Bundle();
        bundle.putInt("dialog", dialog);
        bundle.putString("message", messages);
        bundle.putString("caption", caption);
        intent.putExtras(bundle);
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context that
        // is not an Activity, such as a service or receiver.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void createDialog(int dialog, String caption, String messages, final Context context,
            View.OnClickListener click) {
        Intent intent = new Intent(context, GlobalDialog.class);
        Bundle bundle = new Bundle();
        bundle.putInt("dialog", dialog);
        bundle.putString("message", messages);
        bundle.putString("caption", caption);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs when the dialog is cancelled with Back; dismissDialog must get the same id passed to
     * showDialog, so it is read again from the extras.
     */
    public void onCancel(DialogInterface arg0) {
        dismissDialog(getIntent().getExtras().getInt("dialog"));
        finish();
    }

}
