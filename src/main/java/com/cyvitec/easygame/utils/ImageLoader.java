/*
 * Downloads each URL once to a file on external storage on a worker thread, decodes it there, and
 * sets it on the view from the main looper.
 */
package com.cyvitec.easygame.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** 异步加载游戏图标与广告图片，缓存在 SD 卡上。 */
public class ImageLoader {
	public static String mDownloadDirImage = Environment.getExternalStorageDirectory() + "/easygame/image";
	private Handler mHandler = new Handler(Looper.getMainLooper());

	/** Shows the image at url in view once loaded; the view keeps its own image until then. */
	public void loadImage(final String url, final ImageView view) {
		// The tag records the URL the view now wants, so the check below drops a late result for
		// an earlier URL.
		view.setTag(url);
		if (url == null || url.length() == 0) {
			return;
		}
		new Thread() {
			public void run() {
				// The cache file is named by the hex form of the URL's hash; for example, a hash
				// of -1 gives ffffffff.
				File file = new File(mDownloadDirImage, Integer.toHexString(url.hashCode()));
				try {
					if (!file.exists()) {
						file.getParentFile().mkdirs();
						InputStream in = new URL(url).openStream();
						OutputStream out = new FileOutputStream(file);
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) != -1;) {
							out.write(buf, 0, n);
						}
						out.close();
						in.close();
					}
					final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
					mHandler.post(new Runnable() {
						public void run() {
							if (bitmap != null && url.equals(view.getTag())) {
								view.setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
					// A failed download is deleted so the next call fetches again instead of
					// decoding a partial file.
					file.delete();
				}
			}
		}.start();
	}
}
