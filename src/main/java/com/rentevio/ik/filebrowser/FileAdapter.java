/*
 * Binds favorite entries to grid tiles and routes their clicks to the owning FavoritesFragment.
 * When a tile is bound, its adapter position is stored as the view tag. The click handlers read
 * that tag back and call the fragment's onItemClick or onItemLongClick. Images and videos are
 * loaded through Glide as thumbnails of the file itself, other types show the icon for their
 * extension, and the check icon is visible only in selection mode.
 */
package com.rentevio.ik.filebrowser;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.launcher.FileNameUtils;
import com.rentevio.remote.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

final class FileAdapter extends RecyclerView.Adapter<FileAdapter.ViewHolder> implements OnClickListener, OnLongClickListener {

	static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView imageView;
		ImageView iconView;
		TextView titleView;

		ViewHolder(View view) {
			super(view);
			imageView = (ImageView) view.findViewById(R.id.image);
			iconView = (ImageView) view.findViewById(R.id.icon);
			titleView = (TextView) view.findViewById(R.id.text);
		}
	}

	private boolean selectionMode;
	/**
	 * A soft reference; once it has been cleared, bindItem loads no image and clicks are ignored.
	 */
	private SoftReference<FavoritesFragment> fragmentRef;
	/**
	 * Taken once from FavoritesStore in the constructor; getItem and the click positions index
	 * into this list.
	 */
	private List<FavoritesStore.Entry> items;

	FileAdapter(FavoritesFragment fragment) {
		fragmentRef = new SoftReference<>(fragment);
		items = FavoritesStore.getInstance().getItems();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemView(parent, viewType);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		bindItem(holder, position);
	}

	public void bindItem(ViewHolder holder, int position) {
		FavoritesStore.Entry entry = items.get(position);

		// onClick uses this tag to find the entry. A tag is valid only until the list changes,
		// which is why every change calls notifyDataSetChanged to rebind all tiles.
		holder.itemView.setTag(position);

		if (selectionMode) {
			holder.iconView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the tile layout the same in both modes.
			holder.iconView.setVisibility(View.INVISIBLE);
		}

		holder.titleView.setText(entry.title);

		Fragment fragment = fragmentRef.get();
		if (fragment != null) {
			String ext = FileUtils.getExtension(entry.path);
			int icon = FileUtils.getIconForExtension(ext);

			RequestOptions options = new RequestOptions()
					.placeholder(icon)
					.error(icon)
					.centerCrop();

			// Only entries whose icon is an image or video icon are loaded from the file itself,
			// for example a jpg that maps to icon_image. The icon serves as the placeholder and as
			// the fallback if decoding fails.
			if (R.drawable.icon_image == icon
					|| R.drawable.icon_video == icon
					|| R.drawable.icon_mp4 == icon) {

				File f = new File(entry.path);
				// The modification time is part of the cache signature, so an edited file gets a
				// new thumbnail instead of the cached one.
				RequestOptions signedOptions = options.signature(new MediaStoreSignature("", f.lastModified(), 0));

				Glide.with(fragment)
						.load(f)
						.apply(signedOptions)
						.into(holder.imageView);
			} else {
				Glide.with(fragment)
						.load(FileNameUtils.getDrawable(
								holder.imageView.getContext(),
								icon))
						.apply(options)
						.into(holder.imageView);
			}
		}
	}

	/**
	 * 设置选择模式，状态变化时刷新列表
	 */
	void setSelectionMode(boolean selectionMode) {
		if (this.selectionMode != selectionMode) {
			this.selectionMode = selectionMode;
			// Every tile is rebound so that each check icon shows or hides.
			notifyDataSetChanged();
		}
	}

	public ViewHolder createItemView(ViewGroup parent, int viewType) {
		View view = View.inflate(parent.getContext(), R.layout.item_favorite, null);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		return new ViewHolder(view);
	}

	public void removeFavorite(int position) {
		FavoritesStore.getInstance().remove(position);
		notifyDataSetChanged();
	}

	boolean isSelectionMode() {
		return selectionMode;
	}

	public FavoritesStore.Entry getItem(int position) {
		return items.get(position);
	}

	@Override
	public void onClick(View v) {
		FavoritesFragment f = fragmentRef.get();
		if (null != f) {
			// getItemId returns RecyclerView.NO_ID unless stable ids are set, and the fragment
			// does not use the id.
			int pos = (int) v.getTag();
			long id = getItemId(pos);
			f.onItemClick(null, v, pos, id);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		FavoritesFragment f = fragmentRef.get();
		if (null != f) {
			int pos = (int) v.getTag();
			long id = getItemId(pos);
			f.onItemLongClick(null, v, pos, id);
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
		return false;
	}
}
