/*
 * Shows a log in a scrollable view, follows new lines as they arrive, and can share the text
 * through an email-style send intent. The log's source is passed in a static field set by
 * createIntent and read in onCreate. onStart reloads the full content and registers this activity
 * to receive appends. onStop unregisters it, and the field is cleared only when the activity is
 * finishing.
 */
package com.obmetra.WebCamViewerCommon;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obmetra.common.StringUtils;

import java.io.File;

public class LogViewerActivity extends BaseActivity {
	/**
	 * Supplies the title, full content and app info, plus hooks that start and stop live appends
	 * to this activity.
	 */
	public interface GetLogInterface {
		public String getLogTitle();
		public String getLogContent();
		public String getAppInfo();
		public void setupAppend(LogViewerActivity logViewerActivity);
		public void closeAppend(LogViewerActivity logViewerActivity);
	}

	Button _btnEmailLog;

	TextView _viewContent;
	ScrollView _scrollView;
	TextView _txtTitle;

	static final String EMAIL_FILEPATH = Environment.getExternalStorageDirectory() + "/IpCamViewer/tempEmailLog.txt";
	
	/**
	 * The source goes in a static field, not the intent, so call this before starting the
	 * activity; a later call replaces the earlier source.
	 */
	public static Intent createIntent(Context context, GetLogInterface getLogInterface) {
		_nextGetLogInterface = getLogInterface;
        Intent i = new Intent(context, LogViewerActivity.class);
        return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (_nextGetLogInterface == null) {
			// restored in a new process: the log's source is not handed on
			finish();
			return;
		}

		// Must run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.log_viewer);
		
		_txtTitle = (TextView)findViewById(R.id.activityTitle);
		String strTitle = _nextGetLogInterface.getLogTitle();
		// A null title leaves the layout's own text.
		if (strTitle != null) {
			_txtTitle.setText(strTitle);
		}
		
		_scrollView = (ScrollView) findViewById(R.id.scrollView);
		_viewContent = (TextView)findViewById(R.id.log_content);
		
        ImageButton btnBack = (ImageButton)findViewById(R.id.back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               	finish();
            }
        });	

        Button btnClear = (Button)findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Only the view is cleared; the next onStart reloads the full content.
            	_viewContent.setText("");
            }
        });	
        
        Button btnEmailLog = (Button)findViewById(R.id.btnEmailLog);
        btnEmailLog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		String strSubject = _txtTitle.getText().toString();
        		String strBody = _viewContent.getText().toString();
        		if (!StringUtils.isEmpty(strBody)) {
        			File fTemp = new File(EMAIL_FILEPATH);
        			// Removes the previous temp log so the new text replaces it.
        			if (fTemp.exists()) {
        				fTemp.delete();
        			}
    				// Sends only if the write succeeded; the log travels as an attachment while
    				// the body carries the app info.
    				if (SdCardUtils.writeToFileNoEx(EMAIL_FILEPATH, strBody)) {
		        		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        		sendIntent.setType("text/plain");
		        		sendIntent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
		        		sendIntent.putExtra(Intent.EXTRA_TEXT, _nextGetLogInterface.getAppInfo());
		        		Uri uri = SdCardUtils.getFileUriViaFileProvider(getApplicationContext(), EMAIL_FILEPATH);
		        		sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
		        		startActivity(sendIntent);
    				}
        		}
            }
        });	
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		// Set the content before setupAppend so appended lines land after it.
		String strContent = _nextGetLogInterface.getLogContent();
		_viewContent.setText(strContent);
		_nextGetLogInterface.setupAppend(this);
	}	
	
	@Override
	protected void onStop() {
		// Unregisters before the activity stops, so no appends arrive while it is hidden.
		_nextGetLogInterface.closeAppend(this);
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// A configuration-change recreation keeps the source for the new instance; only a real
		// close drops it.
		if (isFinishing()) {
			_nextGetLogInterface = null;
		}
		super.onDestroy();
	}


	/**
	 * Callable from any thread; the view work is moved onto the UI thread.
	 */
	public void appendText(final String strText) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int iPrevScrollPos = _scrollView.getScrollY();
				int iScrollBoundary = iPrevScrollPos+_scrollView.getHeight();
				int iTextBoundary = _viewContent.getBottom();
		        
				// only follow new text if already scrolled to the bottom
				boolean bScroll = iScrollBoundary >= iTextBoundary;

				_viewContent.append(strText);
				
				if (bScroll) {
				    // Posted so the scroll runs after the appended text has been laid out.
				    _scrollView.post(new Runnable() { 
						@Override
						public void run() { 
								_scrollView.fullScroll(View.FOCUS_DOWN);
						} 
				    });
				}
			}
		});
	}
	
	static String _lineSeparator = null;
	public void appendTextLine(String str) {
		if (str != null) {
			// Read once and cached for all later lines.
			if (_lineSeparator == null)
				_lineSeparator = System.getProperty("line.separator");
			appendText(str + _lineSeparator);
		}
	}

	static GetLogInterface _nextGetLogInterface = null;


}
