/*
 * Both public methods build the same titleless dialog through create and differ only in the close
 * button. showDialog's button just dismisses, while showDialog2's is relabelled Exit and also
 * finishes the calling activity.
 */
package arena.kids.video;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * The rate dialog. showDialog offers Rate and Close; showDialog2, shown before leaving, offers
 * Rate, which also stores "dnd" = "yes" so that it is not asked again, and Exit.
 */
public class ViewDialog {

    public void showDialog(Activity activity, String msg) {
        final Dialog dialog = create(activity, msg, false);
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void showDialog2(final Activity activity, String msg) {
        final Dialog dialog = create(activity, msg, true);
        Button exit = dialog.findViewById(R.id.btn_close);
        exit.setText(R.string.exit);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before finish so it is not left showing over an activity
                // that is going away.
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.show();
    }

    private Dialog create(final Activity activity, String msg, final boolean doNotAskAgain) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        // An empty message keeps the layout's own text; msg must not be null, or isEmpty throws.
        if (!msg.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.text_dialog)).setText(msg);
        }
        dialog.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only showDialog2 passes true, so only its Rate tap writes "dnd" = "yes" to the
                // "Shared" preferences. apply returns at once and saves to disk in the background.
                if (doNotAskAgain) {
                    activity.getSharedPreferences("Shared", Context.MODE_PRIVATE).edit().putString("dnd", "yes").apply();
                }
                dialog.dismiss();
                // The store link is built from the running app's package name, so one dialog
                // serves whichever package it runs in.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
            }
        });
        return dialog;
    }
}
