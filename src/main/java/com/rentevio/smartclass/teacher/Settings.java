package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.screenrecorder.WatermarkManager;

public class Settings extends AppCompatActivity implements com.avast.android.dialogs.iface.ISimpleDialogCancelListener {

    private static boolean stopActivityUseUpgrade = false;

    @Override
    public void onCancelled(int dialogCode) {
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public void finish() {
        // The upgrade flag is static, so it is reset here after use; otherwise a later close of
        // settings would ask for an upgrade again.
        if (stopActivityUseUpgrade) {
            Intent i = new Intent();
            i.putExtra("request_upgrade", true);
            stopActivityUseUpgrade = false;
            setResult(RESULT_OK, i);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The settings UI is shown as a dialog; the dialog callback onCancelled() closes this activity. A
        // recreated activity gets its dialog back from the fragment manager.
        if (savedInstanceState == null) {
            SettingsDialog.create(this, getSupportFragmentManager()).show();
        }
    }


    /**
     * Settings dialog
     */
    public static class SettingsDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {
        /**
         * Create a settings dialog
         *
         * @param context current context
         * @param fm      support fragment manager
         * @return settings dialog builder, you need invoke {@linkplain SettingsDialogBuilder#show()}
         */
        public static SettingsDialogBuilder create(Context context, FragmentManager fm) {
            return new SettingsDialogBuilder(context, fm, SettingsDialog.class);
        }

        @Override
        protected Builder build(Builder builder) {
            // let's set a basic components
            Builder builder1 = super.build(builder);

            // load custom view
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Inflated with a null parent, because the builder adds the view to its own container.
            View contentView = inflater.inflate(R.layout.teacher_settings, null);

            // add it within default dialog container
            builder1.setView(contentView);
            // set our dialog title
            TextView title = contentView.findViewById(R.id.title);
            title.setText(R.string.settings);

            // return our new builder
            return builder1;
        }

        /**
         * Class which is using for creating dialogs.
         */
        static class SettingsDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {
            /**
             * Create a builder for the given dialog class
             *
             * @param context   Context
             * @param fm        fragment manager
             * @param dialogCls class of the dialog
             */
            SettingsDialogBuilder(Context context, FragmentManager fm, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogCls) {
                super(context, fm, dialogCls);
            }

            /**
             * Returns this same instance, so chained calls keep the SettingsDialogBuilder type.
             */
            @Override
            protected SettingsDialogBuilder self() {
                return asBuilder();
            }

            /**
             * @return pointer to this object as custom builder
             */
            protected SettingsDialogBuilder asBuilder() {
                return this;
            }
        }

    }

    public static class SettingsFragment extends PreferenceFragment {

        private void closeSettings() {
            if (getActivity() != null) {
                getActivity().finish();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The watermark preferences are used only on Lollipop or later and when
            // WatermarkManager reports its environment works; otherwise the default set is loaded.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && WatermarkManager.isEnvironmentOk()) {
                addPreferencesFromResource(R.xml.pref_default_watermark);
            } else {
                addPreferencesFromResource(R.xml.pref_default);
            }

            Preference checkUpdate = findPreference("check_update");
            // Null checks are needed because either preference resource may lack this key.
            if (checkUpdate != null) {
                checkUpdate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Set before closing so finish() returns RESULT_OK with request_upgrade to
                        // the caller.
                        stopActivityUseUpgrade = true;
                        closeSettings();
                        return true;
                    }
                });
            }

            Preference watermarkPref = findPreference("watermark");
            if (watermarkPref != null) {
                watermarkPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Context context = preference.getContext();
                        Intent intent = new Intent(context, WatermarkManager.class);
                        context.startActivity(intent);

                        closeSettings();
                        return true;
                    }
                });
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contentView = super.onCreateView(inflater, container, savedInstanceState);
            ListView list = contentView.findViewById(android.R.id.list);
            // Clears the list padding so the preferences fill the dialog from edge to edge.
            list.setPadding(0, 0, 0, 0);
            return contentView;
        }
    }
}
