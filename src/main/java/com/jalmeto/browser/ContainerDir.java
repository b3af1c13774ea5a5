/*
 * Builds a display list for one directory from its entry names: "..", when the directory has a
 * parent, then the directory names, then the file names, each group sorted. DirItem parses each
 * name joined to the current directory, with a trailing slash marking a directory, and each item
 * is kept by bare name for getItem. All the work happens in the constructor, and the getters only
 * read its result.
 */
package com.jalmeto.browser;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ContainerDir
{
	private final String TAG = "ContainerDir, "; 
	private String[] mDirList = null;
	private HashMap<String, DirItem> mItems;
	private String mParentDir = null;
	private String mCurrentDir = null;
	
	/**
	 * Cleared after the first read, because every entry shares one directory and so gives the same
	 * parent.
	 */
	private boolean mCheckParent = true;
	private boolean mHasParent = false;
	
	public ContainerDir(String[] list, String current_dir) {
		mCurrentDir = current_dir;
		createDirList(list);
	}

	public String[] getDirList() {
		return ((mDirList != null) ? mDirList.clone() : null);
	}
	
	public String getParentDir() {
		return mParentDir;
	}
	
	/**
	 * Keys are bare names without a trailing slash, and ".." is never stored, so getItem returns
	 * null for it.
	 */
	public DirItem getItem(String key) {
		DirItem item = null;
		try {
			item = mItems.get(key);
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
		return item;
	}

	private void createDirList(String[] list) {
		ArrayList<String> dirs = new ArrayList<String>();
		ArrayList<String> files = new ArrayList<String>();
		
		try {
			mItems = new HashMap<String, DirItem>();
			
			for (String item_name : list) {
				// The current directory is joined with no separator, so it must end in "/":
				// "/a/b/" plus "c" gives "/a/b/c", whose parent read below is "/a".
				String new_name = mCurrentDir + item_name;
				DirItem item = new DirItem(new_name);
				
				if (mCheckParent) {
					mHasParent = item.hasParent();
					mParentDir = item.getParent();
					mCheckParent = false;
					
					if (mHasParent) {
						Log.d(TAG, "parent dir " + mParentDir);
					}
				}
				
				if (item.isDirectory()) {
					dirs.add(item.getName());
				} else {
					files.add(item.getName());
				}
			
				// A directory and a file with the same bare name share a key, so the later entry
				// replaces the earlier one.
				mItems.put(item.getName(), item);
			}
			
			// An empty directory has no entry to read the parent from, so it is read from ".", the
			// directory itself.
			if (mCheckParent) {
				DirItem item = new DirItem(mCurrentDir + ".");
				mHasParent = item.hasParent();
				mParentDir = item.getParent();
				mCheckParent = false;
			}
			
			//sort
			String[] d = null;
			String[] f = null;
			
			if (!dirs.isEmpty()) {
				d = dirs.toArray(new String[dirs.size()]);
				Arrays.sort(d);
			}
			
			if (!files.isEmpty()) {
				f = files.toArray(new String[files.size()]);
				Arrays.sort(f);
			}
			
			//make array
			int items_count = (mHasParent ? 
								((d == null ? 0 : d.length) + (f == null ? 0 : f.length) + 1) : 
								((d == null ? 0 : d.length) + (f == null ? 0 : f.length)));
			
			// An empty list gives only "..", or an empty array at the root. A null list throws above
			// and is only logged, so mDirList stays null.
			mDirList = new String[items_count];
			// With a parent, 2 dirs and 3 files, the array has 6 slots: ".." at 0, the dirs at 1
			// to 2 and the files at 3 to 5.
			int idx = 0;
			
			if (mHasParent) {
				mDirList[idx] = "..";
				idx++;
			}
			
			if ((d != null) && (d.length > 0)) {
				for(String dir_name : d) {
					mDirList[idx] = dir_name;
					idx++;
				}
			}
			
			if ((f != null) && (f.length > 0)) {
				for(String file_name : f) {
					mDirList[idx] = file_name;
					idx++;
				}
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.toString());
		}
	}
}
