/*
 * Downloads update APK files in the background and reports their progress to callbacks on the main
 * thread. startDownload makes sure the external download folder exists, queues a DownloadThreadRun
 * on a one-thread executor and records it in mThreads under the package name. The runnable streams
 * the HTTP body into the file named by UpdateConstantUpdate.getRealApkName and posts start,
 * update, pause, finish or error events through sendDownloadEvent. The stop methods set a
 * per-runnable flag that the copy loop checks between reads. Finish and error events remove the
 * table entry on the main thread, and an empty table then triggers AllPause.
 */
package com.talvirio.guard.util.appmgr.update;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import com.talvirio.guard.util.privacyprotection.BufferedRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.client.HttpClient;

public class MultiDownloadItemUpdate {
	private static final String TAG = "MultiDownloadItem";
	/**
	 * With one pool thread, queued downloads run one after another, so a later startDownload waits
	 * until every earlier runnable has returned.
	 */
	private static final int THREAD_NUMMBER = 1; // 定义线程池中线程的个数
	private static final int DOWNLOAD_REFRESH = 1; // 下载刷新进度条
	private static final int DOWNLOAD_FINISH = 3; // 下载完成
	private static final int DOWNLOAD_ERROR = 4; // 下载失败
	private static final int DOWNLOAD_PAUSE = 5; // 暂停下载
	private static final int DOWNLOAD_START = 1; // 开始下载
	private static final int DOWNLOAD_UPDATE = 2; // 更新下载进度
	/**
	 * Used only by canDownload; startDownload does not check it.
	 */
	private static final int DOWNLOAD_MAX_COUNT = 5; // 最大下载数
	/**
	 * Entry that mThreads holds for each package. startDownload always stores a null thread here,
	 * because the runnable runs on the executor and the entry is reached through
	 * mDownloadInfoThreadRun.
	 */
	static class DownloadInfo {
		public String mDownloadInfoName = null; // 线程名字
		public String mDownloadInfoUrl = null; // 线程的下载地址
		public Thread mDownloadInfoThread = null; // 线程下载对象
		public DownloadThreadRun mDownloadInfoThreadRun = null; // 线程执行对象
		
		public DownloadInfo(String name, String url, Thread thread, DownloadThreadRun run) {
			mDownloadInfoName = name;
			mDownloadInfoUrl = url;
			mDownloadInfoThread = thread;
			mDownloadInfoThreadRun = run;
		}
	}
	
	// 向外界报告线程的状态
	public interface DownloadItemCb {
		void DownloadStart(String name, String appname);	  // 线程开始下载
		void DownloadUpdate(String name, String appname, int progress);   // 线程正在下载，返回当前进度
		void DownloadFinish(String name, String appname);   // 线程下完成
		void DownloadError(String name, String appname);	  // 线程下载错误
		void DownloadPause(String name, String appname, long pos); // 线程暂停，返回当前进度
		void AllPause(); // 所有下载线程都暂停了(包括正常完成或错误)
	}
	
	/**
	 * Keyed by package name. It is changed from worker threads (remove on pause) and from the main
	 * thread (remove on finish or error), so each call is synchronized by Hashtable.
	 */
	private Hashtable<String, DownloadInfo> mThreads = new Hashtable<String, DownloadInfo>();
	private Context mContext; // 上下文变量
	/**
	 * Set by startDownload before the runnable is queued. run reads it later to build the target
	 * file.
	 */
	private File mDownloadDir = null; // 下载路径
	private Handler mMainHandler = null; // 报告所用的handler
	/**
	 * Fallback used by sendDownloadEvent when the per-download callback is null.
	 */
	DownloadItemCb mCb = null; // 下载状态返回消息
	private ExecutorService mExecutorService = Executors.newFixedThreadPool(THREAD_NUMMBER); // 启动线程池
	
	
	// 线程实现对象
	class DownloadThreadRun implements Runnable {
		private String mDownloadThreadName = null; 		// 下载线程名字
		private String mDownloadAPPName = null;
		private String mDownloadVerName = null;
		private String mDownloadThreadUrl = null;     	// 下载地址
		private DownloadItemCb mDownloadThreadCb = null; // 下载状态返回
		/**
		 * Absolute byte offset at which writing starts and at which the Range request begins.
		 */
		private long mDownloadThreadStartPosition = 0;		// 下载的开始位置
		private File mDownloadThreadFile = null;
		private long mDownloadThreadFileSize = 0;			// 文件大小
		private long mDownloadThreadDownloadSize = 0;		// 已下载大小
		private boolean mDownloadThreadStop = false;		// 下载是否停止
		/**
		 * Guards mDownloadThreadStop, which the caller's thread writes and the worker reads.
		 */
		private Object mDownloadThreadStopLock = new Object();
		
