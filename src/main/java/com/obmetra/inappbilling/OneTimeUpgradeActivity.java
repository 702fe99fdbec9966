/*
 * Presents a catalog of in-app upgrade entries in a spinner and lets the user buy the selected one
 * through the I9bH3lp3r billing helper. Static fields set by startActivity or createIntent carry
 * the catalog, layout, description resource and optional return intent into onCreate, which
 * finishes at once if no catalog was set. onCreate starts billing setup, and the
 * InAppUpgradeObserver then queries inventory, stores the upgrade state in OneTimeUpgradeTracker
 * and persists it. Owned items are worked out on a worker thread and posted back to the UI thread.
 * The outcome reaches the caller either as an extra on the return intent or through the activity
 * result.
 */
package com.obmetra.inappbilling;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obmetra.inappbilling.googleV3.I9bH3lp3r;
import com.obmetra.inappbilling.googleV3.I9bR35ult;
import com.obmetra.inappbilling.googleV3.Inv3nt0ry;
import com.obmetra.inappbilling.googleV3.Purch953;
import com.obmetra.inappbilling.googleV3.S3cur1ty;
import com.selberio.neteyeIntel.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The activity handles both the Buy button click and spinner selection itself; setupWidgets wires
 * onClick and onItemSelected by passing this.
 */
public class OneTimeUpgradeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener 
{
	private final static String TAG = OneTimeUpgradeActivity.class.getSimpleName(); 
	
	  // inventory of owned items in the application
    private Set<String> mOwnedItems = new HashSet<String>();
    /**
     * Backing list of the owned-items ListView adapter; the runnable posted by
     * doInitializeOwnedItems refills it in place so the adapter keeps the same list reference.
     */
    private ArrayList<String> mOwnedItemNames = new ArrayList<String>();
        
    /**
     * Created once in startupInAppBilling and disposed and nulled in onDestroy; every observer
     * callback checks it for null, so results that arrive after destroy are ignored.
     */
    private I9bH3lp3r mIabHelper;
    private InAppUpgradeObserver mInAppUpgradeObserver;
    
    /**
     * Created in onCreate on the main thread, so runnables posted from the owned-items worker
     * thread run on the UI thread.
     */
    private Handler mHandler;
    
    /**
     * SKU of the spinner's current selection, set in onItemSelected and handed to the purchase
     * flow when Buy is pressed.
     */
    private String mSku;
    private String mItemName;
    private String mPayloadContents = null;

   
    // UI
    private ListView mOwnedItemsTable;
    private ArrayAdapter mOwnedItemsAdapter;
    private CatalogAdapter mCatalogAdapter;
    private Spinner mSelectItemSpinner;    
    private Button mBuyButton;
    private TextView mLogTextView;
    Button _btnAlternate;
       
    
    
    /**
     * Key of the boolean extra that tells the caller whether an upgrade was found;
     * setResult(boolean) writes it either onto the return intent or onto the activity result.
     */
    public final static String RESULT_KEY_REG_CHANGED = "regChanged";
    
    /**
     * Static launch parameters that onCreate reads instead of intent extras, so they must be set
     * before the activity starts; doInitializeOwnedItems reports the sku at index 0 as owned when
     * the tracker says upgraded.
     */
    static InAppUpgradeEntry[] g_catalog;
    static int g_layoutResId;
    static int g_fullDescrResId;
    
    /**
     * When non-null, the screen opens this intent on back press, or at once if there is no
     * catalog, instead of returning a plain activity result; onDestroy clears it.
     */
    static Intent g_returnIntent;
    /**
     * Optional hook called by the alternate button and by the dialog's second button; billing
     * failures reveal the alternate button only when it is set.
     */
    static UpgradeAttemptCallback g_upgradeCallback;
    
    public interface UpgradeAttemptCallback {
    	public void notifyUpgradeNotAvailable(Activity activity);
    }
    
	
	// Will return true for "verified" for now...
	boolean verifyDeveloperPayload(Purch953 p) {
		p.g3tD3v3l0p3rP9yl09d();

		/*
		 * TODO: verify that the developer payload of the purchase is correct. 
		 * 
		 * WARNING: Locally generating a random string when starting a purchase and 
		 * verifying it here might seem like a good approach, but this will 
		 * fail in the case where the user purchases an item on one device and 
		 * then uses your app on a different device, because on the other device 
		 * you will not have access to the random string you originally 
		 * generated.
		 *
		 * So a good developer payload has these characteristics:
		 *
		 * 1. If two different users purchase an item, the payload is different
		 *    between them, so that one user's purchase can't be replayed to
		 *    another user.
		 *
		 * 2. The payload must be such that you can verify it even when the app
		 *    wasn't the one who initiated the purchase flow (so that items
		 *    purchased by the user on one device work on other devices owned by
		 *    the user).
		 */

		return true;
	}
	
