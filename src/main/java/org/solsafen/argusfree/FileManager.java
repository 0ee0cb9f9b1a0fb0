/*
 * Writes text files under a fixed folder on external storage. The folder is created when the class
 * is first loaded, and any subfolders are created on each write.
 */
package org.solsafen.argusfree;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileManager {
	public static String _extDir = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/Android/data/argus.app/";
	
	 static {
		 File directory = new File(_extDir);
		 directory.mkdirs();
	 }

	/**
	 * Creates the file (if it doesn't already exist) and fills it with
	 * content.
	 * 
	 * @param urlraw
	 *            path relative to _extDir, e.g.: "testfolder/subdirectory1/file.txt"
	 *            -> _extDir + "testfolder/subdirectory1/file.txt"
	 */
	public static void WriteFile(String urlraw, String content) {
		String url = _extDir + urlraw;
		
		// _extDir ends with a slash, so lastIndexOf always finds one; for "a/b.txt" this gives
		// _extDir plus "a".
		String urlDirectories = url.substring(0,url.lastIndexOf("/"));
		File file = new File(url);
		File dir = new File(urlDirectories);
		try {
			dir.mkdirs();
			file.createNewFile();
			// FileOutputStream truncates an existing file, so the content replaces the old text
			// instead of being appended; an IOException is only printed.
			BufferedWriter writter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file)));
			writter.write(content);
			writter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void createDir(String url){
		File directory = new File(url);
		directory.mkdirs();
	}

}
