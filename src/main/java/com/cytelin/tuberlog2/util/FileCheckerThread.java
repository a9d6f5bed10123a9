package com.cytelin.tuberlog2.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.cytelin.tuberlog2.service.XmlExportService;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileCheckerThread extends Thread {

	private String name;
	private WeakReference<Context> myContext;
	public FileCheckerThread(String distFileName, Context context) {
		this.name= distFileName;
		this.myContext= new WeakReference<Context>(context);
	}

	public void run(){
		File saveDirectory = new File(Environment.getExternalStorageDirectory()
				+ "/TuberLog/");

			File[] fileArray = saveDirectory.listFiles();
			boolean contains=false;
			if (fileArray != null) {
				for(File file: fileArray)	{
					// This is a substring match: a table name "t1" also counts as found when the
					// only file is "t12.csv".
					if(file.getName().contains(name))
						contains=true;
				}
			}
			// The XML export starts only when no file in /TuberLog/ contains the name; a missing
			// or unlistable directory counts as nothing found.
			if(!contains){
				Intent exportIntent = new Intent(myContext.get(),
						XmlExportService.class);
				exportIntent.putExtra("db_table", name);
				myContext.get().startService(exportIntent);
			}
			
	}
}