		public DownloadThreadRun(String pkgname, String appname, String vername, String url, DownloadItemCb cb, long pos) {
			mDownloadThreadName = pkgname;
			mDownloadAPPName = appname;
			mDownloadVerName = vername;
			mDownloadThreadUrl = url;
			mDownloadThreadCb = cb;
			mDownloadThreadStartPosition = pos;
		}

		// 下载暂停 
		public void stopDownload() {
			synchronized(mDownloadThreadStopLock) {
				mDownloadThreadStop = true;
			}
		}
		
		// 取消下载暂停
		public void cancelStopDownload() {
			synchronized(mDownloadThreadStopLock) {
				mDownloadThreadStop = false;
			}
		}
		
		/**
		 * Flow: report start, skip the transfer if the file on disk already matches the server
		 * length, otherwise request the remaining range and copy it into the file while checking
		 * the stop flag after every buffer.
		 */
		@SuppressWarnings("resource")
		public void run() { 
			// 设置线程的优先级
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			// 向外界报告线程开始下载 
			MultiDownloadItemUpdate.this.sendDownloadEvent(mDownloadThreadCb, DOWNLOAD_START, mDownloadThreadName, mDownloadAPPName, 0, 0);
			String strTmp = UpdateConstantUpdate.getRealApkName(mDownloadAPPName, mDownloadVerName);
			mDownloadThreadFile = new File(mDownloadDir, strTmp);
			// 标志是否是断点续传
			boolean isResume = false;
			// This is decided before the file is opened below, so a file left by an earlier run
			// keeps its bytes and setLength is skipped.
			if (mDownloadThreadFile.exists()) {
				isResume = true;
			}
			HttpClient httpClient = null;
			InputStream is = null;
			BufferedRandomAccessFile rf = null;
			try {
				URL url = new URL(mDownloadThreadUrl);
				// 创建java连接
				HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
				// This first connection is used only to read the length; getContentLength gives -1
				// when the server sends no length.
				mDownloadThreadFileSize = httpUrlConnection.getContentLength();
				// 如果下载的文件已经下载完成，则报告下载完成，并不再进行下载 
				if (mDownloadThreadFileSize == mDownloadThreadFile.length()) {
					MultiDownloadItemUpdate.this.sendDownloadEvent(mDownloadThreadCb, DOWNLOAD_FINISH, mDownloadThreadName, mDownloadAPPName, 100, 0);
					return;
				}
				// 配置java连接的相关参数
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// 设定 HttpURLConnection 超时时间
				conn.setReadTimeout(12 * 1000);
				// 选择请求方法，HTTP 请求的方法有: GET、POST、HEAD、PUT、DELETE、OPTIONS 等等
				conn.setRequestMethod("GET");
				// 请求从开始位置到文件末尾的数据
				conn.setRequestProperty("Range", "bytes=" + mDownloadThreadStartPosition + "-" + (mDownloadThreadFileSize - 1));
				// java连接连接
				conn.connect();
				// 获取服务器端的反馈
				is = conn.getInputStream();
				rf = new BufferedRandomAccessFile(mDownloadThreadFile, "rwd");
				// 当执行断点续传的时候，就不需要设置文件的长度
				if (!isResume) {
					// RandomAccessFile
					// 可读写,随机存取文件,当文件不存在时自动创建文件
					rf.setLength(mDownloadThreadStartPosition);
				}
				rf.seek(mDownloadThreadStartPosition);
				// downLoadSize counts absolute bytes from the start of the file, while readSize
				// counts only the bytes since the last progress event.
				long downLoadSize = mDownloadThreadStartPosition;
				int readSize = 0;
				byte[] buf = new byte[1024 * 5];
				int numread = is.read(buf);
				int progressChange = 0;
				int progressBarState = 0;
				while (numread != -1) {
					rf.write(buf, 0, numread);
					readSize += numread;
					downLoadSize += numread;
					// For a 1,000,000-byte file read in 5120-byte buffers, four buffers give
					// 20480*100/1000000 = 2 > 1, so an update is posted about every 2 percent.
					progressChange = (int) (readSize * 100 / mDownloadThreadFileSize);
					// 当进度条变化大于1时，刷新一次进度条
					if(progressChange > 1) { 
						// Overall percentage, including bytes from earlier runs. A start of
						// 500,000 with 250,000 more read, out of 1,000,000, gives 75.
						progressBarState = (int) ((downLoadSize * 100) / mDownloadThreadFileSize);
						MultiDownloadItemUpdate.this.sendDownloadEvent(mDownloadThreadCb, DOWNLOAD_UPDATE, mDownloadThreadName, mDownloadAPPName, progressBarState, 0);
						readSize = 0;
					}
					synchronized(mDownloadThreadStopLock) {
						if(mDownloadThreadStop) {
							// The worker removes its own entry here, so the size check inside the
							// posted pause event can reach zero and report AllPause.
							mThreads.remove(mDownloadThreadName);
							// downLoadSize is the absolute offset reached. Passed back as pos to a
							// later startDownload, it becomes the start of the Range.
							MultiDownloadItemUpdate.this.sendDownloadEvent(mDownloadThreadCb, DOWNLOAD_PAUSE, mDownloadThreadName, mDownloadAPPName, 0, downLoadSize);
							break;
						}
					}
					numread = is.read(buf);
				}
				// The loop ends either at end of stream, with the flag clear, which posts FINISH,
				// or by the pause break, with the flag set, which posts nothing more.
				synchronized(mDownloadThreadStopLock) {
					if(!mDownloadThreadStop) {
						// 向外界报告，下载完成 
						MultiDownloadItemUpdate.this.sendDownloadEvent(mDownloadThreadCb, DOWNLOAD_FINISH, mDownloadThreadName, mDownloadAPPName, 0, 0);
					}
					return;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// 报告下载错误 
				MultiDownloadItemUpdate.this.sendDownloadEvent(mDownloadThreadCb, DOWNLOAD_ERROR, mDownloadThreadName, mDownloadAPPName, 0, 0);
				Log.v("MultiDownloadItem1", ex.toString());
				return;
			} finally {
				// 关闭文件流
				try {
					if (is != null) {
						is.close();
					}
					if (rf != null) {
						rf.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
					// 报告下载错误
					MultiDownloadItemUpdate.this.sendDownloadEvent(mDownloadThreadCb, DOWNLOAD_ERROR, mDownloadThreadName, mDownloadAPPName, 0, 0);
					Log.v("MultiDownloadItem2", e.toString());
				}
				// 断开请求
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}		
			}
		}
		
	}
	
