/*
 * Downloads files over HTTP on its own thread and reports each step to a Handler as Message codes.
 * With no DownLoop set, run performs one download using the values from setDownloadVal. With a
 * DownLoop set, run keeps asking it for the next URL, file name and subdirectory, and passes each
 * result back through loopEnd. Each runBody posts MSG_DOWN_START and then one result code, and run
 * posts MSG_THREAD_END last. close clears a flag that downloadFile checks after connecting and
 * after each buffer; downloadFile then returns -1, which runBody reports as MSG_STOP.
 */
package com.priroro.talterix.weiwu;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileDownUtils extends Thread {

	/**
	 * close sets this from another thread, so it is volatile: the download thread sees the change
	 * at its next check.
	 */
	private volatile boolean isRun=true;
	private Handler mHandler;
	private DownLoop mDownloop;

	private String mDownloadUrl, mFileName, mSubdir;

	private static final String APP_FOLDER="weiwu";
	/**
	 * These are the Message.what codes sent to the handler; an MSG_DOWNING message carries
	 * downSize, fileSize and progress in its Bundle.
	 */
	public static final int MSG_UNDOWN = 0X00;
	public static final int MSG_DOWNING = 0X01;
	public static final int MSG_FINISH = 0X02;
	public static final int MSG_FAILURE = 0X03;
	public static final int MSG_STOP = 0X04;
	public static final int MSG_THREAD_END = 0x05;
	public static final int MSG_DOWN_START = 0x06;

	/**
	 * Status values for stored downloads; MainService compares the statu column against them.
	 */
	public static final int STATE_DONE=0;
	public static final int STATE_LOADING=1;
	public static final int STATE_WAIT=2;
	public static final int STATE_NOT_EXIST=3;


	public FileDownUtils(Handler handler) {
		mHandler = handler;
	}

	public void setDownloadVal(String downloadUrl, String fileName, String subdir) {
		mSubdir=subdir;
		mDownloadUrl = downloadUrl;
		mFileName = fileName;
	}

	public void setDownLoop(DownLoop l) {
		mDownloop = l;
	}

	public void close() {
		isRun = false;
	}

	/**
	 * Ends with a separator, so callers can append a name directly, as in
	 * mainStoreDir()+"update.apk".
	 */
	static public String mainStoreDir() {
		File sdcardDir = Environment.getExternalStorageDirectory();
		return sdcardDir + File.separator + APP_FOLDER + File.separator;
	}


	/**
	 * Returns the code it posted: MSG_FINISH, MSG_FAILURE or MSG_STOP. Any exception, such as one
	 * from a null URL or file name, becomes MSG_FAILURE, and the finally block sends the result
	 * message in every case.
	 */
	protected int runBody() {
		int mswhat=0;
		Message msg=Message.obtain();
		msg.what=MSG_DOWN_START;
		mHandler.sendMessage(msg);
		try {
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
					File baseDir = new File(mainStoreDir());
					File folder = new File(mainStoreDir() + mSubdir);
					File saveFilePath = new File(folder, mFileName);
					// Canonical paths make a subdir or file name containing .. that resolves
					// outside the app folder fail here; the IOException ends as MSG_FAILURE.
					if (!isWithinDir(baseDir, folder) || !isWithinDir(baseDir, saveFilePath)) {
						throw new IOException("Download path outside of storage folder");
					}
					if (!folder.exists()) {
						// With an empty mSubdir the folder is the app folder itself; mkdir makes
						// only this last level.
						folder.mkdir();
					}
					// A value that does not start with http: is treated as an id and expanded, so
					// subdir music and id 42 become DOMAIN/music/download/dld-1__id-42. The
					// expanded value is written back to mDownloadUrl.
					if(!mDownloadUrl.startsWith("http:")) {
						mDownloadUrl=Wapp.DOMAIN+"/"+mSubdir+"/download/dld-1__id-"+mDownloadUrl;
					}
					int downSuc=downloadFile(mDownloadUrl, saveFilePath);
					if (downSuc==1) {
						mswhat=MSG_FINISH;
					}else if(downSuc==0){
						mswhat=MSG_FAILURE;
					}else{
						mswhat=MSG_STOP;
					}
			}else {
				mswhat=MSG_FAILURE;
			}
		} catch (Exception e) {
			Log.e("msg", "AppFileDownUtils catch Exception:", e);
			mswhat=MSG_FAILURE;
		}finally{
			Message m = Message.obtain();
			m.what = mswhat;
			mHandler.sendMessage(m);
		}
		return mswhat;
	}


	/**
	 * The separator is appended before the prefix test so that a sibling such as weiwu2 does not
	 * match the base weiwu.
	 */
	private static boolean isWithinDir(File baseDir, File target) throws IOException {
		String basePath = baseDir.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
	}


	@Override
	public void run() {
		// The flag is reset here, so a close called before start has no effect.
		isRun = true;
		if(mDownloop==null){
			runBody();
		}else{
			int loopRes;
			// downIni is evaluated before isRun, so it is still called once more after close
			// before the loop exits.
			while(mDownloop.downIni() &&  isRun){
				setDownloadVal(mDownloop.currentUrl(),mDownloop.currentFileName(),mDownloop.currentSubDir());
				loopRes=runBody();
				// loopEnd gets the message code from runBody, not the 1/0/-1 from downloadFile.
				mDownloop.loopEnd(loopRes);
			}
		}
		Message msg=Message.obtain();
		msg.what=MSG_THREAD_END;
		mHandler.sendMessage(msg);
	}


	/**
	 * Returns 1 when the whole body is saved, -1 after close, and 0 for a non-200 response or any
	 * exception. The request sends Wapp's cookie and uses a 10 s read timeout.
	 */
	public int downloadFile(String downloadUrl, File saveFilePath) {
		int result=0;
		try {
			URL url = new URL(downloadUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			if(conn==null){
				return 0;//HttpURLConnection is null
			}
			conn.setReadTimeout(10 * 1000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setRequestProperty("Cookie", Wapp.getCookie());
			conn.connect();
			if(!isRun){
				return -1;
			}
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// 获取下载文件的大小
				int fileSize = conn.getContentLength();
				int downFileSize = 0;
				int tmpp=0;
				// 获取网络输入流
				InputStream is = conn.getInputStream();
				FileOutputStream fos = new FileOutputStream(saveFilePath);
				byte[] buffer = new byte[1024];
				// 单次读取
				int count = 0;
				int progress=0;
				// 循环读取
				while ((count = is.read(buffer)) != -1) {
					downFileSize += count;// 累计读取大小
					// Whole percent of Content-Length: 51200 of 204800 bytes gives 25. With an
					// unknown length of -1, progress stays 0, so no MSG_DOWNING is ever sent.
					progress = fileSize > 0 ? (int) (downFileSize * 100.0 / fileSize) : 0;//下载进度
					fos.write(buffer, 0, count);

					// A stop leaves the partly written file on disk.
					if(!isRun){
						fos.close();
						is.close();
						return -1;
					}

					// Sends a message only when the percent changes, which is at most one per
					// percent rather than one per 1 KB buffer.
					if(tmpp!=progress){
						Message msg=Message.obtain();
						msg.what=MSG_DOWNING;
						Bundle data=new Bundle();
						data.putInt("downSize",downFileSize);
						data.putInt("fileSize",fileSize);
						data.putInt("progress",progress);
						msg.setData(data);
						mHandler.sendMessage(msg);
						tmpp=progress;
					}
				}

				fos.flush();
				fos.close();
				is.close();
				result=1;
			}
		} catch (Exception ex) {
		}

		return result;
	}

	/**
	 * Supplies a series of downloads: downIni says whether to continue, the current* getters
	 * describe the next item, and loopEnd receives that item's MSG_ code.
	 */
	public interface DownLoop{
		public boolean downIni();
		public String currentUrl();
		public String currentFileName();
		public String currentSubDir();
		public void loopEnd(int result);
	}
}
