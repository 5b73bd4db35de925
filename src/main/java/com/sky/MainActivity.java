/*
 * Unpacks a bundled ISO image into the package's obb folder and a PSP asset tree onto external
 * storage, then opens the Main activity on that ISO. onCreate sets DATAPATH and calls init, which
 * either jumps straight on when the ISO already exists or shows a progress dialog and starts
 * CopyFromAssets. The task copies off the main thread and posts a result code to its handler,
 * which dismisses the shared progressDialog and then either jumps or finishes.
 */
package com.sky;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

	/**
	 * Must be set in onCreate before init runs, since init, jump's target path and the copy task
	 * all build on it.
	 */
	String DATAPATH;
	String PSPPATH = Environment.getExternalStorageDirectory().getPath();
	
	ProgressDialog progressDialog = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTheme(android.R.style.Theme_Black);
		DATAPATH = Environment.getExternalStorageDirectory().getPath()
				+ "/Android/obb/" + getPackageName();
		init();
	}

	/**
	 * Streams the asset to des/filename in 1 KB chunks and returns false on any exception, such as
	 * a missing asset or a des folder that does not exist.
	 */
	private Boolean CopyAssetsFile(String filename, String des) {
		AssetManager assets = getAssets();
		String newFileName;
		InputStream in = null;
		OutputStream out = null;
		Boolean isSuccess = true;
		try {
			in = assets.open(filename);
			newFileName = des + '/' + filename;
			out = new FileOutputStream(newFileName);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			isSuccess = false;
			e.printStackTrace();
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			try {
				if (out != null) out.close();
			} catch (IOException e) {
			}
		}
		return isSuccess;
	}

	/**
	 * An asset path whose listing is empty is copied as a file; otherwise a folder is made under
	 * des and each child is recursed into, so "PSP/a/b" lands at des/PSP/a/b. It stops at the
	 * first failed child and keeps the copies made before it.
	 */
	private Boolean CopyAssetsDir(String src, String des) {
		Resources resources = this.getResources();
		AssetManager assetManager = resources.getAssets();
		String[] files;
		Boolean isSuccess = true;
		try {
			files = assetManager.list(src);
		} catch (IOException e1) {
			return false;
		}
		if (files.length == 0) {
			isSuccess = CopyAssetsFile(src, des);
		} else {
			// 获取要复制的路径
			File desfile = new File(des + "/" + src);
			// 如果目标文件夹不存在，就新建它
			if (!desfile.exists()) {
				desfile.mkdir();
			}
			for (int i = 0; i < files.length; i++) {
				isSuccess = CopyAssetsDir(src + "/" + files[i], des);
				if (isSuccess != true) {
					return isSuccess;
				}
			}
		}
		return isSuccess;
	}

	public void init() {
		// The ISO file's presence is the only sign that unpacking already finished.
		File file = new File(DATAPATH + "/lhsw7.iso");
		if (file.exists()) {
			jump();
		} else {
			String obb = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/obb/";
			File obbfile = new File(obb);
			// mkdir makes one level only, so the obb folder must exist before the package folder
			// below it.
			if (!obbfile.exists()) {
				obbfile.mkdir();
			}

			File datafile = new File(DATAPATH);
			if (!datafile.exists()) {
				datafile.mkdir();
			}

			progressDialog = ProgressDialog.show(MainActivity.this,
					"正在解压数据包", "请稍候...");
			new MainActivity.CopyFromAssets().execute("");
		}
	}

	public void jump() {
		String isoPath = Environment.getExternalStorageDirectory()
				+ "/Android/obb/" + getPackageName() + "/lhsw7.iso";

		Intent intent = new Intent(this, Main.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("flag", "1");
		intent.setData(Uri.parse(isoPath));

		startActivity(intent);
		// Finishing removes this launcher, so Back does not return to it.
		finish();
	}

	class CopyFromAssets extends AsyncTask<String, Integer, Integer> {
		@Override
		protected Integer doInBackground(String... params) {
			// 在doInBackground 方法中进行耗时任务的处理
			try {
				// 复制iso
				Boolean isSuccess = CopyAssetsFile("lhsw7.iso", DATAPATH);
				// 复制PSP目录
				isSuccess &= CopyAssetsDir("PSP", PSPPATH);
				if (isSuccess != true) {
					// init() takes a present ISO as a finished unpack, so a failed one leaves none.
					new File(DATAPATH + "/lhsw7.iso").delete();
				}

				Message mes = new Message();
				mes.what = isSuccess ? 1 : 0;
				handler.sendMessage(mes);
			} catch (Exception e) {
				return 0;
			}
			return 1;
		}

		/**
		 * Created with the task in init on the main thread, so handleMessage runs there and may
		 * touch the dialog and start activities.
		 */
		private Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					progressDialog.dismiss();
					Toast.makeText(MainActivity.this, "数据包解压完成,祝您游戏愉快！",
							Toast.LENGTH_SHORT).show();
					jump();
					break;
				case 0:
					progressDialog.dismiss();
					Toast.makeText(MainActivity.this, "数据包解压失败,请检查存储空间后重试",
							Toast.LENGTH_LONG).show();
					// The ISO was deleted on failure, so the next launch unpacks again.
					finish();
					break;
				default:
					break;
				}
			}
		};

	}

}
