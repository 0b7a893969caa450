/*
 * Shows the settings as a dialog: the activity only opens SettingsDialog and finishes when that
 * dialog is cancelled. SettingsFragment chooses its preference XML by library mode and controller
 * readiness, wires the disconnect and connection entries, and, while resumed, listens to the
 * controller so the connection title follows attach and detach events. The static flags read
 * shared preferences, so AppState.init must have run.
 */
package com.rentevio.remote;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

public class SettingsActivity extends android.support.v7.app.AppCompatActivity
		implements com.avast.android.dialogs.iface.ISimpleDialogCancelListener {

	public static boolean isTabletMode() {
		// Both flags default to true when the key was never saved.
		return AppState.getPrefs().getBoolean("tablet_mode", true);
	}

	public static boolean isKeepDisplayRatio() {
		return AppState.getPrefs().getBoolean("keep_display_ratio", true);
	}

	public static boolean isPrivateMode() {
		return false;
	}

	@Override
	public void onCancelled(int which) {
		// The int argument is ignored, so any cancel closes the activity; the isFinishing check
		// avoids a second finish.
		if (!isFinishing()) finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No layout is set; the dialog is the whole screen content.
		SettingsDialog.newBuilder(this, getSupportFragmentManager()).show();
	}

	public static class SettingsDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {

		@Override
		protected Builder build(Builder builder) {
			// The custom view is set after the base build, with the title drawn inside that view.
			builder = super.build(builder);
			View view = getActivity().getLayoutInflater().inflate(AppResources.Layouts.dialog_settings, null);
			builder.setView(view);
			((TextView)view.findViewById(AppResources.Ids.title)).setText(AppResources.Strings.settings);
			return builder;
		}

		public static SettingsDialogBuilder newBuilder(Context context, android.support.v4.app.FragmentManager fragmentManager) {
			return new SettingsDialogBuilder(context, fragmentManager, SettingsDialog.class);
		}

		public static class SettingsDialogBuilder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {

			SettingsDialogBuilder(Context context, android.support.v4.app.FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass) {
				super(context, fragmentManager, dialogClass);
			}

			/**
			 * Returns this builder, so chained builder calls keep the SettingsDialogBuilder type.
			 */
			@Override
			protected SettingsDialogBuilder self() {
				return this;
			}
		}
	}

	public static class SettingsFragment extends PreferenceFragment implements RemoteStateListener {

		private Preference connectionPref;

		/**
		 * The title shows the controller's name only when it is bound and ready, else the connect
		 * string; the null check covers XML sets without a connection entry.
		 */
		private void updateConnectionTitle() {
			if (connectionPref != null) {
				MiracastController control = AppState.getRemoteControl();
				if (control != null && control.isReady()) {
					connectionPref.setTitle(control.getName());
				} else {
					connectionPref.setTitle(AppResources.Strings.connect);
				}
			}
		}

		private void closeActivity() {
			if (getActivity() != null)
				getActivity().finish();
		}

		@Override
		public void onAttach(MiracastController control) {
			updateConnectionTitle();
		}

		@Override
		public void onDetach(MiracastController control) {
			updateConnectionTitle();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// The XML is chosen once, at creation; a later change in controller readiness updates
			// only the title, not the list.
			if (!AppState.isLibraryMode()) {
				addPreferencesFromResource(AppResources.Xmls.pref_library);
			} else {
				MiracastController control = AppState.getRemoteControl();
				addPreferencesFromResource(control != null && control.isReady()
						? AppResources.Xmls.pref_default_online
						: AppResources.Xmls.pref_default_offline);
			}

			// findPreference gives null when the loaded XML lacks the key, so each entry is wired
			// only if present.
			Preference disconnectibleSetting = findPreference("disconnect");
			if (disconnectibleSetting != null) {
				disconnectibleSetting.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						MiracastController control = AppState.getRemoteControl();
						if (control != null) {
							// Without a controller the click is still consumed but nothing
							// happens.
							control.reset();
							closeActivity();
						}
						return true;
					}
				});
			}

			connectionPref = findPreference("connection");
			if (connectionPref != null) {
				connectionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Context context = preference.getContext();
						// Starts the server search from the preference's context and closes the
						// settings screen.
						context.startActivity(new Intent(context, FindServerActivity.class));
						closeActivity();
						return true;
					}
				});
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = super.onCreateView(inflater, container, savedInstanceState);
			ListView list = (ListView) view.findViewById(android.R.id.list);
			list.setPadding(0, 0, 0, 0);
			return view;
		}

		@Override
		public void onResume() {
			super.onResume();
			MiracastController remoteControl = AppState.getRemoteControl();
			if (remoteControl != null) {
				// Registering does not refresh the title; it changes only on a later attach or
				// detach callback, and onPause clears the listener again.
				remoteControl.setRemoteStateListener(this);
			}
		}

		@Override
		public void onPause() {
			super.onPause();
			MiracastController remoteControl = AppState.getRemoteControl();
			if (remoteControl != null)
				remoteControl.setRemoteStateListener(null);
		}
	}
}
