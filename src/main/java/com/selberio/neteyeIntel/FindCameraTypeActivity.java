/*
 * Finds camera make and model names that contain the user's search text, and returns the one
 * picked as an activity result. The Find button starts a daemon StoppableThread that normalizes
 * the query and each name and does a substring test. Each match is posted to m_handler, which
 * appends it on the UI thread to the static _listTypes shown by _listAdapter; a final done message
 * dismisses the progress dialog. Tapping a row returns its compatible type if it has one, or else
 * its own name, under RESULT_EXTRA_ADD_TYPE. The last query and the result list are static, so
 * reopening the screen shows the previous search.
 */
package com.selberio.neteyeIntel;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.util.ArrayList;
import java.util.Map;

/**
 * activity for searching camera types by name
 */
public class FindCameraTypeActivity extends BaseListActivity {
	private static final String TAG = FindCameraTypeActivity.class.getSimpleName();

	public static final String RESULT_EXTRA_ADD_TYPE = "addType";
	
	Settings _settings;

	/**
	 * The last non-empty query; being static, it outlives the activity and prefills the search
	 * box.
	 */
	static String g_strLastFind;
	
	EditText _editFind;
	Button _btnFind;
	ListView _listView;
	
	StoppableThread _threadBackground;
	ProgressDialog _pd;
	
	// array adapter showing the matching camera types in the list view
	ArrayAdapter<ResultInfo> _listAdapter;
	/**
	 * Changed only on the UI thread, by the Find button and by the handler, so the adapter never
	 * sees it change from the worker thread.
	 */
	static ArrayList<ResultInfo> _listTypes;
	
	/**
	 * The two codes only need to differ from each other.
	 */
	private static final int HANDLER_FIND_DONE = 0xdeadbeef;
	private static final int HANDLER_ADD_TYPE = 0xdeadbef1;
	private Handler m_handler;
	
	/**
	 * One match: the type name, and the compatible type name from the factory map, or null if
	 * there is none.
	 */
	public static class ResultInfo {
		String _strCameraTypeName;
		String _strCameraTypeSameAs;
	}

