/*
 * Sends local files to a remote receiver over the app's message channel in two stages.
 * sendFileInfo offers a file with its name, size, type and MD5 as action 4 and remembers its path;
 * when a reply with action -1 names that path, RESULT_HANDLER hands the file to TaskManager's
 * queue. A FileSendTask thread then streams the file as a header (action 1), data chunks (action
 * 2), a tail (action 3) and, on full delivery, a completion message (action 0). The offer and the
 * transfer both use the file's hashCode as id.
 */
package com.rentevio.ik.filebrowser;

import com.rentevio.remote.AppState;
import com.rentevio.remote.MiracastController;
import com.rentevio.ik.msg.MsgFile;
import com.evtavia.tcp.MessageChannel;
import com.evtavia.tcp.MessageService;
import com.rentevio.msg.Message2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

final class FileSendTask extends Thread {

    // 已发送文件信息、等待接收结果的文件路径
    private static final Set<String> OFFERED_PATHS = Collections.synchronizedSet(new HashSet<String>());

    private static final MessageService.MessageListener RESULT_HANDLER = new MessageService.MessageListener() {
        @Override
        public boolean onMessage(MessageChannel localChannel, String remoteIP, Message2 message) {
            boolean processed = false;
            if (message instanceof MsgFile) {
                MsgFile msg = (MsgFile) message;
                // -1: 接收结果
                if (msg.action == -1) {
                    // remove succeeds only for a path still pending, so a duplicate or unsolicited
                    // reply enqueues nothing, and a file deleted in the meantime is dropped.
                    if (msg.filePath != null && OFFERED_PATHS.remove(msg.filePath)) {
                        File file = new File(msg.filePath);
                        if (file.exists() && file.isFile()) {
                            TaskManager.getInstance().enqueueFile(file);
                        }
                    }
                }
                // Every MsgFile counts as processed, whatever its action; other message types
                // return false.
                processed = true;
            }
            return processed;
        }
    };
    private File file;
	private long taskId;
	private volatile boolean cancelled, finished;

	public FileSendTask(File file) {
		this.file = file;
		// The same hashCode is the id that sendFileInfo puts on its offer for this file.
		taskId = file.hashCode();
	}

	public static void sendFileInfo(File file) {
        MessageChannel channel = AppState.getRemoteClient();
        if (channel != null) {
            channel.addListener(RESULT_HANDLER);

            // Files whose MD5 can't be computed, such as directories or unreadable files, are
            // never offered.
            String md5 = FileUtils.computeMd5(file);
            if (md5 != null) {
                MsgFile msg = new MsgFile(file.hashCode(), 4);
                msg.filePath = file.getAbsolutePath();
                // The path is recorded before the send, so a reply arriving quickly still finds
                // it.
                OFFERED_PATHS.add(msg.filePath);
                msg.fileName = file.getName();
                msg.fileSize = file.length();
                msg.resType = getResType(file);
                msg.md5 = md5;
                channel.send(null, msg);
            }
        }
    }

	/**
	 * Audio and video extensions map to 2, images to 1, and everything else to 0.
	 */
	private static int getResType(File file) {
		int resType = 0;
		String ext = FileUtils.getExtension(file.getName());
		if (FileUtils.contains(FileUtils.AUDIO_EXTENSIONS, ext) || FileUtils.contains(FileUtils.VIDEO_EXTENSIONS, ext)) {
            resType = 2;
        } else {
            if (FileUtils.contains(FileUtils.IMAGE_EXTENSIONS, ext)) {
                resType = 1;
            }
        }
		return resType;
	}

	public long getTaskId() {
		return taskId;
	}

	public boolean isFinished() {
		return finished;
	}

    public void startTask() {
        start();
    }

	/**
	 * Polls in 5 ms steps; the loop ends only once run has set finished.
	 */
	public void cancelAndWait() {
		cancelled = true;
		while (!finished) {
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
	}

	@Override
	public void run() {
        MessageChannel clientChannel = AppState.getRemoteClient();
        MiracastController remoteControl = AppState.getRemoteControl();
        // Without a client channel and a ready remote controller nothing is sent, but finished is
        // still set at the end so cancelAndWait returns.
        if (clientChannel != null && remoteControl != null && remoteControl.isReady()) {
            FileInputStream in = null;
            // 文件名
            String fileName = file.getName();
            long totalSize = file.length();
            long sentSize = 0;
            try {
                in = new FileInputStream(file);
                // 发送文件头
                MsgFile startMsg = new MsgFile(taskId, 1);
                startMsg.fileName = fileName;
                startMsg.fileSize = totalSize;
                clientChannel.send(null, startMsg);
                // 文件读取缓冲
                byte[] buf = new byte[16 * 1024];
                long len;
                byte[] data;
                // Stops at the length read at the start, so bytes appended meanwhile are not sent.
                // For example, a 40000-byte file goes out as chunks of 16384, 16384 and 7232
                // bytes.
                while (sentSize < totalSize && !cancelled) {
                    len = in.read(buf);
                    // A file that shrank since its length was read ends here.
                    if (len < 0) break;
                    if (len > 0) {
                        sentSize += len;
                        // A short read is copied into an exactly sized array so the message
                        // carries no leftover bytes from the buffer.
                        if (len != buf.length) {
                            data = new byte[(int) len];
                            System.arraycopy(buf, 0, data, 0, data.length);
                        } else {
                            data = buf;
                        }
                        // 新建发送数据消息
                        MsgFile sendMsg = new MsgFile(taskId, 2);
                        sendMsg.setData(data);
                        clientChannel.send(null, sendMsg);
                    }
                    // 发送积压超过10条则等待
                    if (clientChannel.getPendingCount() > 10) {
                        // Backs off 100 ms whenever more than 10 messages wait, so reading cannot
                        // run far ahead of sending.
                        try { Thread.sleep(100); } catch (InterruptedException e) { }
                    }
                }
            } catch (Exception e) {

            } finally {
                if (in != null) {
                    try { in.close(); } catch (IOException e) { }
                }
                // 发送文件尾
                MsgFile endMsg = new MsgFile(taskId, 3);
                // The tail is sent even after an error or cancellation, repeating the name and
                // size.
                endMsg.fileName = fileName;
                endMsg.fileSize = totalSize;
                clientChannel.send(null, endMsg);
                // 发送任务完成消息
                if (!cancelled && sentSize == totalSize) {
                    // Completion goes out only when every byte was sent and the task was not
                    // cancelled; a file that shrank ends short and gets none.
                    MsgFile msg = new MsgFile(taskId, 0);
                    msg.resType = getResType(file);
                    clientChannel.send(null, msg);
                }
            }
        }
        finished = true;
	}
}
