package com.rentevio.ik.filebrowser;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide list of favourite files. getItems() is the live list itself: FileAdapter keeps
 * it, so every change is made in place. Used on the main thread only.
 */
public final class FavoritesStore {

	public static class Entry {
		/** local file path */
		public String path;
		/** shown text */
		public String title;

		Entry(String path, String title) {
			this.path = path;
			this.title = title;
		}
	}

	private static final FavoritesStore INSTANCE = new FavoritesStore();

	private final List<Entry> items = new ArrayList<>();

	public static FavoritesStore getInstance() {
		return INSTANCE;
	}

	public List<Entry> getItems() {
		return items;
	}

	public void clear() {
		// Clears in place, since FileAdapter keeps this same list.
		items.clear();
	}

	public void remove(int position) {
		// position indexes getItems().
		items.remove(position);
	}

	public boolean isFavourite(FileItem fi) {
		// Compares the Uri path only, not scheme or host.
		return indexOf(fi.getUri().getPath()) >= 0;
	}

	public void addFavourite(FileItem fi) {
		if (!isFavourite(fi)) {
			// A path already listed is not added again; the title is the name at the time of
			// adding.
			items.add(new Entry(fi.getUri().getPath(), fi.getName()));
		}
	}

	public void removeFavourite(FileItem fi) {
		int i = indexOf(fi.getUri().getPath());
		if (i >= 0) {
			items.remove(i);
		}
	}

	private int indexOf(String path) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).path.equals(path)) {
				return i;
			}
		}
		return -1;
	}
}
