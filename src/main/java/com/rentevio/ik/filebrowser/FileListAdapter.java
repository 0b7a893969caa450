/*
 * Feeds a RecyclerView with FileItem rows, binding each row's name, size or child count, a
 * thumbnail loaded through Glide, a selection checkbox and a favourite toggle. Each row view and
 * its favourite button carry the row's position as a tag, which the click handlers read back to
 * find the item. Row clicks and long clicks go to the owning fragment when it implements the
 * AdapterView listener interfaces, while favourite clicks update FavoritesStore directly. bindItem
 * and refreshItemView both read the selection-mode, folder-checkbox and favourite flags, so they
 * must stay in step for a full rebind and an in-place refresh to show the same state.
 */
package com.rentevio.ik.filebrowser;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.launcher.FileNameUtils;
import com.rentevio.remote.AppResources;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

final class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    static class ViewHolder extends RecyclerView.ViewHolder {

        private CheckBox checkbox;
        private ImageView icon;
        private TextView name, info;
        private View favourite;

        ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(AppResources.Ids.icon);
            name = (TextView) itemView.findViewById(AppResources.Ids.name);
            info = (TextView) itemView.findViewById(AppResources.Ids.info);
            checkbox = (CheckBox) itemView.findViewById(AppResources.Ids.checkbox);
            // The checkbox only shows state: with clicks and focus off, a tap on it falls through
            // to the row view, whose listener hands selection to the fragment.
            checkbox.setClickable(false);
            checkbox.setFocusable(false);
            favourite = itemView.findViewById(AppResources.Ids.favourite);
        }
    }

    private List<FileItem> items = new ArrayList<FileItem>();
    private boolean selectionMode, hideFolderCheckbox;
    /**
     * Held softly so the adapter does not keep the fragment alive; once the reference is cleared,
     * thumbnails are no longer requested and row clicks are dropped.
     */
    private SoftReference<android.support.v4.app.Fragment> fragmentRef;
    private boolean favouriteEnabled, compact;

	FileListAdapter(android.support.v4.app.Fragment fragment, boolean favouriteEnabled, boolean compact) {
        fragmentRef = new SoftReference<android.support.v4.app.Fragment>(fragment);
        this.favouriteEnabled = favouriteEnabled;
        this.compact = compact;
	}

    // 创建ViewHolder
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    public ViewHolder createItemView(ViewGroup parent, int viewType) {
        // The row and its favourite button share this adapter as listener; onClick tells them
        // apart by view id.
        View convertView = View.inflate(parent.getContext(), isCompact() ? AppResources.Layouts.item_file_info2 : AppResources.Layouts.item_file_info, null);
        convertView.setOnClickListener(this);
        convertView.setOnLongClickListener(this);
        ViewHolder vh = new ViewHolder(convertView);
        vh.favourite.setOnClickListener(this);
        return vh;
    }

    // 列表项数量
    @Override
    public int getItemCount() {
        return items.size();
    }

    // 绑定列表项数据
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ViewHolder) holder, position);
    }

    public void bindItem(ViewHolder vh, int position) {
        FileItem file = items.get(position);
        // onClick, onLongClick and refreshItemView read this position tag back, so it is refreshed
        // on every bind because recycled views move between positions.
        vh.itemView.setTag(Integer.valueOf(position));
        vh.favourite.setTag(vh.itemView.getTag());
        vh.name.setText(file.getName());

        android.support.v4.app.Fragment fragment = fragmentRef.get();
        if (fragment != null) {
            int iconRes = FileUtils.getFileIcon(file);
            RequestOptions options = new RequestOptions()
                    .placeholder(iconRes)
                    .error(iconRes)
                    .centerCrop();

            // Only image, video and mp4 icons lead to a preview of the file itself; every other
            // type, mp3 included, just loads its type icon. For previews the type icon serves as
            // placeholder and error image.
            if (AppResources.Icons.icon_image != iconRes
                    && AppResources.Icons.icon_video != iconRes
                    && AppResources.Icons.icon_mp4 != iconRes
                    ) {
                Glide.with(fragment)
                        .load(FileNameUtils.getIconUri(vh.icon.getContext(), iconRes))
                        .apply(options)
                        .into(vh.icon);
            } else {
                // The signature folds the modification time into Glide's cache key, so an edited
                // file gets a new thumbnail instead of a cached one; with no known time the
                // default key is kept.
                if (file.lastModified > 0) {
                    options = options
                            .signature(new MediaStoreSignature("", file.lastModified, 0));
                }
                Glide.with(fragment)
                        .load(file.getPreviewUri())
                        .apply(options)
                        .into(vh.icon);
            }
        }

        if (file.isDirectory()) {
            // Folders show their child count, or nothing when it is zero; files show a formatted
            // size.
            vh.info.setText(file.childCount > 0 ? String.valueOf(file.childCount) : "");
        } else {
            vh.info.setText(formatSize(file.size));
        }

        if (selectionMode) {
            vh.checkbox.setChecked(file.isSelected());
            // In selection mode hideFolderCheckbox removes the checkbox from folders only.
            vh.checkbox.setVisibility(hideFolderCheckbox && file.isDirectory() ? View.GONE : View.VISIBLE);
        } else {
            vh.checkbox.setVisibility(View.GONE);
        }

        // The favourite toggle appears only for files and only outside selection mode, so it never
        // shows beside the checkbox.
        if (favouriteEnabled && !selectionMode && !file.isDirectory()) {
            vh.favourite.setVisibility(View.VISIBLE);
            // 设置选中状态
            vh.favourite.setActivated(FavoritesStore.getInstance().isFavourite(file));
        } else {
            vh.favourite.setVisibility(View.GONE);
        }
    }

    public void setItems(List<FileItem> items) {
        this.items.clear();
        this.items.addAll(items);
        // The items are copied, so later changes to the caller's list do not reach the adapter
        // until setItems is called again.
        notifyDataSetChanged();
    }

    void setHideFolderCheckbox(boolean value) {
        // No notify here: the new value shows at the next bind or refreshItemView.
        hideFolderCheckbox = value;
    }

    /**
     * Updates the checkbox and favourite of an already bound row without a rebind. It relies on
     * the position tag set in bindItem, and its logic mirrors bindItem, so both must be changed
     * together.
     */
    void refreshItemView(View itemView) {
        int index = (Integer) itemView.getTag();
        FileItem file = items.get(index);
        CheckBox checkbox = (CheckBox) itemView.findViewById(AppResources.Ids.checkbox);
        if (selectionMode) {
            checkbox.setChecked(file.isSelected());
            checkbox.setVisibility(hideFolderCheckbox && file.isDirectory() ? View.GONE : View.VISIBLE);
        } else {
            checkbox.setVisibility(View.GONE);
        }

        View favourite = itemView.findViewById(AppResources.Ids.favourite);
        if (favouriteEnabled && !selectionMode && !file.isDirectory()) {
            favourite.setVisibility(View.VISIBLE);
            // 设置选中状态
            favourite.setActivated(FavoritesStore.getInstance().isFavourite(file));
        } else {
            favourite.setVisibility(View.GONE);
        }
    }

    void setSelectionMode(boolean selected) {
        this.selectionMode = selected;
        // Every row is rebound because checkbox and favourite visibility both depend on this flag.
        notifyDataSetChanged();
    }

    public FileItem getItem(int position) {
        return items.get(position);
    }

    boolean isCompact() {
        return compact;
    }

    boolean isHideFolderCheckbox() {
        return hideFolderCheckbox;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        // A tag can outlive the data after clearItems or a shorter setItems; such stale positions
        // are ignored.
        if (position < items.size()) {
            if (v.getId() == AppResources.Ids.favourite) {
                FileItem file = items.get(position);
                // The button's activated state is both the display and the current favourite flag,
                // so the view and the store are flipped together.
                if (v.isActivated()) {
                    v.setActivated(false);
                    FavoritesStore.getInstance().removeFavourite(file);
                } else {
                    v.setActivated(true);
                    FavoritesStore.getInstance().addFavourite(file);
                }
            } else {
                android.support.v4.app.Fragment fragment = fragmentRef.get();
                // There is no AdapterView, so null is passed; getItemId is not overridden here and
                // returns RecyclerView.NO_ID.
                if (fragment != null && fragment instanceof AdapterView.OnItemClickListener) {
                    ((AdapterView.OnItemClickListener) fragment).onItemClick(null, v, position, getItemId(position));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int position = (Integer) v.getTag();
        if (position < items.size()) {
            android.support.v4.app.Fragment fragment = fragmentRef.get();
            if (fragment != null && fragment instanceof AdapterView.OnItemLongClickListener) {
                ((AdapterView.OnItemLongClickListener) fragment).onItemLongClick(null, v, position, getItemId(position));
            }
        }
        // Always consumes the long press, so no click follows it, even when no listener handled
        // it.
        return true;
    }

    /**
     * Chooses the unit by thresholds: 2048 gives "2.0 KB", 1024 stays "1024 B", and 1048676 (one
     * MB plus 100) still gives "1024.1 KB"; only larger sizes switch to MB. Zero and negative
     * sizes give "0 B".
     */
    private static String formatSize(long size) {
        String s;
        if (size > 1024L * 1024 + 100) {
            s = String.format("%.2f MB", size / 1024.f / 1024.f);
        } else if (size > 1024) {
            s = String.format("%.1f KB", size / 1024.f);
        } else if (size > 0) {
            s = String.format("%d B", (int) size);
        } else {
            s = "0 B";
        }
        return s;
    }
}