	/**
	 * The handler is bound to the main looper, so every callback runs on the UI thread whichever
	 * thread built this object.
	 */
	public MultiDownloadItemUpdate(Context context, DownloadItemCb cb) {
		mContext = context;
		mMainHandler = new Handler(Looper.getMainLooper());
		mCb = cb;
	}

	// 当前是否可以下载
	public boolean canDownload() {
		// True while mThreads holds at most DOWNLOAD_MAX_COUNT entries.
		return (mThreads.size() <= DOWNLOAD_MAX_COUNT);
	} 
	
	/**
	 * For a known package it only clears the stop flag and returns true; url and pos are ignored
	 * and no new runnable is queued. For a new package it returns false when storage is unmounted
	 * or the download path is a plain file.
	 */
	public boolean startDownload(String pkgname, String appname, String vername, String url, DownloadItemCb cb, long pos) {
		DownloadInfo di;
		if(mThreads.containsKey(pkgname)) {
			di = mThreads.get(pkgname);
			if(di == null) {
				Log.v(TAG, "startDownload di == null");
				return false;
			} else {
				di.mDownloadInfoThreadRun.cancelStopDownload(); 
			}
		} else {
			if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				Log.v(TAG, "startDownload SDCARD remove");
				return false;
			}
			// 在外部存储上创建下载文件夹，没有则创建
			mDownloadDir = new File(Environment.getExternalStorageDirectory() + File.separator + UpdateConstantUpdate.DOWNLOAD_FILE);
			if (!mDownloadDir.exists()) {  
				// 创建文件
				mDownloadDir.mkdir();
			} else if(mDownloadDir.exists() && (!mDownloadDir.isDirectory())){
				Log.v(TAG, "startDownload download dir error");
				return false;
			}
			
			DownloadThreadRun dthr = new DownloadThreadRun(pkgname, appname, vername, url, cb, pos);
			mExecutorService.execute(dthr);
			mThreads.put(pkgname, new DownloadInfo(pkgname, url, null, dthr));
		}
		return true;
	}
	
