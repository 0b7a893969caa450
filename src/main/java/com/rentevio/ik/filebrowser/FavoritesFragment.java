/*
 * Shows the saved favorites as a grid of tiles and lets the user open or remove them. A
 * FileAdapter built in onCreateView reads the entries from FavoritesStore and passes taps and long
 * presses back to onItemClick and onItemLongClick with a null parent. A long press turns on the
 * adapter's selection mode, and in that mode a tap removes the tapped entry instead of opening it;
 * back turns the mode off. The clear menu action is hidden during selection mode, and it asks for
 * confirmation in a dialog whose positive answer empties the store.
 */
package com.rentevio.ik.filebrowser;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;

import com.rentevio.remote.BaseFragment;
import com.rentevio.remote.MiracastController;
import com.rentevio.remote.R;

import java.io.File;

public class FavoritesFragment extends BaseFragment implements OnItemClickListener, OnItemLongClickListener, com.avast.android.dialogs.iface.IPositiveButtonDialogListener {

	public interface FileOpenListener {
		void onFileOpened(File file);
	}

	private FileAdapter adapter;
	private android.support.v7.app.ActionBar actionBar;

	private int getColumnCount() {
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		int iconSize = Math.round(144 * dm.density);
		int columnWidth = res.getDimensionPixelSize(R.dimen.menu_min_width);
		// Columns fit into the screen width minus the menu width at 144dp each; for example 1920px
		// width, 320px menu and density 2 give (1920 - 320) / 288 = 5; a narrower screen gets one.
		return Math.max(1, (dm.widthPixels - columnWidth) / iconSize);
	}

	/**
	 * Invalidating the menu makes onPrepareOptionsMenu run again, so the clear action follows the
	 * selection mode. Until onCreateOptionsMenu has found the action bar, this does nothing.
	 */
	private void refreshOptionsMenu() {
		if (actionBar != null) {
			actionBar.invalidateOptionsMenu();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentActivity act = getActivity();
		GridLayoutManager layoutManager = new GridLayoutManager(act, getColumnCount());
		layoutManager.setOrientation(RecyclerView.VERTICAL);

		// A new adapter is made each time the view is created, so it starts outside selection
		// mode. It keeps a soft reference to this fragment for its click callbacks and image
		// loading.
		adapter = new FileAdapter(this);

		RecyclerView recyclerView = (RecyclerView)inflater.inflate(R.layout.recyclerview, container, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		return recyclerView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.action_clear);
		if (item != null) {
			// Clearing all favorites is offered only outside selection mode.
			item.setVisible(adapter.isSelectionMode() == false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_favorites, menu);

		FragmentActivity act = getActivity();
		if (act !=null && act instanceof AppCompatActivity) {
			actionBar = ((AppCompatActivity)act).getSupportActionBar();
		}
	}

	@Override
	protected void onSessionChanged(MiracastController controller) {
		super.onSessionChanged(controller);
		// Rebinds every tile when the session changes.
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (R.id.action_clear == id) {
			// The dialog answers through onPositiveButtonClicked with the request code given to
			// setTargetFragment, so the store is cleared only after the user confirms.
			com.avast.android.dialogs.fragment.SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
			.setTitle(android.R.string.dialog_alert_title)
			.setMessage(R.string.message_clear_favorites)
			.setPositiveButtonText(android.R.string.ok)
			.setTargetFragment(this, R.id.action_clear).show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onBackPressed() {
		if (adapter.isSelectionMode()) {
			adapter.setSelectionMode(false);
			refreshOptionsMenu();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		// Only the request code of the clear dialog is handled; any other code is ignored.
		if (requestCode == R.id.action_clear) {
			FavoritesStore.getInstance().clear();
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter.isSelectionMode()) {
			// In selection mode a tap deletes the entry at that position from the store rather
			// than opening it. The mode stays on, so several entries can be removed in a row.
			adapter.removeFavorite(position);
		} else {
			FavoritesStore.Entry entry = adapter.getItem(position);
			String filePath = entry.path;
			File file = new File(filePath);
			// The path is checked at tap time because a favorite can outlive its file; a missing
			// file only shows a short snackbar.
			if (file.exists()) {
				Context context = view.getContext();
				// The file opens only if the view's context implements FileOpenListener; otherwise
				// the tap has no effect.
				if (context instanceof FileOpenListener) {
					((FileOpenListener) context).onFileOpened(file);
				}
			} else {
				FragmentActivity activity = getActivity();
				View contentView = activity.findViewById(android.R.id.content);
				if (contentView != null) {
					Snackbar.make(contentView, R.string.file_not_found, Snackbar.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// A long press on any tile only switches selection mode on; it removes nothing by itself.
		adapter.setSelectionMode(true);
		refreshOptionsMenu();
		return true;
	}
}