	public static Intent createIntent(Context context) {
    	Intent i = new Intent(context, FindCameraTypeActivity.class);
    	return i;
    }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.find_camera_type);

		SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(prefs);
		
		_editFind = (EditText) findViewById(R.id.editFind);
		
		String strFind = g_strLastFind;
		if (!StringUtils.isEmpty(strFind)) {
			_editFind.setText(strFind);
		}
		
		_btnFind = (Button)findViewById(R.id.btnFind);
		_btnFind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strFind = _editFind.getText().toString();
				if (StringUtils.isEmpty(strFind)) {
					Toast t = Toast.makeText(FindCameraTypeActivity.this, R.string.find_camera_type_no_search_text, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				} else {
					g_strLastFind = strFind;
					// Clearing before the search starts makes a new search replace the old results
					// instead of adding to them.
					_listTypes.clear();
					_listAdapter.notifyDataSetChanged();
					_listView.setVisibility(View.VISIBLE);
					
					// hide software keyboard
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(_listView.getWindowToken(),0);
					
					// show progress dialog
					_pd = ProgressDialog.show(FindCameraTypeActivity.this, "Searching...", "For matches to '" + strFind + "'", true, false);
					_pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (_threadBackground != null) {
								_threadBackground.setStop();
								_threadBackground.interrupt();
								_threadBackground = null;
							}
						}
					});
					
					// start a thread		
					_threadBackground = new StoppableThread(strFind);
					_threadBackground.setDaemon(true);
			        _threadBackground.start();
				}
			}
		});

		_listView = getListView();
		_listView.setItemsCanFocus(false);
		_listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The result comes from the tag set in getView, not from the position.
				ResultInfo resultSelected = (ResultInfo)view.getTag();
				String strMakeModel = resultSelected._strCameraTypeName;
				
				// if compatible camera type exists, choose that instead
				if (!StringUtils.isEmpty(resultSelected._strCameraTypeSameAs)) {
					strMakeModel = resultSelected._strCameraTypeSameAs;
				}

				if (strMakeModel != null) {
					Intent intent = new Intent();
					intent.putExtra(RESULT_EXTRA_ADD_TYPE, strMakeModel);

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		if (_listTypes == null) {
			_listTypes = new ArrayList<ResultInfo>();
		}
		
		// create an array adapter for the search results
		_listAdapter = new ArrayAdapter<ResultInfo>(this, R.layout.find_camera_type_row, _listTypes) {
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = View.inflate(FindCameraTypeActivity.this, R.layout.find_camera_type_row, null);
				}

				ResultInfo resultInfo = _listTypes.get(position);
				convertView.setTag(resultInfo);

				TextView tvCameraTypeName = (TextView) convertView.findViewById(R.id.cameraTypeName);
				tvCameraTypeName.setText(resultInfo._strCameraTypeName);

				TextView tvCameraTypeSameAs = (TextView) convertView.findViewById(R.id.cameraTypeSameAs);
				String strSameAs = "";
				
				if (!StringUtils.isEmpty(resultInfo._strCameraTypeSameAs)) {
					String strName = resultInfo._strCameraTypeSameAs;
					CameraProviderInterface provider = CameraFactory.getSingleton().getProvider(resultInfo._strCameraTypeSameAs);
					// The category is added only for providers whose category is exactly " Unknown
					// Brand", with its leading space, giving text like "(Unknown Brand) Name".
					if (provider != null && provider.getCategory().equals(" Unknown Brand")) {
						strName = "(" + provider.getCategory().trim() + ") " + strName.trim();
					}
					
					strSameAs = "Compatible with '" + strName.trim() + "'";
				}
				tvCameraTypeSameAs.setText(strSameAs);			
				
				return convertView;
			}
		};

		setListAdapter(_listAdapter);		
		
        // Created in onCreate on the UI thread, so handleMessage runs there and the worker thread
        // changes the list only through messages.
        m_handler = new Handler() {
        	@Override
            public void handleMessage(Message msg) {
        		if (msg.what == HANDLER_FIND_DONE) {
        			if (_pd != null) {
        				_pd.dismiss();
        				_pd = null;
        			}
        		} else if (msg.what == HANDLER_ADD_TYPE) {
        			// add type
        			ResultInfo resultAdd = (ResultInfo)msg.obj;
        			_listTypes.add(resultAdd);
        			_listAdapter.notifyDataSetChanged();
        		}
            }
        };			
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Setting the stop flag and clearing the reference means the stopped thread's finally
		// block no longer sees itself as current, so it posts no done message.
		if (_threadBackground != null) {
			try {
				_threadBackground.setStop();
				_threadBackground.interrupt();
			} catch (Exception e) {
			}
			_threadBackground = null;
		}
		if (_pd != null) {
			_pd.dismiss();
			_pd = null;
		}
	}	
	
	class StoppableThread extends Thread {
		boolean _bStop;
		String _strFind;
		
		public void setStop() {
			_bStop = true;
		}
		
		public StoppableThread(String strFind) {
			// Null becomes "", then the text is lowercased and every non-word character is
			// removed, so "Foo-200 X" becomes "foo200x"; a query made only of punctuation ends up
			// empty and matches every name.
			_strFind = StringUtils.toString(strFind, "").toLowerCase();
			_strFind = _strFind.replaceAll("[^\\w]", "");
		}

		@Override
		public void run() {
			Thread currentThread = Thread.currentThread();
			try {				
				// The list includes compatible types as well as the base make and model names.
				String[] cameraMakeModels = CameraFactory.getSingleton().getSortedMakeModelsWithCompatibles();
				Map<String, String> mapTypeToCompatibleType = CameraFactory.getSingleton().getMapTypeToCompatibleType();
				for (String strMakeModel : cameraMakeModels) {
					// The stop flag is checked once per name, so a stopped search ends at the next
					// name.
					if (_bStop) return;
					
					String strMakeModelLower = strMakeModel.toLowerCase();
					strMakeModelLower = strMakeModelLower.replaceAll("[^\\w]", "");
					if (strMakeModelLower.contains(_strFind)) {
						ResultInfo resultAdd = new ResultInfo();
						resultAdd._strCameraTypeName = strMakeModel;
						resultAdd._strCameraTypeSameAs = mapTypeToCompatibleType.get(strMakeModel);
						
						Message msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, resultAdd);
						m_handler.sendMessage(msg);			        			
					}
				}				
			} catch (Exception e) {
				Log.e(TAG, "find camera type exceptioned", e);
			} finally {
				// post thread done message
				if (!currentThread.isInterrupted() && currentThread == _threadBackground) {
					Message msg = m_handler.obtainMessage(HANDLER_FIND_DONE, null);
    				m_handler.sendMessage(msg);	
				}
				
			}
		}
	}
	
}
