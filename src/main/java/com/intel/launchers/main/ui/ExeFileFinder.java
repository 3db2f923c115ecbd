/*
 * Searches a directory tree for an executable regular file and returns its canonical path, or null
 * when the path is not a directory, nothing is found or the path cannot be resolved. Each
 * directory's files are checked before its subdirectories, which are searched depth-first in
 * listing order.
 */
package com.intel.launchers.main.ui;

import java.io.File;
import java.io.IOException;

public class ExeFileFinder {
	
	public String findFirstExecutableFileInDirectory(String dirPath) {
		File dir = new File(dirPath);
		File result = null;
		
		if(dir.isDirectory()) {
			result = findFileInDirectory(dir);
			if (result != null){
				try {
					return result.getCanonicalPath();
				} catch (IOException e) {
					return null;
				}
			}
		}
		
		return null;
	}
	
	private File findFileInDirectory(File dir) {
		File[] files = dir.listFiles();
		
		//directory could not be listed
		if (files == null) {
			return null;
		}
		
		//search inside files first
		for(File f : files) {
			if (f.isFile() && f.canExecute()){
				return f;
			}
		}
		
		//search subdirectories
		for(File f : files) {
			if (f.isDirectory()){
				File subdirResult = findFileInDirectory(f);
				if (subdirResult!=null){
					return subdirResult;
				}
			}
		}
		
		//nothing found
		return null;
	}
}
