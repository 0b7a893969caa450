package com.rentevio.ik.filebrowser;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.rentevio.remote.AppState;
import com.rentevio.remote.BaseFragment;
import com.rentevio.remote.MiracastController;
import com.rentevio.remote.R;

import java.io.File;

/**
 * The file browser screen: a side menu switches between storage and favourites. With the
 * "local_storage" extra the storage is this device's, otherwise the big screen's FTP folder. When
 * started for a result, the file chosen is returned as the "uri" extra instead of being opened.
 */
public class FileViewer extends AppCompatActivity implements View.OnClickListener,
		FileBrowserFragment.FileOpenInterceptor, FavoritesFragment.FileOpenListener {

	/**
	 * The browser of local storage, with the favourite toggle.
	 */
	public static class LocalFileBrowser extends FileBrowserFragment {
		@Override
		protected boolean isFlatList() {
			return true;
		}
	}

	/**
	 * Shows the folder of a local file, or the big screen's storage for any other Uri.
	 */
	public static void open(Uri uri) {
		Application app = AppState.getApp();
		// Started from the Application context, which has no task of its own, so
		// FLAG_ACTIVITY_NEW_TASK is required.
		app.startActivity(new Intent(app, FileViewer.class).setData(uri)
				.putExtra("local_storage", "file".equals(uri.getScheme()))
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private FileBrowserFragment browser;
	/**
	 * Made once, so switching back to favourites reuses the same page.
	 */
	private FavoritesFragment favorites = new FavoritesFragment();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_viewer);
		findViewById(R.id.storage).setOnClickListener(this);
		findViewById(R.id.favorites).setOnClickListener(this);
		Bundle args = new Bundle();
		Uri data = getIntent().getData();
		if (getIntent().getBooleanExtra("local_storage", false)) {
			browser = new LocalFileBrowser();
			// The root is external storage; a file Uri opens its parent folder.
			args.putString(FileBrowserFragment.KEY_ROOT_PATH, Environment.getExternalStorageDirectory().getPath());
			if (data != null && "file".equals(data.getScheme())) {
				args.putString(FileBrowserFragment.KEY_INIT_PATH, new File(data.getPath()).getParent());
			}
		} else {
			// The big screen's server info names its FTP folder (title) and the HTTP address its
			// files are fetched from (subtitle).
			FtpFileBrowser ftp = new FtpFileBrowser();
			MiracastController controller = AppState.getRemoteControl();
			// Without a controller or FTP URL the browser gets no server and no root path.
			Uri ftpUri = controller != null && controller.getFtpUrl() != null ? Uri.parse(controller.getFtpUrl()) : null;
			if (ftpUri != null && ftpUri.getHost() != null) {
				// Splits at the first colon only, so a password may hold colons; without one the
				// password is empty.
				String[] user = String.valueOf(ftpUri.getUserInfo()).split(":", 2);
				// A Uri without a port gives -1, so the FTP default 21 is used.
				ftp.setServer(ftpUri.getHost(), ftpUri.getPort() > 0 ? ftpUri.getPort() : 21,
						user[0], user.length > 1 ? user[1] : "");
				ftp.setBaseUri(controller.getHttpUrl());
				args.putString(FileBrowserFragment.KEY_ROOT_PATH, ftpUri.getPath());
			}
			browser = ftp;
		}
		browser.setArguments(args);
		show(browser, R.id.storage);
	}

	private void show(Fragment page, int menuId) {
		findViewById(R.id.storage).setActivated(menuId == R.id.storage);
		findViewById(R.id.favorites).setActivated(menuId == R.id.favorites);
		// commitNow applies the replacement at once, so findFragmentById in onBackPressed sees the
		// page shown.
		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, page).commitNow();
	}

	@Override
	public void onClick(View v) {
		// The menu views' ids double as page ids for the activated state.
		show(v.getId() == R.id.favorites ? favorites : browser, v.getId());
	}

	/**
	 * Back goes to the page first: the browser steps out of selection mode or up a folder (as on a
	 * Back key its list gets), the favourites leave selection mode.
	 */
	@Override
	public void onBackPressed() {
		Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// The browser gets the key as a Back release with no view, as its list would.
		boolean handled = page == browser
				? browser.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
				: page instanceof BaseFragment && ((BaseFragment) page).onBackPressed();
		if (!handled) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		browser.release();
	}

	@Override
	public boolean interceptOpen(Uri uri) {
		// Only a start for a result has a calling activity; otherwise the file is opened as usual.
		if (getCallingActivity() == null) {
			return false;
		}
		setResult(RESULT_OK, new Intent().putExtra("uri", uri));
		finish();
		return true;
	}

	@Override
	public boolean interceptLongPress(View v, FileItem fi) {
		return false;
	}

	@Override
	public void onFileOpened(File file) {
		// Made into a file Uri so a favourite goes through the same result handling as a browsed
		// file.
		Uri uri = Uri.fromFile(file);
		if (!interceptOpen(uri)) {
			FileUtils.openUri(this, uri);
		}
	}
}
