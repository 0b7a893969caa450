/*
 * Shows a modal progress bar for a download or upload FileTask, which it finds in TaskManager by
 * the task_id argument the Builder stores. While the dialog is resumed and shown, a Handler polls
 * the task every 100 ms with message 1 and updates the bar. Once the task ends, the dialog reports
 * completion to the hosting activity, if that implements TaskListener, and dismisses itself.
 * Cancelling by button or back press cancels the task, reports it to the same listener and clears
 * the task reference, so the next poll dismisses the dialog.
 */
package com.rentevio.ik.filebrowser;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.rentevio.remote.AppResources;

public class TaskProgressDialog extends com.avast.android.dialogs.fragment.SimpleDialogFragment {
	public interface TaskListener {

		/**
		 * 下载完成回调
		 */
		void onDownloadFinished(FileTask task);

		/**
		 * 上传完成回调
		 */
		void onUploadFinished(FileTask task);

		/**
		 * 下载取消回调
		 */
		void onDownloadCancelled(FileTask task);

        /**
         * 上传取消回调
         */
        void onUploadCancelled(FileTask task);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Nothing happens once the fragment's view is gone, and since no new message is posted
            // the poll chain ends there.
            if (getView() != null) {
                if (task == null || task.isFinished() || task.isCancelled()) {
                    // onResume and onShow each start a poll chain: the other one's message goes,
                    // so the end is reported once
                    removeMessages(msg.what);
                    // 回调
                    if (task != null && task.getProgress() == 100) {
                        // Only a task that reached 100 percent is reported as finished; any other
                        // ended task just closes the dialog.
                        android.support.v4.app.FragmentActivity activity = getActivity();
                        if (activity != null && activity instanceof TaskListener) {
                            TaskListener listener = (TaskListener) activity;
                            if (task instanceof DownloadTask) {
                                listener.onDownloadFinished(task);
                            } else if (task instanceof UploadTask) {
                                listener.onUploadFinished(task);
                            }
                        }
                    }
                    // 关闭窗口
                    dismiss();
                } else {
                    if (task != null) {
                        // The next poll is scheduled only while the task is still running.
                        progressBar.setProgress(task.getProgress());
                        sendEmptyMessageDelayed(msg.what, 100);
                    }
                }
            }
        }
    };

    public static Builder newBuilder(final Context context, final android.support.v4.app.FragmentManager fragmentManager) {
        return new Builder(context, fragmentManager, TaskProgressDialog.class);
    }

    private FileTask task;
    private ProgressBar progressBar;

	@Override
	public void onResume() {
		super.onResume();
        // Starts the poll chain, or restarts it after a pause.
        handler.sendEmptyMessage(1);
	}

	@Override
	public void onPause() {
		super.onPause();
        // Polling stops while the dialog is paused.
        handler.removeMessages(1);
	}

    @Override
    protected BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        BaseDialogFragment.Builder b = super.build(builder);
        Bundle args = getArguments();
        if (args != null) {
            // A missing id makes the lookup use 0.
            long id = args.getLong("task_id", 0L);
            task = TaskManager.getInstance().findTask(id);
        }
        // A task that is unknown, finished or cancelled gets no title, progress view or cancel
        // button, and the first poll then dismisses the dialog.
        if (task != null && !task.isFinished() && !task.isCancelled()) {
            if (task instanceof DownloadTask) {
                b.setTitle(AppResources.Strings.downloading);
            } else if (task instanceof UploadTask) {
                b.setTitle(AppResources.Strings.uploading);
            }

            View content = getActivity().getLayoutInflater().inflate(AppResources.Layouts.dialog_task, null);
            progressBar = (ProgressBar) content.findViewById(AppResources.Ids.progress);
            progressBar.setMax(100);
            progressBar.setProgress(task.getProgress());

            b.setView(content);

            b.setNegativeButton(android.R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTask();
                }
            });
        }
        return b;
    }

    public void cancelTask() {
        if (task != null) {
            task.cancel();
            // 回调
            android.support.v4.app.FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof TaskListener) {
                TaskListener listener = (TaskListener) activity;
                if (task instanceof DownloadTask) {
                    listener.onDownloadCancelled(task);
                } else if (task instanceof UploadTask) {
                    listener.onUploadCancelled(task);
                }
            }
            // Clearing the task makes a second cancel, such as the button followed by onCancel, do
            // nothing, and lets the next poll dismiss the dialog.
            task = null;
        }
    }

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dlg = super.onCreateDialog(savedInstanceState);
		// An outside tap would cancel the dialog and, through onCancel, the task, so such taps are
		// ignored.
		dlg.setCanceledOnTouchOutside(false);
		return dlg;
	}

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Back press or any other cancellation of the dialog cancels the task too.
        cancelTask();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        super.onShow(dialog);
        handler.sendEmptyMessage(1);
    }

	public static class Builder extends com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder {

        private long taskId;

        protected Builder(Context context, android.support.v4.app.FragmentManager fragmentManager, Class<? extends com.avast.android.dialogs.fragment.SimpleDialogFragment> dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        public Builder setTaskId(long taskId) {
            this.taskId = taskId;
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = super.prepareArguments();
            // The id travels in the fragment arguments, which survive recreation of the fragment,
            // so build can find the task again.
            args.putLong("task_id", taskId);
            return args;
        }

        @Override
        protected Builder self() {
            // Returns this typed as Builder, so chained calls keep access to setTaskId.
            return asBuilder();
        }

        protected Builder asBuilder() {
            return this;
        }
    }
}
