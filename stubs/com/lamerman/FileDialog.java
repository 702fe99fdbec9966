// Stand-in for com.lamerman.FileDialog (the open-source "android-file-dialog" folder/file chooser), which no
// registry serves. A small list activity on the app's layouts file_dialog_main / file_dialog_row: it lists the
// folders (and the files FORMAT_FILTER lets through) of START_PATH, enters a folder on a tap, goes up with
// fdButtonUp, and returns RESULT_PATH: the current folder on fdButtonSelect (when CAN_SELECT_DIR), or a tapped file.
// Only the open mode (SELECTION_MODE 1, lamerman's SelectionMode.MODE_OPEN) is used by the callers; it is the one supported.
package com.lamerman;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selberio.neteyeIntel.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileDialog extends ListActivity {
	static final String TAG = FileDialog.class.getSimpleName();

	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String SELECTION_MODE = "SELECTION_MODE";
	public static final String FORMAT_FILTER = "FORMAT_FILTER";
	public static final String ACTIVITY_TITLE = "ACTIVITY_TITLE";
	public static final String RESULT_PATH = "RESULT_PATH";

	String m_strCurrentPath;
	String[] m_formatFilter;
	TextView m_textPath;
	final ArrayList<File> m_files = new ArrayList<File>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		setContentView(R.layout.file_dialog_main);

		Intent intent = getIntent();
		if (intent.getStringExtra(ACTIVITY_TITLE) != null) {
			setTitle(intent.getStringExtra(ACTIVITY_TITLE));
		}
		m_formatFilter = intent.getStringArrayExtra(FORMAT_FILTER);
		m_textPath = (TextView)findViewById(R.id.path);

		View btnSelect = findViewById(R.id.fdButtonSelect);
		btnSelect.setEnabled(intent.getBooleanExtra(CAN_SELECT_DIR, false));
		btnSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				returnPath(m_strCurrentPath);
			}
		});
		findViewById(R.id.fdButtonUp).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				File fParent = new File(m_strCurrentPath).getParentFile();
				if (fParent != null) {
					showDir(fParent);
				}
			}
		});

		// start in the nearest existing folder of START_PATH
		String strStart = intent.getStringExtra(START_PATH);
		File fStart = (strStart != null) ? new File(strStart.trim()) : null;
		while (fStart != null && !fStart.isDirectory()) {
			fStart = fStart.getParentFile();
		}
		showDir(fStart != null ? fStart : new File("/"));
	}

	void showDir(File fDir) {
		File[] files = fDir.listFiles();
		if (files == null) {
			Toast.makeText(this, "[" + fDir.getName() + "] " + getText(R.string.cant_read_folder), Toast.LENGTH_SHORT).show();
			return;
		}
		m_strCurrentPath = fDir.getAbsolutePath();
		m_textPath.setText(getText(R.string.location) + ": " + m_strCurrentPath);

		// folders first, then files, by name
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				int output = Boolean.compare(b.isDirectory(), a.isDirectory());
				return (output != 0) ? output : a.getName().compareToIgnoreCase(b.getName());
			}
		});
		m_files.clear();
		ArrayList<String> names = new ArrayList<String>();
		for (File f : files) {
			if (f.isDirectory() || isFileShown(f)) {
				m_files.add(f);
				names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
			}
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.file_dialog_row, R.id.fdrowtext, names));
	}

	boolean isFileShown(File f) {
		boolean output = (m_formatFilter == null);
		for (int i = 0; !output && i < m_formatFilter.length; i++) {
			output = f.getName().toLowerCase().endsWith(m_formatFilter[i].toLowerCase());
		}
		return output;
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File f = m_files.get(position);
		if (f.isDirectory()) {
			showDir(f);
		} else {
			returnPath(f.getAbsolutePath());
		}
	}

	void returnPath(String strPath) {
		Intent data = new Intent();
		data.putExtra(RESULT_PATH, strPath);
		setResult(RESULT_OK, data);
		finish();
	}
}