	/**
	 * The entry is removed at once, so a later startDownload for the same package queues a fresh
	 * runnable instead of reviving this one.
	 */
	public void stopDownload(String pkgname) {
		DownloadInfo di;
		if(!mThreads.containsKey(pkgname)) {
			Log.v(TAG, "stopDownload mThreads.contains(name)");
			return;
		} else {
			di = mThreads.get(pkgname);
			if(di == null) {
				Log.v(TAG, "stopDownload di == null");
				return;
			} else {
				Log.v(TAG, "stopDownload");
				di.mDownloadInfoThreadRun.stopDownload();
				mThreads.remove(pkgname);
			}
		}
	}
	
	public void cancelStopDownload(String pkgname) {
		DownloadInfo di;
		if(!mThreads.containsKey(pkgname)) {
			Log.v(TAG, "cancelStopDownload mThreads.contains(name)");
			return;
		} else {
			di = mThreads.get(pkgname);
			if(di == null) {
				Log.v(TAG, "cancelStopDownload di == null");
				return;
			} else {
				Log.v(TAG, "cancelStopDownload");
				di.mDownloadInfoThreadRun.cancelStopDownload();
			}
		}
	}
	
	/**
	 * Only flags the runnables and leaves the entries in place; each worker removes its own entry
	 * when it pauses.
	 */
	public void stopAllDownload() {
		DownloadInfo value = null;
		for(Iterator<String> itr = mThreads.keySet().iterator(); itr.hasNext(); ) {
			String key = itr.next();
			value = mThreads.get(key);
			if(value != null) {
				value.mDownloadInfoThreadRun.stopDownload();
			}
		}
	}
	
	/**
	 * Posts the event to the main thread, where the per-call cb takes precedence over mCb. After
	 * any event type, an empty mThreads triggers AllPause. For example, the last download
	 * finishing is removed, the size drops to 0, and AllPause follows DownloadFinish.
	 */
	private void sendDownloadEvent(final DownloadItemCb cb, final int which, final String pkgname , final String appname, final int progress, final long position) {
		synchronized(mMainHandler) {
			mMainHandler.post(new Runnable() {
				public void run() {
					switch (which) {
						case DOWNLOAD_START: 
							if(cb != null) {
								cb.DownloadStart(pkgname, appname);
							} else {
								if(mCb != null) {
									mCb.DownloadStart(pkgname, appname);
								}
							}
							break;
						case DOWNLOAD_UPDATE:
							if(cb != null) {
								cb.DownloadUpdate(pkgname, appname, progress);
							} else {
								if(mCb != null) {
									mCb.DownloadUpdate(pkgname, appname, progress);
								}
							}
							break;
						case DOWNLOAD_FINISH:
							if(cb != null) {
								cb.DownloadFinish(pkgname, appname);
							} else {
								if(mCb != null) {
									mCb.DownloadFinish(pkgname, appname);
								}
							}
							mThreads.remove(pkgname);
							break;
						case DOWNLOAD_ERROR:
							if(cb != null) {
								cb.DownloadError(pkgname, appname);
							} else {
								if(mCb != null) {
									mCb.DownloadError(pkgname, appname);
								}
							}
							mThreads.remove(pkgname);
							break;
						case DOWNLOAD_PAUSE:
							if(cb != null) {
								cb.DownloadPause(pkgname, appname, position);
							} else {
								if(mCb != null) {
									mCb.DownloadPause(pkgname, appname, position);
								}
							}
							break;
						default:
							break;
					}
					if(mThreads.size() == 0) {
						if(cb != null) {
							cb.AllPause();
						} else {
							if(mCb != null) {
								mCb.AllPause();
							}
						}
					}
				}
			});
		}
	}
}
