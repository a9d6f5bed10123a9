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
					// The table's own export files, e.g. "t1.xml" or "t1.csv"; "t12.csv" is not one.
					if(file.getName().startsWith(name + "."))
						contains=true;
				}
			}
			// The XML export starts only when /TuberLog/ holds no export file of the table; a missing
			// or unlistable directory counts as nothing found.
			if(!contains){
				Intent exportIntent = new Intent(myContext.get(),
						XmlExportService.class);
				exportIntent.putExtra("db_table", name);
				myContext.get().startService(exportIntent);
			}
			
	}
}
