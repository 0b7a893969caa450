/*
 * Lists the files of a folder as a list or a grid, moves into folders and back, and tracks a
 * multi-selection for a host activity. onCreateView calls initBrowser with saved state or
 * arguments; initBrowser builds the adapter and layout and enters the first folder. navigateTo
 * then records the previous folder on pathStack and loads the listing. It normally does this on an
 * AsyncTask whose result is applied to the list only while the fragment is resumed. Taps, long
 * presses and the back key change the folder or the selection, and the host activity is notified
 * through whichever listener interfaces it implements. Subclasses can supply a file filter, the
 * flat list flag passed to the adapter, or synchronous loading by overriding the protected hooks.
 */
package com.rentevio.ik.filebrowser;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rentevio.remote.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * 文件浏览器Fragment.<br>
 * 从Bundle参数可以获取：<br>
 * {@link #KEY_ROOT_PATH} - 根路径<br>
 * {@link #KEY_INIT_PATH} - 初始路径<br>
 * {@link #KEY_MULTI_SELECT_MODE} - 是否是多选<br>
 * {@link #KEY_ONLY_SELECT_FILE} - 是否是只选文件<br>
 * {@link #KEY_COLUMNS} - 显示为二维宫格的列数<br>
 */
public abstract class FileBrowserFragment extends Fragment implements
		OnKeyListener, OnItemClickListener, OnItemLongClickListener {

	/** 是否是只选文件 */
	public static final String KEY_ONLY_SELECT_FILE = "only_select_file";
	/** 根路径 */
	public static final String KEY_ROOT_PATH = "root_path";
	/** 初始路径 */
	public static final String KEY_INIT_PATH = "init_path";
	/** 文件列表显示的列数，>0则显示为宫格 */
	public static final String KEY_COLUMNS = "columns";
	/** 多选模式 */
	public static final String KEY_MULTI_SELECT_MODE = "multi_select_mode";

	/**
	 * Implemented by the host activity; returning true from either method stops the fragment's own
	 * handling of that open or long press.
	 */
	public interface FileOpenInterceptor {
		public boolean interceptOpen(Uri uri);
		public boolean interceptLongPress(View v, FileItem fi);
	}

	public interface SelectionChangeListener {
		public void onSelectionChanged(FileBrowserFragment fragment);
	}

	public interface SelectionModeListener {
		public void onSelectionModeEntered(FileBrowserFragment fragment);
		public void onSelectionModeExited(FileBrowserFragment fragment);
	}

	private FileListAdapter adapter;

	private RecyclerView recyclerView;
	private ProgressBar progressBar;
	/**
	 * A listing that finished while the fragment was not resumed; onResume applies it to the
	 * adapter.
	 */
	private List<FileItem> pendingFiles;
	// 选择模式
	private boolean selectionMode;
	// 已经选择的文件
	private List<FileItem> selectedItems = new ArrayList<>();
	// 文件夹堆栈
	private Stack<String> pathStack = new Stack<>();
	// 当前路径
	private String currentPath;
	// 是否正在加载
	private boolean loading;

	/**
	 * Grid column count; a value of 0 or less selects a vertical list.
	 */
	private int columns;

	private void openUri(Context c, Uri uri) {
		FragmentActivity activity = getActivity();
		boolean intercepted = activity != null
				&& activity instanceof FileOpenInterceptor
				&& ((FileOpenInterceptor) activity).interceptOpen(uri);
		if (!intercepted) {
			FileUtils.openUri(c, uri);
		}
	}

	/**
	 * 处理文件/文件夹长按
	 */
	private void handleItemLongPress(View v, FileItem fi) {
		FragmentActivity activity = getActivity();
		// 是否拦截了长按事件
		boolean intercepted = activity != null && activity instanceof FileOpenInterceptor
				&& ((FileOpenInterceptor) activity).interceptLongPress(v, fi);
		// With no interceptor, a long press on a folder does nothing when only files may be
		// selected.
		if (!intercepted && (fi.isDirectory() == false || adapter.isHideFolderCheckbox() == false)) {
			// Selection mode is switched on before the item is marked, because leaving or entering
			// the mode through setSelectionMode may clear earlier state; earlier marks are cleared
			// and the long-pressed item then becomes the only selection.
			setSelectionMode(true);
			clearSelection();
			fi.setSelected(true);
			selectedItems.add(fi);
			notifySelectionChanged();
		}
	}

	private void initBrowser(String rootPath, String initPath, boolean selectionMode,
							 boolean onlySelectFile, int columns) {
		if (TextUtils.isEmpty(rootPath)) {
			// An empty or missing root means the file system root.
			rootPath = File.separator;
		}
		// The filter is created before the first listing because listFiles applies it to every
		// folder and to each folder's children.
		fileFilter = createFileFilter(rootPath);
		// A positive column count makes the adapter compact and the layout a grid, for example 3
		// columns gives a grid three tiles wide; 0 gives a vertical list.
		adapter = new FileListAdapter(this, isFlatList(), columns > 0);
		adapter.setHideFolderCheckbox(onlySelectFile);
		this.selectionMode = selectionMode;
		this.columns = columns;

		if (this.selectionMode) {
			// The initial selection mode is applied directly here. setSelectionMode would return
			// early at this point because no path has been entered yet.
			adapter.setSelectionMode(true);
			if (getActivity() instanceof SelectionModeListener) {
				((SelectionModeListener) getActivity()).onSelectionModeEntered(this);
			}
		} else {
			adapter.setSelectionMode(false);
		}

		if (adapter.isCompact()) {
			GridLayoutManager layoutManager = new GridLayoutManager(getContext(), this.columns);
			layoutManager.setOrientation(RecyclerView.VERTICAL);
			recyclerView.setLayoutManager(layoutManager);
		} else {
			LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
			layoutManager.setOrientation(RecyclerView.VERTICAL);
			recyclerView.setLayoutManager(layoutManager);
		}

		recyclerView.setAdapter(adapter);

		if (TextUtils.isEmpty(initPath) || initPath.equals(rootPath)) {
			// 进入根目录
			navigateTo(rootPath);
		} else {
			// 进入指定目录
			File dir = new File(initPath);
			if (dir.exists() && dir.isDirectory()) {
				// 根目录入栈，以便返回
				pathStack.push(rootPath);
				navigateTo(initPath);
			} else {
				// 不存在或不是目录的情况下，直接进入根目录
				navigateTo(rootPath);
			}
		}
	}

	private void notifySelectionChanged() {
		FragmentActivity activity = getActivity();
		if (activity != null && activity instanceof SelectionChangeListener) {
			((SelectionChangeListener) activity).onSelectionChanged(this);
		}
	}

	private String getRootPath() {
		// The bottom of the path stack holds the root; with an empty stack the root is the
		// current path.
		return pathStack.empty() ? currentPath : pathStack.get(0);
	}

	private boolean isOnlySelectFile() {
		return adapter.isHideFolderCheckbox();
	}

	private void setCurrentPath(String newPath) {
		currentPath = newPath;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loading flag sets the spinner here because onPreExecute and deliverResult only touch
		// it while the fragment is resumed.
		progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
		if (pendingFiles != null) {
			adapter.setItems(pendingFiles);
			pendingFiles = null;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		layoutManager.setOrientation(RecyclerView.VERTICAL);

		FrameLayout flRoot = new FrameLayout(getActivity());

		recyclerView = (RecyclerView) inflater.inflate(R.layout.recyclerview,
				container, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setOnKeyListener(this);
		recyclerView.setFocusable(true);
		recyclerView.setFocusableInTouchMode(true);
		recyclerView.requestFocus();

		// There are three cases: saved state; a view rebuilt for an instance that already has an
		// adapter and a path; or a fresh start from the arguments or the defaults.
		if (savedInstanceState != null) {
			initBrowser(
					savedInstanceState.getString(KEY_ROOT_PATH),
					savedInstanceState.getString(KEY_INIT_PATH),
					savedInstanceState.getBoolean(KEY_MULTI_SELECT_MODE, false),
					savedInstanceState.getBoolean(KEY_ONLY_SELECT_FILE, false),
					savedInstanceState.getInt(KEY_COLUMNS, 0));
		} else if (currentPath != null && adapter != null) {
			// The rebuilt view keeps the earlier adapter, so the mode and the marks survive. The
			// current folder is reloaded, which pushes nothing because the path is unchanged.
			if (adapter.isCompact()) recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), columns));
			recyclerView.setAdapter(adapter);
			navigateTo(currentPath);
		} else {
			Bundle args = getArguments();
			if (args != null) {
				initBrowser(
						args.getString(KEY_ROOT_PATH),
						args.getString(KEY_INIT_PATH),
						args.getBoolean(KEY_MULTI_SELECT_MODE, false),
						args.getBoolean(KEY_ONLY_SELECT_FILE, false),
						args.getInt(KEY_COLUMNS, 0));
			} else {
				initBrowser(null, null, false, false, 0);
			}
		}

		flRoot.addView(recyclerView, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		// The spinner is created after initBrowser may already have started loading. This relies
		// on onPreExecute skipping the spinner while the fragment is not resumed, and on onResume
		// setting it from the loading flag.
		progressBar = new ProgressBar(getActivity());
		progressBar.setVisibility(View.INVISIBLE);

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		flRoot.addView(progressBar, lp);

		return flRoot;
	}

	/**
	 * 设置选择模式，会同时更新<br>
	 * ①{@link SelectionModeListener}<br>
	 * ②{@link FileListAdapter#setSelectionMode(boolean)}
	 */
	public void setSelectionMode(boolean selectionMode) {
		// 尚未进入任何路径
		if (getCurrentPath() == null) return;
		// 状态一致的时候，不需要执行下面的代码
		if (this.selectionMode == selectionMode) return;

		if (selectionMode) {
			// 进入选择模式
			this.selectionMode = true;
			adapter.setSelectionMode(true);
			// 通知监听者
			if (getActivity() instanceof SelectionModeListener) {
				((SelectionModeListener) getActivity()).onSelectionModeEntered(this);
			}
		} else {
			// 退出选择模式
			this.selectionMode = false;
			// The selection is cleared before the adapter leaves the mode, so the selection is
			// already empty when onSelectionModeExited runs.
			clearSelection();
			adapter.setSelectionMode(false);
			// 通知监听者
			if (getActivity() instanceof SelectionModeListener) {
				((SelectionModeListener) getActivity()).onSelectionModeExited(this);
			}
		}
	}

	/**
	 * 是否使用异步加载
	 */
	protected boolean useAsyncLoading() {
		// When this returns false, navigateTo lists the folder on the calling thread.
		return true;
	}

	/**
	 * 是否扁平化的列表
	 */
	protected boolean isFlatList() {
		return false;
	}

	/**
	 * 是否是选择模式
	 */
	public boolean isSelectionMode() {
		return selectionMode;
	}

	public boolean isAttached() {
		return isAdded();
	}

	public boolean isActive() {
		return isResumed();
	}

	public void release() {
	}

	/**
	 * 重新加载当前目录
	 */
	public void reloadCurrent() {
		String currPath = getCurrentPath();
		if (currPath != null) {
			// Reloading the same path leaves pathStack unchanged, because navigateTo pushes the
			// old path only when it differs from the new one.
			navigateTo(currPath);
		}
	}

	/**
	 * 清空选择
	 */
	public void clearSelection() {
		// Items are unmarked before the list is cleared so views bound to them show no stale
		// checks; the shown items too, as a reload lists new items for the selected ones.
		for (FileItem fi : selectedItems) {
			fi.setSelected(false);
		}
		for (int i = 0; i < adapter.getItemCount(); i++) {
			adapter.getItem(i).setSelected(false);
		}
		selectedItems.clear();
		notifySelectionChanged();
		adapter.notifyDataSetChanged();
	}

	/**
	 * 拿到选中的文件列表
	 */
	public ArrayList<SelectedFile> getSelectedFiles() {
		// Returns a new list on each call, holding each selected item's uri, folder flag, size and
		// child count.
		ArrayList<SelectedFile> selectedFiles = new ArrayList<>(selectedItems.size());
		for (FileItem item : selectedItems) {
			SelectedFile file = new SelectedFile(item.getUri(), item.isDirectory());
			file.size = item.size;
			file.childCount = item.childCount;
			selectedFiles.add(file);
		}
		return selectedFiles;
	}

	private FileFilter fileFilter;

	public FileFilter getFileFilter() {
		return fileFilter;
	}

	/**
	 * 创建文件过滤器
	 */
	protected FileFilter createFileFilter(String rootPath) {
		return null;
	}

	/**
	 * 列出文件
	 */
	protected List<FileItem> listFiles(String dirPath) {
		File dir = new File(dirPath);
		// File.listFiles returns null for a path that is not a readable folder, and that case
		// gives an empty list here.
		File[] files = fileFilter != null ? dir.listFiles(fileFilter) : dir.listFiles();
		if (files == null || files.length == 0) {
			return new ArrayList<>();
		}

		List<FileItem> mFiles = new ArrayList<>();
		FileItem item;
		for (File file : files) {
			item = new FileItem(Uri.fromFile(file), file.isDirectory());
			item.size = file.length();
			// Each new item is marked selected when selectedItems holds an equal item, so the
			// selection survives a reload.
			item.setSelected(selectedItems.contains(item));
			if (item.isDirectory()) {
				File[] childFiles = fileFilter != null ? file.listFiles(fileFilter) : file.listFiles();
				if (childFiles != null) {
					item.childCount = childFiles.length;
				}
				// Folders with no entry that passes the filter are left out, for example an empty
				// folder or one that holds only filtered-out files.
				if (item.childCount > 0) {
					mFiles.add(item);
				}
			} else {
				// Each file counts as one child.
				item.childCount = 1;
				item.lastModified = file.lastModified();
				mFiles.add(item);
			}
		}

		Collections.sort(mFiles, new FileItem.FileComparator());

		return mFiles;
	}

	/**
	 * 当前列表中所有图片文件的Uri，没有时返回null
	 */
	public Uri[] getImageUris() {
		if (adapter != null) {
			int count = adapter.getItemCount();
			if (count > 0) {
				List<Uri> list = new ArrayList<>();
				for (int i = 0; i < count; i++) {
					FileItem fi = adapter.getItem(i);
					String ext = FileUtils.getExtension(fi.getName());
					// Images are found by extension and gathered in list order. The method returns
					// null when the adapter is missing or empty, or holds no image.
					if (FileUtils.contains(FileUtils.IMAGE_EXTENSIONS, ext)) {
						list.add(fi.getUri());
					}
				}
				if (list.size() > 0) {
					Uri[] uris = new Uri[list.size()];
					list.toArray(uris);
					return uris;
				}
			}
		}
		return null;
	}

	public String getCurrentPath() {
		return currentPath;
	}

	/**
	 * 导航到指定路径，过程分为以下步骤：<br>
	 * ①如果上一次的路径不为空，将上一次的路径加入到路径堆栈中<br>
	 * ②设置当前路径<br>
	 * ③加载新的路径
	 * @param newPath 新的路径
	 */
	protected void navigateTo(String newPath) {
		// 正在加载时忽略
		if (loading) return;
		// ①如果上一次的路径不为空，将上一次的路径加入到路径堆栈中
		String oldPath = getCurrentPath();
		// Example: moving from /sdcard to /sdcard/DCIM pushes /sdcard, while reloading /sdcard
		// pushes nothing.
		if (oldPath != null && !oldPath.equals(newPath)) {
			pathStack.push(oldPath);
		}
		// ②设置当前路径
		setCurrentPath(newPath);
		// ③加载新的路径
		if (useAsyncLoading()) {
			// Old entries are removed at once so the previous folder is not shown while the new
			// one loads.
			adapter.clearItems();
			AsyncTask<String, Void, List<FileItem>> task = new AsyncTask<String, Void, List<FileItem>>() {

				@Override
				protected void onPreExecute() {
					// onPreExecute runs on the calling thread before doInBackground. So loading is
					// already set when execute returns, and later navigateTo calls are ignored
					// until the result arrives.
					loading = true;
					if (isResumed()) {
						progressBar.setVisibility(View.VISIBLE);
					}
				}

				@Override
				protected List<FileItem> doInBackground(String... params) {
					return loadInBackground(params[0]);
				}

				@Override
				protected void onPostExecute(List<FileItem> fis) {
					deliverResult(fis);
				}

				private List<FileItem> loadInBackground(String... params) {
					return listFiles(params[0]);
				}

				private void deliverResult(List<FileItem> fis) {
					loading = false;
					if (fis != null) {
						if (isResumed()) {
							progressBar.setVisibility(View.INVISIBLE);
							adapter.setItems(fis);
							pendingFiles = null;
						} else {
							// Kept for onResume. A later result replaces it, and onDestroyView
							// drops it.
							pendingFiles = fis;
						}
					}
				}
			};
			task.execute(newPath);
		} else {
			List<FileItem> fileItems = listFiles(newPath);
			if (fileItems != null) {
				adapter.setItems(fileItems);
				pendingFiles = null;
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the root and the current folder are saved, so after a restore initBrowser rebuilds
		// a stack holding just the root. The selection mode is saved, but the selected items are
		// not.
		outState.putString(KEY_ROOT_PATH, getRootPath());
		outState.putString(KEY_INIT_PATH, getCurrentPath());
		outState.putBoolean(KEY_MULTI_SELECT_MODE, isSelectionMode());
		outState.putBoolean(KEY_ONLY_SELECT_FILE, isOnlySelectFile());
		outState.putInt(KEY_COLUMNS, columns);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		pendingFiles = null;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileItem fi = adapter.getItem(position);
		if (selectionMode) {
			// 选择模式
			if (fi.isDirectory() == false || adapter.isHideFolderCheckbox() == false) {
				fi.setSelected(!fi.isSelected());
				if (fi.isSelected()) {
					selectedItems.add(fi);
				} else {
					selectedItems.remove(fi);
				}

				notifySelectionChanged();

				// 更新checkbox
				adapter.refreshItemView(view);
			}
		} else if (fi.isDirectory()) {
			// 文件夹点击
			String dir = fi.getUri().getPath();
			// Entering a folder pushes the current one onto pathStack, and the back key later
			// returns to it.
			navigateTo(dir);
		} else {
			// 文件点击
			openUri(view.getContext(), fi.getUri());
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		handleItemLongPress(view, adapter.getItem(position));
		return true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the release of the back key acts; the key press and all other keys return false.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			if (selectionMode) {
				setSelectionMode(false);
				return true;
			} else if (pathStack.isEmpty() == false) {
				// The popped entry is the folder to return to; the entry below it becomes the
				// current path so that navigateTo pushes it back, leaving the stack as it was
				// before the forward step. With one entry the current path is set to null so
				// nothing is pushed. While a folder loads, back is taken and ignored like navigateTo.
				if (loading) return true;
				// Example: with stack [/, /a] and /a/b shown, /a is popped, then / is popped as
				// the current path. navigateTo(/a) pushes / again, leaving [/] with /a shown.
				String oldPath = pathStack.pop();
				if (pathStack.isEmpty()) {
					setCurrentPath(null);
				} else {
					setCurrentPath(pathStack.pop());
				}
				navigateTo(oldPath);
				return true;
			}
		}
		// Back outside selection mode with an empty stack, at the root, returns false so the host
		// can handle it.
		return false;
	}
}
