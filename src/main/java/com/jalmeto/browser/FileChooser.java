/*
 * Shows a full-size dialog that lists one directory: readable subdirectories, then readable files
 * matching an optional case-insensitive suffix, each group sorted. Tapping a directory or ".."
 * relists through refresh, and tapping a file hands it to the listener and closes the dialog.
 * showDialog sets the top directory, so it must come before any listing. refresh and getChosenFile
 * share mCurrentPath, which changes only after a listing succeeds.
 */
package com.jalmeto.browser;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileChooser {
	
	@Deprecated
	public static final int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
	private static final String PARENT_DIR = "..";
	private final String TAG = "FileChooser, ";
	private String mTopDir;
	private final Activity mActivity;
	private Dialog mDialog;
	private ListView mList;
	private File mCurrentPath;
	private String mExtension = null;
	private FileSelectedListener mFileListener;
	
	public interface FileSelectedListener {
		void fileSelected(File file);
	}
 
	public void setExtension(String extension) {
		// Stored in lowercase because the filter lowercases each name before its plain suffix
		// match, so "TXT" and "txt" both accept "a.Txt".
		mExtension = (extension == null) ? null : extension.toLowerCase();
	}
	
	public FileChooser(Activity activity) {
		mActivity = activity;
		
		mDialog = new Dialog(mActivity);
		mList = new ListView(mActivity);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int which, long id) {
				String fileChosen = (String) mList.getItemAtPosition(which);
				File newFile = getChosenFile(fileChosen);
				if (newFile.isDirectory()) {
					refresh(newFile);
				} else {
					if (mFileListener != null) {
						mFileListener.fileSelected(newFile);
					}
					mDialog.dismiss();
				}
			}
		});
		mDialog.setContentView(mList);
		mDialog.getWindow().setLayout(FILL_PARENT, FILL_PARENT);
	}

	public FileChooser setFileListener(FileSelectedListener fileListener) {
		mFileListener = fileListener;
		return this;
	}

	public void showDialog(String top_dir) {
		mTopDir = top_dir;
		// The dialog is shown before the first listing, so a missing top directory leaves it open
		// with no list and no title.
		mDialog.show();		
		refresh(new File(mTopDir));
	}
 
	private void refresh(File path) {
		// A missing path leaves the previous list, title and current path.
		if (!path.exists()) {
			return;
		}
		
		try {
			File[] dirs = path.listFiles(new FileFilter() {
				public boolean accept(File file) {
					return (file.isDirectory() && file.canRead());
				}
			});
			
			File[] files = path.listFiles(new FileFilter() {
				public boolean accept(File file) {
					if (!file.isDirectory()) {
						if (!file.canRead())
							return false;
						else if (mExtension == null )
							return true;
						else
							return file.getName().toLowerCase().endsWith(mExtension);
					}
					return false;
				}
			});

			int i = 0;
			int filecount = (dirs == null ? 0 : dirs.length) + (files == null ? 0 : files.length);
			
			String[] filelist = null;
			File parentPath = path.getParentFile();
			
			// ".." is left out at the filesystem root, and also when the absolute path equals
			// top_dir exactly as passed; otherwise it takes slot 0 and the count grows by one.
			if (parentPath == null) {
				filelist = new String[filecount];
			} else if (!path.getAbsolutePath().equals(mTopDir)) {
				filecount = (dirs == null ? 0 : dirs.length) + (files == null ? 0 : files.length) + 1;
				filelist = new String[filecount];
				filelist[i++] = PARENT_DIR;
			} else 				
				filelist = new String[filecount];
			
			// A null listing makes sort throw, which ends in the catch and keeps the previous
			// list and path. All entries share one parent, so they sort by name.
			Arrays.sort(dirs);
			Arrays.sort(files);
			
			for (File dir : dirs) {
				filelist[i++] = dir.getName();
			}
			
			for (File file : files) {
				filelist[i++] = file.getName();
			}

			// Set only after the array is filled, so a failed listing leaves the current path
			// matching the list still on screen.
			mCurrentPath = path;
			mDialog.setTitle(mCurrentPath.getPath());
			mList.setAdapter(new ArrayAdapter<String>(mActivity,
							android.R.layout.simple_list_item_1, filelist) {
				@Override
				public View getView(int pos, View view, ViewGroup parent) {
					view = super.getView(pos, view, parent);
					((TextView) view).setSingleLine(true);
					return view;
				}
			});
		} catch (Exception ex) {
			AppLog.log(TAG + ex.toString());
		}
	}
 
	private File getChosenFile(String fileChosen) {
		// ".." is listed only when the current path has a parent, so getParentFile does not return
		// null here.
		if (fileChosen.equals(PARENT_DIR))
			return mCurrentPath.getParentFile();
		else
			return new File(mCurrentPath, fileChosen);
	}
}
