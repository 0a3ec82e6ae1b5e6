/*
 * Stands in for the support library's AlertDialog (android.support.v7.app.AlertDialog, here under
 * the obfuscated name the app's build gave it) with its Builder c.a, over the platform's
 * android.app.AlertDialog.Builder. Only the builder steps the app calls.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    public static class a {
        private final AlertDialog.Builder builder;

        public a(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        /** No title: the dialog's own view shows it. */
        public a a() {
            builder.setTitle(null);
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** setView */
        public a a(View view) {
            builder.setView(view);
            return this;
        }

        /** setPositiveButton, with the platform's OK text */
        public a a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** setNegativeButton, with the platform's Cancel text */
        public a b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        /** create */
        public AlertDialog b() {
            return builder.create();
        }
    }
}
