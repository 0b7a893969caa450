/*
 * An activity whose only interface is a dialog that asks for an auth code to remove the watermark.
 * When a non-empty code is confirmed, Reg.register runs on a background thread. On success the
 * dialog saves a copy of the auth code file, when one exists, as a hidden file in the app storage
 * directory and then dismisses itself. That saved copy pre-fills the field the next time the
 * dialog opens. Dismissing or cancelling the dialog finishes the host activity, so the activity
 * never remains open without its dialog.
 */
package com.rentevio.screenrecorder;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.launcher.FileUtils;
import com.rentevio.remote.AppState;
import com.rentevio.reg.Reg;
import com.evtavia.tcp.NetworkUtils;

import java.io.File;

//水印管理
public class WatermarkManager extends android.support.v7.app.AppCompatActivity implements DialogInterface.OnDismissListener,
        com.avast.android.dialogs.iface.ISimpleDialogCancelListener {

    /**
     * A zero result from Reg.checkEnvironment gives false, and any other value, negative ones
     * included, gives true.
     */
    public static boolean isEnvironmentOk() {
        return Reg.checkEnvironment(AppState.getApp()) != 0;
    }

    @Override
    public void onCancelled(int buttonCode) {
        // Closes the host when the dialog is cancelled, matching what onDismiss does.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity sets no layout of its own, so the dialog fragment shown here is its whole
        // visible content.
        WatermarkDialog.createBuilder(this, getSupportFragmentManager()).show();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Reached through WatermarkDialog.onDismiss, which forwards any dismissal, including the
        // one after a successful registration.
        finish();
    }

    public static class WatermarkDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {

        /**
         * The same path is read in build to pre-fill the field and written in onPostExecute after
         * a successful registration.
         */
        private File authFile = new File(AppState.getStorageDir(), ".ac.dat");

        public static WatermarkDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
            return new WatermarkDialogBuilder(context, fragmentManager, WatermarkDialog.class);
        }

        /**
         * This flag is set in onPreExecute, which runs on the calling thread before
         * executeOnExecutor returns. A second tap on OK therefore sees true and starts no second
         * registration until onPostExecute clears it.
         */
        private boolean registering;

        private void registerAuthCode(final String authCode) {
            if (registering) return;
            new AsyncTask<String, Void, Boolean>() {
                @Override
                protected void onPreExecute() {
                    registering = true;
                }

                @Override
                protected Boolean doInBackground(String... values) {
                    // values[0] is the authCode passed to executeOnExecutor; this call runs off
                    // the main thread.
                    return Reg.register(AppState.getApp(), values[0]);
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    registering = false;
                    // On success the dialog is closed through dismiss() even if the auth code file is
                    // absent; the copy only happens when the file exists.
                    if (result) {
                        File file = Reg.getAuthCodeFile(AppState.getApp());
                        if (file.exists()) {
                            Toast.makeText(AppState.getApp(), R.string.toast_already_remove_watermark, Toast.LENGTH_LONG).show();
                            // keep a copy so the code can be pre-filled next time
                            File parentFile = authFile.getParentFile();
                            if (parentFile.exists() || parentFile.mkdirs()) {
                                FileUtils.copyFile(file, authFile);
                            }
                        }
                        dismiss();
                    } else {
                        Application app = AppState.getApp();
                        // With a network connection the failure is reported as an invalid code;
                        // without one, the user is asked to check the network instead.
                        if (NetworkUtils.isNetworkAvailable(app)) {
                            Toast.makeText(app, R.string.toast_invalid_auth_code, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(app, R.string.check_your_network, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, authCode);
        }

        @Override
        protected Builder build(Builder builder) {
            final EditText editText = new EditText(getActivity());
            editText.setHint(R.string.hint_input_auth_code);

            // A null result, for example before any successful registration, leaves the field
            // empty with only the hint showing.
            String text = FileUtils.readTextFile(authFile);
            if (text != null) {
                editText.setText(text);
            }
            // The title, view and button are set after super.build, so they are applied on top of
            // the base builder's settings.
            builder = super.build(builder);
            builder.setTitle(R.string.remove_watermark);
            builder.setView(editText);
            builder.setPositiveButton(android.R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String code = editText.getText().toString();
                    // An empty code shows an error on the field and returns before
                    // registerAuthCode, so no background task starts.
                    if (TextUtils.isEmpty(code)) {
                        editText.setError(getString(R.string.toast_invalid_auth_code));
                        return;
                    }
                    registerAuthCode(code);
                }
            });
            return builder;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            FragmentActivity listener = getActivity();
            // getActivity is null once the fragment is detached; only a host that implements
            // OnDismissListener, as WatermarkManager does, is notified.
            if (listener != null && listener instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) listener).onDismiss(dialog);
            }
        }

        public static class WatermarkDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {

            /**
             * The builder creates a fragment of dialogClass; createBuilder always passes
             * WatermarkDialog.class.
             */
            protected WatermarkDialogBuilder(Context context, FragmentManager fragmentManager,
                    Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass) {
                super(context, fragmentManager, dialogClass);
            }

            // Returns this same instance so chained calls keep the WatermarkDialogBuilder type.
            @Override
            protected WatermarkDialogBuilder self() {
                return this;
            }
        }
    }

}
