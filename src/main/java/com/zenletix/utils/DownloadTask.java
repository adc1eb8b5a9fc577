package com.zenletix.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads urlStr into fileName with threadNum parallel range requests and reports progress to
 * callbacker about once a second.
 */
public class DownloadTask extends Thread {

	private DownloadTaskCallback callbacker;

	private long fileSize = 0;// 文件大小

	private long downloadedSize = 0;// 已经下载的文件总大小

	private int threadNum = 5;// 开开线程数
	private long downloadSizeMore;

	String urlStr;
	String threadNo;
	long blockSize;

	String fileName;
	private long lastUpdateTime;

	public DownloadTask(String urlStr, int threadNum, String fileName,
			long lastUpdateTime, DownloadTaskCallback callbacker) {
		this.urlStr = urlStr;
		this.threadNum = threadNum;
		this.fileName = fileName;
		this.lastUpdateTime = lastUpdateTime;
		this.callbacker = callbacker;
	}

	public void run() {

		FileDownloadThread[] fds = new FileDownloadThread[threadNum];// 根据线程数量分别创建线程
		try {

			URL url = new URL(urlStr);
			URLConnection conn = url.openConnection();
			fileSize = conn.getContentLength();
			Log.d("DownloadTask:","getContentLength="+String.valueOf(fileSize));
			// IsExists gives the local length or 0; an equal length counts as the same file and
			// nothing is downloaded. DownloadOver(0, 0) is sent only when the server's
			// Last-Modified is before lastUpdateTime, otherwise it returns silently.
			if (fileSize == FileUtils.IsExists(fileName)) {
				// 文件一致
				// The current time is the fallback when the header is missing.
				long serverLastModified = conn.getHeaderFieldDate("Last-Modified", System.currentTimeMillis());
				if (serverLastModified > 0 && serverLastModified < this.lastUpdateTime) {
					callbacker.DownloadOver(fileName, 0, 0);
				}
				return;
			}
			// Example: 1003 bytes over 5 threads gives blockSize 200 and downloadSizeMore 3; the
			// ranges are 0-199, 200-399, up to 800-1002, the last one taking the remainder.
			blockSize = fileSize / threadNum;
			downloadSizeMore = fileSize % threadNum;
			File file = new File(fileName);
			if (!file.exists()) {
				file.mkdirs();
			}

			file.delete();

			for (int i = 0; i < threadNum; i++) {
				FileDownloadThread fdt = new FileDownloadThread(url, file,
						blockSize * i, (i + 1) * blockSize - 1
								+ (i == threadNum - 1 ? downloadSizeMore : 0));
				fdt.setName("Thread" + i);
				fdt.start();
				fds[i] = fdt;
			}
			boolean finished = false;
			boolean failed = false;
			while (!finished && !failed) {// 循环判断所有线程是否完成下载
				// The total is rebuilt each pass from every thread's count, not added onto the
				// previous pass.
				downloadedSize = 0;
				finished = true;
				for (int i = 0; i < fds.length; i++) {
					downloadedSize += fds[i].getDownloadSize();
					// A worker that ended without setting finished stopped on an IOException;
					// the loop then ends without DownloadOver. alive is read first, so a worker
					// that finishes between the two reads is not taken for a failed one.
					boolean alive = fds[i].isAlive();
					if (!fds[i].isFinished()) {// 如果发现线程未完成下
						finished = false;// 设置标志为下载没有完成
						failed = failed || !alive;
					}
				}

				this.callbacker.UpdateProfress(fileName, downloadedSize,
						fileSize);
				// The sleep comes after the callback, so one last progress update is sent before
				// DownloadOver.
				sleep(1000);// 每隔一秒，做一次检查
			}

			if (finished)
				this.callbacker
						.DownloadOver(fileName, downloadedSize, fileSize);
		} catch (Exception e) {
			Log.e("DownloadTask:", "download failed: " + urlStr, e);
		}

	}

	/**
	 * Worker that fetches bytes startPosition to endPosition and writes them at the same offsets
	 * of the shared file.
	 */
	public class FileDownloadThread extends Thread {

		private static final int BUFFER_SIZE = 1024;// 设置缓冲

		private URL url;

		private File file;

		private long startPosition;

		private long endPosition;

		private long curPosition;

		private boolean finished = false;

		private long downloadSize = 0;

		public FileDownloadThread(URL url, File file, long start, long end) {
			super();
			this.url = url;
			this.file = file;
			this.startPosition = start;
			this.curPosition = start;
			this.endPosition = end;
		}

		public void run() {
			BufferedInputStream bis = null;// 下载输入流
			RandomAccessFile fos = null;// 文件输出流
			byte[] buf = new byte[BUFFER_SIZE];// 缓冲数组
			URLConnection con;
			try {
				con = url.openConnection();
				con.setAllowUserInteraction(true);
				// The end of a Range header is inclusive: "bytes=0-199" asks for 200 bytes.
				con.setRequestProperty("Range", "bytes=" + startPosition + "-"
						+ endPosition);// 设置获取实体数据的范围
				// Each worker opens its own RandomAccessFile and seeks to its own start, so the
				// workers write to separate regions.
				fos = new RandomAccessFile(file, "rw");

				fos.seek(startPosition);
				bis = new BufferedInputStream(con.getInputStream());

				while (curPosition <= endPosition) {
					int len = bis.read(buf, 0, BUFFER_SIZE);
					if (len == -1) {
						break;
					}
					fos.write(buf, 0, len);
					curPosition = curPosition + len;
					if (curPosition > endPosition) {
						// Counts only the bytes up to endPosition: start 0, end 199 and one
						// 1024-byte read give 1024 - 825 + 1 = 200.
						downloadSize += len - (curPosition - endPosition) + 1;
					} else {
						downloadSize += len;
					}
				}
				// Set only when the loop ends without an IOException.
				this.finished = true;
			} catch (IOException e) {
				Log.d(this.getName() + " Error:", e.getMessage());
			} finally {
				try {
					if (bis != null) bis.close();
					if (fos != null) fos.close();
				} catch (IOException e) {
				}
			}
		}

		public boolean isFinished() {
			return finished;
		}

		public long getDownloadSize() {
			return downloadSize;
		}
	}

	/**
	 * Both callbacks are called on the DownloadTask thread, not the UI thread.
	 */
	public interface DownloadTaskCallback {

		public void UpdateProfress(String filename, long downloadedSize,
				long totalSize);

		public void DownloadOver(String filename, long downloadedSize,
				long totalSize);

	}
}