	/**
	 * Launches for a result with requestCode and clears any return intent, so setResult(boolean)
	 * delivers the flag through the activity result.
	 */
	static public void startActivity(Activity context, InAppUpgradeEntry[] catalog, int layoutResId, int fullDescrResId, int requestCode) {
    	g_catalog = catalog;
    	g_layoutResId = layoutResId;
    	g_fullDescrResId = fullDescrResId;
    	g_returnIntent = null;
		Intent i = new Intent(context, OneTimeUpgradeActivity.class);
		context.startActivityForResult(i, requestCode);
	}
	
	/**
	 * Stores the launch parameters and return intent, but the caller must start the returned
	 * intent itself; the result flag is then written onto returnIntent, which this screen starts
	 * when the user presses back.
	 */
	static public Intent createIntent(Context context, InAppUpgradeEntry[] catalog, int layoutResId, int fullDescrResId, Intent returnIntent) {
    	g_catalog = catalog;
    	g_layoutResId = layoutResId;
    	g_fullDescrResId = fullDescrResId;
    	g_returnIntent = returnIntent;
		Intent i = new Intent(context, OneTimeUpgradeActivity.class);
		return i;
	}
	
	/**
	 * Overwrites any earlier callback; onDestroy and a back press without a return intent reset it
	 * to null.
	 */
	static public void setUpgradeCallback(UpgradeAttemptCallback upgradeCallback) {
		g_upgradeCallback = upgradeCallback;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
	    // Without a catalog there is nothing to show, so the screen forwards to the return intent
	    // if there is one and closes.
	    if (g_catalog == null) {
	    	if (g_returnIntent != null) {
				startActivity(g_returnIntent);
				g_returnIntent = null;
	    	}
	    	finish();
	    } else {
			setContentView(g_layoutResId);
			
			if (g_returnIntent != null) {
				// Writes false onto the return intent up front, so the caller sees a value even if
				// the user leaves before any inventory or purchase result arrives.
				setResult(false);
			}
			
			mHandler = new Handler();
			_btnAlternate = (Button)findViewById(R.id.alternate_button);
			_btnAlternate.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (g_upgradeCallback != null) {
						g_upgradeCallback.notifyUpgradeNotAvailable(OneTimeUpgradeActivity.this);
					}
				}
			});
			
			TextView tv = (TextView)findViewById(R.id.top_description);
			tv.setText(getString(g_fullDescrResId));
					
			mSelectItemSpinner = (Spinner) findViewById(R.id.item_choices);
			mBuyButton = (Button) findViewById(R.id.buy_button);
			// Buy stays disabled until onItemSelected or a billing callback runs
			// updateBuyNowButton.
			mBuyButton.setEnabled(false);
			
			mLogTextView = (TextView) findViewById(R.id.log);			
			
			// Billing setup starts only after mLogTextView has been found, because the observer
			// callbacks write the log into it.
			startupCheckForUpgrade();
			
			setupWidgets();
	    }
    }
    
    @Override
	protected void onStart() {
		super.onStart();
		
	    // Each time the screen becomes visible, the owned list is rebuilt from the tracker's
	    // stored upgrade flag and the button is refreshed, so state saved in earlier sessions
	    // shows before billing setup replies.
	    initializeOwnedItems(); 
	    updateBuyNowButton();    
	    mLogTextView.setText(OneTimeUpgradeTracker.getCurrentLog());
	}
	
	@Override
	protected void onStop() {
		super.onStop();
    }
	
	@Override
	protected void onDestroy() {
	   super.onDestroy();
	   
	   if (mIabHelper != null) {
		   mIabHelper.dispose();
		   mIabHelper = null;
	   }
	   // Static hooks are cleared so they do not outlive this instance.
	   g_returnIntent = null;
	   g_upgradeCallback = null;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	   super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Ids passed to showDialog and mapped to their dialogs in onCreateDialog.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			dialog = createDialog(R.string.cannot_connect_title,
					R.string.cannot_connect_message);
			break;
		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			dialog = createDialog(R.string.billing_not_supported_title,
					R.string.billing_not_supported_message);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds a warning that the user cannot dismiss by cancelling: OK only closes it, while the
	 * second button calls the upgrade callback if one is set and otherwise opens a help page
	 * through ACTION_VIEW.
	 */
	private Dialog createDialog(int titleId, int messageId) {
		String helpUrl = replaceLanguageAndRegion("https://support.google.com/googleplay/topic/3365284?hl=en&ref_topic=3364672");
		final Uri helpUri = Uri.parse(helpUrl);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning).setMessage(messageId).setCancelable(false).setPositiveButton(
					android.R.string.ok, null).setNegativeButton(R.string.inapp_learn_more, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (g_upgradeCallback != null) {
									g_upgradeCallback.notifyUpgradeNotAvailable(OneTimeUpgradeActivity.this);						
								} else {
									Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
									startActivity(intent);
								}
							}
						});
		return builder.create();
	}

	/**
	 * Fills the %lang% and %region% placeholders with the default locale's lowercased language and
	 * country; for a French-Canadian locale, %lang% becomes fr and %region% becomes ca. Strings
	 * without either placeholder are returned unchanged.
	 */
	private String replaceLanguageAndRegion(String str) {
		// Substitute language and or region if present in string
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale locale = Locale.getDefault();
			str = str.replace("%lang%", locale.getLanguage().toLowerCase());
			str = str.replace("%region%", locale.getCountry().toLowerCase());
		}
		return str;
	}
    
    /**
     * Binds the catalog names to the spinner and mOwnedItemNames to the ListView; the spinner
     * listener keeps mSku and the button in step with the selection.
     */
    private void setupWidgets() {
        // Setup click listeners
    	mBuyButton.setEnabled(false);
    	mBuyButton.setOnClickListener(this);
    	
    	// Populate items that can be bought
    	mCatalogAdapter = new CatalogAdapter(this, g_catalog);
        mSelectItemSpinner.setAdapter(mCatalogAdapter);
        mSelectItemSpinner.setOnItemSelectedListener(this);

        // Populate list of items owned
        mOwnedItemsTable = (ListView) findViewById(R.id.owned_items);
        mOwnedItemsAdapter = new ArrayAdapter(this, R.layout.onetimeupgrade_owned_item_row, R.id.item_name, mOwnedItemNames);
        mOwnedItemsTable.setAdapter(mOwnedItemsAdapter);

    }
    
    /**
     * Called by InAppUpgradeObserver after a successful setup response.
     * Restoring a transaction provides the state of a purchased item.
     */
    private void restoreDatabase() {
    	Log.d(TAG, "restoring transactions");
    	// The query answers asynchronously in onQu3ry1nv3nt0ryF1n15h3d, which sets and saves the
    	// tracker's upgrade flag.
    	mIabHelper.qu3ry1nv3nt0ry9sync(mInAppUpgradeObserver);
    	
    	OneTimeUpgradeTracker.logActivity("trying to restore past purchases...");
    	mLogTextView.setText(OneTimeUpgradeTracker.getCurrentLog());
    }
    
    /**
     * Each call starts a new thread for the tracker lookup; the results come back through
     * mHandler.
     */
    private void initializeOwnedItems() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        });
        thread.start();
    }
    
    /**
     * Searches the catalog linearly for a matching sku and returns its localized name; an unknown
     * sku falls back to the sku string itself.
     */
    public String getProductNameFromSku(String strSku) {
    	String strProductName = strSku;
    	
    	for (int i=0;i<g_catalog.length;++i) {
    		if (g_catalog[i].sku.equals(strSku)) {
    			int iResId = g_catalog[i].nameId;
    			strProductName = getString(iResId);
    			break;
    		}
    	}
    	
    	return strProductName;
    }
    
    /**
     * Builds the owned sets locally on the worker thread and copies them into the adapter's list
     * only inside the posted runnable, so the list the ListView reads changes only on the UI
     * thread. At most one entry, catalog index 0, is reported owned. An exception leaves the
     * previous list in place.
     */
    private void doInitializeOwnedItems() {
        final Set<String> ownedItems = new HashSet<String>();
        final Set<String> ownedItemNames = new HashSet<String>();
        
        
        try {
        	// for now we can only check for upgrade.  that is all we have
    		if (OneTimeUpgradeTracker.getSingleton(this).isUpgraded()) {
    			String productId = g_catalog[0].sku;
    			ownedItems.add(productId);
    			String strProductName = getProductNameFromSku(productId);
    			ownedItemNames.add(strProductName);
    		}

            mHandler.post(new Runnable() {
                public void run() {
                    mOwnedItems.clear();
                    mOwnedItems.addAll(ownedItems);
                    mOwnedItemNames.clear();
                    mOwnedItemNames.addAll(ownedItemNames);    
                    mOwnedItemsAdapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
        }
    }
    
    /**
     * This is the main tracker of the InApp billing states.
     */
    private class InAppUpgradeObserver
            implements I9bH3lp3r.On19b53tupF1n15h3dL15t3n3r,
            		   I9bH3lp3r.Qu3ry1nv3nt0ryF1n15h3dL15t3n3r,
                       I9bH3lp3r.On19bPurch953F1n15h3dL15t3n3r, 
                       I9bH3lp3r.OnC0n5um3F1n15h3dL15t3n3r {

    	/**
    	 * On success, clears the failure flag, persists it and starts the inventory query. On
    	 * failure, sets the in-memory failure flag, shows the not-supported dialog and reveals the
    	 * alternate button when a callback exists.
    	 */
    	@Override
        public void on19bS3tupF1n1sh3d(I9bR35ult result) {
    		boolean supported = result.isSuccess();
            if (mIabHelper != null) {
                if (supported) {
                	OneTimeUpgradeTracker.logActivity("started system");
                	restoreDatabase();
            		OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).setInappFailed(false);
            		OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).saveToPreferences(OneTimeUpgradeActivity.this);
                	
                } else {
                	OneTimeUpgradeTracker.logActivity("failed to start system");
                	if (g_upgradeCallback != null) {
                		_btnAlternate.setVisibility(View.VISIBLE);
                	}
            		OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).setInappFailed(true);
                	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            	mLogTextView.setText(OneTimeUpgradeTracker.getCurrentLog());
            }
        }
    	
    	/**
         * The callback that occurs when an inventory query has finished.
         */
        public void onQu3ry1nv3nt0ryF1n15h3d(I9bR35ult result, Inv3nt0ry inventory) {
            if (mIabHelper != null)
            {
            	// Verify that the developer payload of the last purchase or renewal of the given product is correct.
                if (result.isSuccess()) 
                {
                	// Scans in catalog order and stops at the first SKU that has a purchase in
                	// inventory and passes the payload check; with catalog [a, b] and only b
                	// owned, skuUpgrade becomes b.
                	boolean bUpgraded = false;
                	String skuUpgrade = null;
                	
                	for (int i=0;i<g_catalog.length;++i) {
                		String strSku = g_catalog[i].sku;
                		Purch953 purchase = inventory.g3tPurch953(strSku);
                		if (purchase != null && verifyDeveloperPayload(purchase)) {
                			bUpgraded = true;
                			skuUpgrade = strSku;
                			break;
                		}
                	}
                    // Overwrites the stored flag either way, so an inventory without any matching
                    // purchase turns a stored true back to false and reports false to the caller.
                    OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).setUpgraded(bUpgraded);
        			OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).saveToPreferences(OneTimeUpgradeActivity.this);
        			setResult(bUpgraded);
					if (bUpgraded) {
						OneTimeUpgradeTracker.logProductActivity(skuUpgrade, "purchase found");
						OneTimeUpgradeTracker.logActivity("restored past purchases");
						initializeOwnedItems();
						alertUserAfterUpgrade();
					} else {
						OneTimeUpgradeTracker.logActivity("no past purchases found");
					}
        			updateBuyNowButton();
                } else {                	
    				// A failed inventory query leaves the tracker's flags unchanged; it only logs
    				// the failure, shows the dialog and may reveal the alternate button.
    				if (g_upgradeCallback != null) {
                		_btnAlternate.setVisibility(View.VISIBLE);
                	}
                    OneTimeUpgradeTracker.logActivity("failed to restore past purchases");
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                }
            	mLogTextView.setText(OneTimeUpgradeTracker.getCurrentLog());
            }
        }
    	
    
        /**
         * The callback that occurs after a purchase has finished.
         */
		public void on19bPurch953F1n15h3d(I9bR35ult result, Purch953 purchase) {
            if (mIabHelper != null) 
            {
                if (result.isFailure())
                {
                	// Response code 1 is only logged. Codes 3 and 5 set the failure flag, which
                	// keeps Buy disabled, and show the not-supported dialog. Any other code is
                	// logged with the helper's description.
                	int responseCode = result.getResponse();
                    switch (responseCode) {
                        case 1: // user canceled
                        	OneTimeUpgradeTracker.logActivity("user cancelled");
                        	break;
                        case 3:
                        case 5:
    	                	OneTimeUpgradeTracker.logActivity("in-app purchase unavailable");
    	    				if (g_upgradeCallback != null) {
    	                		_btnAlternate.setVisibility(View.VISIBLE);
    	                	}
                    		OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).setInappFailed(true);
                        	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                        	break;
                        default:
	                    	OneTimeUpgradeTracker.logActivity("error purchasing: " + I9bH3lp3r.getResponseDesc(responseCode));
                        	break;
                    }
                    
                } else if (verifyDeveloperPayload(purchase)) {
                	boolean bUpgraded = false;
                	String skuUpgrade = null;
                	
                	for (int i=0;i<g_catalog.length;++i) {
                		String strSku = g_catalog[i].sku;
                		
                		if (purchase != null && verifyDeveloperPayload(purchase)) {
                			bUpgraded = true;
                			skuUpgrade = strSku;
                			break;
                		}
                	}
                    // Stored and persisted the same way as the inventory result, then reported
                    // through setResult.
                    OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).setUpgraded(bUpgraded);
        			OneTimeUpgradeTracker.getSingleton(OneTimeUpgradeActivity.this).saveToPreferences(OneTimeUpgradeActivity.this);
					setResult(bUpgraded);
        			if (bUpgraded) {
						OneTimeUpgradeTracker.logProductActivity(skuUpgrade, "purchase successful");
						initializeOwnedItems();
						alertUserAfterUpgrade();
        			}
                } else {
                	// When the payload check fails, the purchase's sku is logged and the tracker
                	// is left unchanged.
                	OneTimeUpgradeTracker.logProductActivity(purchase.g3t5ku(), "error purchasing, auth failed.");
                }
                // Runs for every outcome, including failures, and re-enables Buy (disabled in
                // onClick) unless billing failed or an upgrade is recorded.
                updateBuyNowButton();
            	mLogTextView.setText(OneTimeUpgradeTracker.getCurrentLog());
            }
        }

 		public void onC0n5um3F1n15h3d(Purch953 purchase, I9bR35ult result) {
			if (mIabHelper == null) return;

			if (result.isSuccess()) 
			{
			} 
		}
    }
    

    /**
     * Disables Buy right after launching the flow so it cannot be pressed twice; the flow's result
     * returns through onActivityResult, and on19bPurch953F1n15h3d later refreshes the button.
     */
    public void onClick(View v) {
        if (v == mBuyButton) {
            mIabHelper.l9unchPurch95eFl0w(this, mSku, 0, mInAppUpgradeObserver);
            mBuyButton.setEnabled(false);
        }
    
	}
    
    /**
     * Shared by the inventory and purchase paths, so the upgraded alert appears at most once per
     * activity instance.
     */
    boolean _bAlreadyAlertedUserOfAppUpgraded;
    
    /**
     * Alerts the user once that the app has been upgraded.
     */
    void alertUserAfterUpgrade() {
    	if (!_bAlreadyAlertedUserOfAppUpgraded && OneTimeUpgradeTracker.getSingleton(this).isUpgraded()) {
	    	_bAlreadyAlertedUserOfAppUpgraded = true;
	    	
	    	new AlertDialog.Builder(this)
	        .setMessage(R.string.inapp_already_upgraded)
	        .setPositiveButton(android.R.string.ok, null)
	        .create().show();
    	}
    }
    
    /**
     * Enables the "Buy Now" button unless in-app billing failed or the app is already upgraded.
     */
    void updateBuyNowButton(final int position) {
    	// Off the main thread, this method also schedules itself on the UI thread.
    	if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                	updateBuyNowButton(position);
                }
            });
        }
    	// The decision ignores position: Buy is enabled only when the tracker reports no billing
    	// failure and no upgrade, so failed=false with upgraded=true gives disabled.
    	boolean enable = 
            	OneTimeUpgradeTracker.getSingleton(this).isInappFailed() ? false : true;
        // Disallow buying upgrade if already upgraded or IAP failed
    	if (enable && OneTimeUpgradeTracker.getSingleton(this).isUpgraded()) {
    		enable = false;
    	}
    	mBuyButton.setEnabled(enable);
    }
    
    /**
     * Updates the "Buy Now" button for the currently selected item.
     */
    void updateBuyNowButton() {
    	if (Looper.getMainLooper() != Looper.myLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                	updateBuyNowButton();
                }
            });
        }
        
    	// The selected position is read only to be passed on.
    	int position = mSelectItemSpinner.getSelectedItemPosition();
        
        updateBuyNowButton(position); 
    }
    
    public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
        // The position indexes g_catalog directly because CatalogAdapter adds names in catalog
        // order.
        mItemName = getString(g_catalog[position].nameId);
        mSku = g_catalog[position].sku;
        
        
       updateBuyNowButton(position);
    }

    public void onNothingSelected(AdapterView<?> arg0) {
        // Do nothing
    }
    
    /**
     * Spinner adapter with one localized name per catalog entry, in catalog order, that greys out
     * entries that cannot be bought.
     */
    private static class CatalogAdapter extends ArrayAdapter<String> {
        private Set<String> mOwnedItems = new HashSet<String>();

        private InAppUpgradeEntry[] mCatalog;
        public CatalogAdapter(Context context, InAppUpgradeEntry[] catalog) {
            super(context, android.R.layout.simple_spinner_item);
            
            mCatalog = catalog;

            for (InAppUpgradeEntry upgradeEntry : catalog)
                add(context.getString(upgradeEntry.nameId));
                       
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
         
        @Override
        public boolean areAllItemsEnabled() {
            // Return false to have the adapter call isEnabled()
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            
        	// Relies on the tracker already existing, which startupCheckForUpgrade in onCreate
        	// ensures before setupWidgets builds this adapter. Once upgraded, every entry is
        	// disabled.
        	if (OneTimeUpgradeTracker.getSingleton(null).isUpgraded()) {
        		return false;
        	}
        	
        	InAppUpgradeEntry entry = mCatalog[position];
            if (entry.managed == InAppUpgradeEntry.Managed.MANAGED && mOwnedItems.contains(entry.sku)) {
                // Managed items that are already owned can't be bought again.
                return false;
            }
            else {
                return true;
            }
        }
        
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Copies isEnabled onto each drop-down row so disabled entries also look disabled.
            View view = super.getDropDownView(position, convertView, parent);
            view.setEnabled(isEnabled(position));
            return view;

        }

    }
    
    public void startupInAppBilling() {
    	// The helper and observer are created only once; st9rt53tup reports through
    	// on19bS3tupF1n1sh3d, which goes on to the inventory query.
    	if (mIabHelper==null) {
	        String base64EncodedPublicKey = S3cur1ty.g3tB95364Publ1cK3y();
	
	        mIabHelper = new I9bH3lp3r(OneTimeUpgradeActivity.this, base64EncodedPublicKey);
	        mInAppUpgradeObserver = new InAppUpgradeObserver();
	        mIabHelper.st9rt53tup(mInAppUpgradeObserver);
    	}
    }
    
    public void startupCheckForUpgrade() {
    	// Creating the tracker here with a real context loads the stored flags from preferences
    	// before CatalogAdapter calls getSingleton(null).
    	OneTimeUpgradeTracker.getSingleton(this); // must call this first
    	
    	startupInAppBilling();
    }

    /**
    * This method is called when a key is pressed; handles the back button.
    */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With a return intent, back opens it, finishes the screen and consumes the key. Otherwise
		// the callback is dropped and default back handling closes the screen with whatever result
		// was set.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (g_returnIntent != null) {
				startActivity(g_returnIntent);
				g_returnIntent = null;
				finish();
				return true;
			} else {
				g_upgradeCallback = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Overloads Activity.setResult. With a return intent, the flag goes onto that intent, which is
	 * started on back. Otherwise an OK result carrying the flag is set. Repeated calls leave the
	 * latest value.
	 */
	void setResult(boolean bRegChanged) {
		if (g_returnIntent != null) {
			g_returnIntent.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
		} else {
			Intent i = new Intent();
			i.putExtra(RESULT_KEY_REG_CHANGED, bRegChanged);
			setResult(Activity.RESULT_OK, i);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Pass on the activity result to the helper for handling
		if (mIabHelper != null) {
		   // The purchase flow started in onClick returns here, and the helper must see it to fire
		   // on19bPurch953F1n15h3d; when mIabHelper is null the result is neither handled nor
		   // passed to super.
		   if (!mIabHelper.h9ndl39ct1v1tyR35ult(requestCode, resultCode, data)) 
		   {
		      // not handled, so handle it ourselves
		      super.onActivityResult(requestCode, resultCode, data);
		   }
		   else 
		   {
		      Log.d(TAG, "onActivityResult handled by IABUtil.");
		   }
		}    
	}
}
