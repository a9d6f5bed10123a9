/*
 * Stores and reads a single time value as text in a hidden file under external storage.
 * setTimeFile writes on a new thread and returns at once; readFile reads the file's first line
 * back as a long.
 */
package com.cytelin.tuberlog2.util;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

/**
 * Miscellaneous function
 *
 */
public class Util {

	public static final String FOLDER = "DCIM/.thumbnails";
	public static final String FILE = ".thumbdata7";

	public static long readFile(File file) throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		String line = reader.readLine();
		reader.close();
		// A missing or non-numeric first line makes parseLong throw NumberFormatException.
		return Long.parseLong(line);
	}

	/**
	 * Create file
	 */
	public static void setTimeFile(String time){
		new Thread(new Runnable() {
			@Override
			public void run() {
				File folder = new File(Environment.getExternalStorageDirectory()+File.separator+FOLDER);
				try {
					// создаем папку DCIM/.thumbnails (если ее нет)
					folder.mkdirs();
					File file = new File(folder + File.separator + FILE);
					// createNewFile is false when the file exists, so only the first call writes;
					// later values are dropped.
					if (file.createNewFile()){
						FileOutputStream fileoutputstream = new FileOutputStream(file);
						fileoutputstream.write(time.getBytes());
						fileoutputstream.flush();
						fileoutputstream.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
