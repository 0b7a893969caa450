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

public class FavoritesFragment extends BaseFragment implements OnItemClickListener, OnItemLongClickListener, com.avast.android.dialogs.c.c_2 {

	public interface FileOpenListener {
		void onFileOpened(File file);
	}

	private FileAdapter adapter;
	private android.support.v7.app.a_2 actionMode;

	private int getColumnCount() {
		Resources res = q();
		DisplayMetrics dm = res.getDisplayMetrics();
		int iconSize = Math.round(144 * dm.density);
		int columnWidth = res.getDimensionPixelSize(R.dimen.menu_min_width);
		// Columns fit into the screen width minus the menu width at 144dp each; for example 1920px
		// width, 320px menu and density 2 give (1920 - 320) / 288 = 5.
		return (dm.widthPixels - columnWidth) / iconSize;
	}

	private void finishActionMode() {
		if (actionMode != null) {
			actionMode.e();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		FragmentActivity act = p();
		GridLayoutManager layoutManager = new GridLayoutManager(act, getColumnCount());
		layoutManager.b(RecyclerView.VERTICAL);

		adapter = new FileAdapter(this);

		RecyclerView recyclerView = (RecyclerView)inflater.inflate(R.layout.recyclerview, container, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);

		return recyclerView;
	}

	@Override
	public void a(Bundle savedInstanceState) {
		super.a(savedInstanceState);
		// Turns on the options menu so the clear action is shown.
		d(true);
	}

	@Override
	public void a(Menu menu) {
		super.a(menu);
		MenuItem item = menu.findItem(R.id.action_clear);
		if (item != null) {
			// Clear-all is hidden while in selection mode, where taps remove single entries.
			item.setVisible(adapter.isSelectionMode() == false);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_favorites, menu);

		FragmentActivity act = p();
		if (act !=null && act instanceof AppCompatActivity) {
			actionMode = ((AppCompatActivity)act).g();
		}
	}

	@Override
	protected void onControllerChanged(MiracastController controller) {
		super.onControllerChanged(controller);
		adapter.c();
	}

	@Override
	public boolean a(MenuItem item) {
		int id = item.getItemId();
		if (R.id.action_clear == id) {
			com.avast.android.dialogs.b.a_2.a(p(), r())
			.b(android.R.string.dialog_alert_title)
			.c(R.string.message_clear_favorites)
			.d(android.R.string.ok)
			.a(this, R.id.action_clear).c();
			return true;
		}
		return super.a(item);
	}

	@Override
	public boolean onBackPressed() {
		if (adapter.isSelectionMode()) {
			adapter.setSelectionMode(false);
			finishActionMode();
			return true;
		}
		return super.onBackPressed();
	}

	@Override
	public void c(int requestCode) {//ok
		if (requestCode == R.id.action_clear) {
			FavoritesStore.getInstance().clear();
			adapter.c();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter.isSelectionMode()) {
			// In selection mode a tap removes the favorite instead of opening it.
			adapter.removeFavorite(position);
		} else {
			FavoritesStore.Entry entry = adapter.getItem(position);
			String filePath = entry.path;
			File file = new File(filePath);
			if (file.exists()) {
				Context context = view.getContext();
				if (context instanceof FileOpenListener) {
					((FileOpenListener) context).onFileOpened(file);
				}
			} else {
				// Missing files only show a snackbar; the entry is kept.
				FragmentActivity activity = p();
				View contentView = activity.findViewById(android.R.id.content);
				if (contentView != null) {
					Snackbar.make(contentView, R.string.file_not_found, Snackbar.LENGTH_SHORT).b();
				}
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		adapter.setSelectionMode(true);
		finishActionMode();
		return true;
	}
}
