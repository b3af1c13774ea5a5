/*
 * Splits one path string into a bare name and a directory flag taken from a trailing slash, and
 * gives the parent of the directory that holds the path, which ContainerDir uses for its ".."
 * entry.
 */
package com.jalmeto.browser;

public class DirItem
{
	private final String TAG = "DirItem. "; 
	private final String SLASH = "/";
	private String mPath = null;
	private String mName = null;
	private boolean mIsDirectory = false;

	public DirItem(String path) {
		try {
			//dir without end slash
			if (path.charAt(path.length() - 1) == '/') {
				mIsDirectory = true;
				mPath = path.substring(0, path.lastIndexOf(SLASH));
			} else {
				mPath = path;
			}
	
			//name
			mName = mPath.substring(mPath.lastIndexOf(SLASH) + 1);
		} catch(Exception ex) {
			AppLog.log(TAG + ex.toString());
		}
	}

	public boolean isDirectory() {
		return mIsDirectory;
	}	

	public String getPath() {
		return mPath;
	}

	public String getName() {
		return mName;
	}

	public String getParent() {
		String parent = null;
		try {
			// Scans from right to left and cuts before the second slash found; index 0 is never
			// checked, so "/a/b/c" gives "/a", while "/a/c" finds one slash and falls back to "/".
			int i = mPath.length() - 1, c = 0;
			do {
				if (mPath.charAt(i) == '/') {
					c++;
					if (c == 2) {
						parent = mPath.substring(0, i);
					}
				}
			} while (--i > 0);
		} catch (Exception ex) {
			AppLog.log(TAG + ex.toString());
		}
		return (parent == null) ? "/" : parent;
	}

	public boolean hasParent() {
		boolean parent = false;
		try {
			if (mPath.lastIndexOf(SLASH) > 0) {
				parent = true;
			}
		} catch (Exception ex) {
			AppLog.log(TAG + ex.toString());
		}
		return parent;
	}
}
