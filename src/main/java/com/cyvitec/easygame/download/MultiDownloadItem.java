/*
 * Runs file downloads on a pool of three worker threads, with one DownloadRun per file name,
 * tracked in mThreads from start until its last message is handled. Each run resumes from its
 * saved position with an HTTP Range request and writes into the file under the download directory.
 * Every status goes through send(), which posts to the main thread. There, finishing, failing and
 * pausing remove the run, and AllPause is reported when none remain. Stopping only sets a flag,
 * which the worker checks after each block.
 */
package com.cyvitec.easygame.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.cyvitec.easygame.utils.MyApplication;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 多任务下载：每个文件一个线程，按 Range 从给定位置续传，状态回调都在主线程。
 */
public class MultiDownloadItem {
	private static final int MAX_COUNT = 3; // 同时下载的最大数
	private static final int START = 1, UPDATE = 2, FINISH = 3, ERROR = 4, PAUSE = 5;

	public interface DownloadItemCb {
		void DownloadStart(String name);
		void DownloadUpdate(String name, int progress, long position);
		void DownloadFinish(String name);
		void DownloadError(String name);
		void DownloadPause(String name, long position);
		void AllPause(); // 没有下载线程了（暂停、完成或出错）
	}

	/**
	 * Keyed by file name. A run stays here while it waits in the pool too, so canDownload counts
	 * waiting runs as well.
	 */
	private Hashtable<String, DownloadRun> mThreads = new Hashtable<String, DownloadRun>();
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	private ExecutorService mExecutor = Executors.newFixedThreadPool(MAX_COUNT);
	private DownloadItemCb mCb;

	public MultiDownloadItem(Context context, DownloadItemCb cb) {
		mCb = cb;
	}

	public boolean canDownload() {
		return mThreads.size() < MAX_COUNT;
	}

	/** A download of this name that is still stopping goes on instead. */
	public void startDownload(String name, String url, DownloadItemCb cb, long startPos) {
		DownloadRun run = mThreads.get(name);
		// goOn clears the stop flag and returns true while the old run has neither seen the stop
		// nor ended; that run then carries on. Otherwise a new run replaces it under the same
		// name.
		if (run != null && run.goOn()) {
			return;
		}
		run = new DownloadRun(name, url, cb != null ? cb : mCb, startPos);
		mThreads.put(name, run);
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			mExecutor.execute(run);
		} else {
			// Without mounted external storage nothing runs. The error is still reported, and
			// handling it removes the run again.
			send(run, ERROR, 0, 0);
		}
	}

	public void stopDownload(String name) {
		DownloadRun run = mThreads.get(name);
		if (run != null) {
			// Only sets the flag. The worker sees it after its next block, reports a pause and
			// ends.
			run.stop = true;
		}
	}

	public void stopAllDownload() {
		for (DownloadRun run : mThreads.values()) {
			run.stop = true;
		}
	}

	class DownloadRun implements Runnable {
		final String name, url;
		final DownloadItemCb cb;
		long position;
		volatile boolean stop;
		boolean done;

		DownloadRun(String name, String url, DownloadItemCb cb, long position) {
			this.name = name;
			this.url = url;
			this.cb = cb;
			this.position = position;
		}

		/**
		 * goOn, stopped and end share the run's lock. Once stopped() has seen the flag, done is
		 * true, and goOn can no longer revive the run.
		 */
		synchronized boolean goOn() {
			stop = false;
			return !done;
		}

		synchronized boolean stopped() {
			done = stop;
			return stop;
		}

		synchronized void end() {
			done = true;
		}

		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			send(this, START, 0, 0);
			File file = new File(MyApplication.getDownloadDir(), name);
			file.getParentFile().mkdirs();
			// 续传位置不超过已写入的长度
			position = Math.min(position, file.length());
			HttpURLConnection conn = null;
			RandomAccessFile out = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(20000);
				if (position > 0) {
					conn.setRequestProperty("Range", "bytes=" + position + "-");
				}
				// A server that ignores Range answers 200 with the whole file, so writing restarts
				// from 0.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					position = 0;
				}
				// Example: resuming at 500 with 1500 bytes left gives a total of 2000. With an
				// unknown length (-1) and position 0, total is -1 and no progress is sent.
				long total = position + conn.getContentLength();
				InputStream in = conn.getInputStream();
				out = new RandomAccessFile(file, "rw");
				// Cuts the file to the resume point, dropping any bytes past it, or all of it when
				// restarting at 0.
				out.setLength(position);
				out.seek(position);
				byte[] buf = new byte[8192];
				int progress = -1;
				for (int n; (n = in.read(buf)) != -1;) {
					out.write(buf, 0, n);
					position += n;
					if (stopped()) {
						send(this, PAUSE, progress, position);
						return;
					}
					// Progress is sent only when the whole percent changes: at 1000 of 2000 bytes
					// it is 50, and the next update comes at 1020.
					if (total > 0 && position * 100 / total != progress) {
						progress = (int) (position * 100 / total);
						send(this, UPDATE, progress, position);
					}
				}
				send(this, FINISH, 100, position);
			} catch (Exception e) {
				e.printStackTrace();
				send(this, ERROR, 0, position);
			} finally {
				// end runs on every exit, including a pause, so a later startDownload of this name
				// makes a new run.
				end();
				try {
					if (out != null) {
						out.close();
					}
				} catch (Exception e) {
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}

	private void remove(DownloadRun run) {
		// Removes the entry only if the map still holds this run, so a late message from an old
		// run leaves the new run of the same name in place.
		if (mThreads.get(run.name) == run) {
			mThreads.remove(run.name);
		}
	}

	private void send(final DownloadRun run, final int which, final int progress, final long position) {
		mMainHandler.post(new Runnable() {
			public void run() {
				DownloadItemCb cb = run.cb;
				switch (which) {
				case START:
					cb.DownloadStart(run.name);
					// Start and update return here, so they never remove the run or report
					// AllPause.
					return;
				case UPDATE:
					cb.DownloadUpdate(run.name, progress, position);
					return;
				case FINISH:
					remove(run);
					cb.DownloadFinish(run.name);
					break;
				case ERROR:
					remove(run);
					cb.DownloadError(run.name);
					break;
				case PAUSE:
					remove(run);
					cb.DownloadPause(run.name, position);
					break;
				}
				if (mThreads.isEmpty()) {
					cb.AllPause();
				}
			}
		});
	}
}
