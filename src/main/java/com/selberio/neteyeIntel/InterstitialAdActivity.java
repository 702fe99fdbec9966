/*
 * Shows a full-screen interstitial ad by trying the Amazon, Facebook, AdMob and Flurry SDKs one at
 * a time, in the order held in the static g_arrNetworkOrder, then returns to an intent the caller
 * supplied. showInterstitialAd stores the return intent and starts the activity. onCreate reads it
 * back and shows a dialog, while onStart builds the order from the MoPub string on a background
 * thread and then calls tryNetwork on the UI thread. tryNetwork starts a load for the slot at
 * _iCurrNetworkIndex: a failed load moves on to the next slot, a successful one shows the ad, and
 * dismissing the ad calls goBack. The _bTryingNetworks and _bShowingAd flags stop a second search
 * from starting while a load is pending or an ad is up.
 */
package com.selberio.neteyeIntel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DefaultAdListener;
import com.facebook.ads.AdSettings;
import com.facebook.ads.InterstitialAdListener;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.AmazonBannerCustomEvent;
import com.mopub.mobileads.CustomEventBannerAdapter;
import com.obmetra.WebCamViewerCommon.BaseActivity;
import com.obmetra.androidutils.ApplicationUtils;
import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.util.ArrayList;

public class InterstitialAdActivity extends BaseActivity {

	/**
	 * Key under which the return intent is stored in the IntentExtraUtils singleton, not in the
	 * launch intent's extras.
	 */
	public static final String EXTRA_KEY_RETURN_INTENT="returnIntent";

	static final boolean G_DEBUG=false;
	final static boolean G_FAIL_ALL=false;

    /**
     * RETRY_NETWORKS is not an SDK; it marks the end of one pass through the order and makes
     * tryNetwork start over after a delay.
     */
    enum AD_NETWORK {
        ADMOB,
        FACEBOOK,
        AMAZON,
        FLURRY,
        RETRY_NETWORKS,
    };

	public static int INTERSTITIAL_AT_MILLIS = 5*60*1000;
	
	static final String FLURRY_AD_SPACE_NAME="ip cam viewer lite interstitial";

	// If you change any of these, make sure you update tryNetwork to handle
	// the new network.
    static AD_NETWORK[] g_arrNetworkOrder={ AD_NETWORK.AMAZON, AD_NETWORK.FACEBOOK, AD_NETWORK.ADMOB, AD_NETWORK.FLURRY, AD_NETWORK.RETRY_NETWORKS };
    
    /**
     * Static, so the MoPub order is parsed once and shared by every instance; onDestroy clears it
     * so the next instance parses and shuffles again.
     */
    static boolean _setNetworkOrderFromMopub=false;

    /**
     * Message code for the delayed retry; retryNetworks and onStop remove messages by this code so
     * at most one retry is pending.
     */
    private static final int HANDLER_INTERSTITIAL=-1095909664;

    /**
     * Per-instance position of the next slot in g_arrNetworkOrder to try.
     */
    int _iCurrNetworkIndex=0;
	
	// Builds the network order from the comma separated list supplied by MoPub,
	// followed by a final RETRY_NETWORKS entry.
	void setNetworkOrderFromMopubIfNeeded()
	{
		String strAdOrder = CustomEventBannerAdapter.INTERSTITIAL_AD_ORDER;
		// Set before parsing, so a string that throws part way through is not parsed again until
		// onDestroy resets the flag; the previous order stays in use.
		if(_setNetworkOrderFromMopub==false && strAdOrder != null)
		{
			_setNetworkOrderFromMopub=true;
			try
			{
				ArrayList<AD_NETWORK> listNetworks=new ArrayList<AD_NETWORK>();
				String[] arrEnums=strAdOrder.split(",");
				if(arrEnums != null)
				{
					for(String strEnum : arrEnums)
					{
						if(!StringUtils.isEmpty(strEnum))
						{
							// valueOf throws IllegalArgumentException on a name that is not an
							// enum constant, which the empty catch below swallows.
							AD_NETWORK eNetwork = AD_NETWORK.valueOf(strEnum);
							if(eNetwork != null && eNetwork != AD_NETWORK.RETRY_NETWORKS)
								listNetworks.add(eNetwork);
						}
					}
				}
				int iNetworks=listNetworks.size();
                if(iNetworks > 0)
                {
                    // One slot per parsed network plus a trailing RETRY_NETWORKS entry.
                    AD_NETWORK[] arrNetworkOrder=new AD_NETWORK[iNetworks+1];
                	int iCurrAdd=0;
               		
                    // Example: list [AMAZON, ADMOB]. Pass one skips AMAZON (0.9), takes ADMOB
                    // (0.3) into slot 0. Pass two takes AMAZON (0.5) into slot 1, skips the marked
                    // ADMOB, sees iCurrAdd 2, writes RETRY_NETWORKS into slot 2 and publishes
                    // [ADMOB, AMAZON, RETRY_NETWORKS].
                    for(int i=0;;)
                    {
                    	AD_NETWORK networkCurr=listNetworks.get(i);
                    	// Each pass takes every network not yet taken with a 75% chance,
                    	// marking taken ones as RETRY_NETWORKS, so the order gets shuffled.
                    	if(networkCurr != AD_NETWORK.RETRY_NETWORKS && Math.random() < .75)
                    	{
                    		arrNetworkOrder[iCurrAdd++]=networkCurr;
                    		listNetworks.set(i, AD_NETWORK.RETRY_NETWORKS);
                    	}
                    	
                        if(++i >= iNetworks)
                        {
                        	// The loop exits only once every network has been placed, so the new
                        	// order replaces the old one only when it is complete.
                        	if(iCurrAdd >= iNetworks)
                        	{
                        		arrNetworkOrder[iCurrAdd]=AD_NETWORK.RETRY_NETWORKS;
                				g_arrNetworkOrder=arrNetworkOrder;
                                return;
                        	}
                        	i=0;
                        }
                    }
                }
			}
			catch(Exception exc)
			{
			}
		}
	}
	
	/**
	 * Volatile because onStart's setup thread and the SDK callbacks read them. _bTryingNetworks
	 * stays true while a load is pending, and _bShowingAd once an ad has been shown.
	 */
	volatile boolean _bTryingNetworks;
	volatile boolean _bShowingAd;

    // Amazon
    final static String AMAZON_APP_KEY=EncodingUtils.decodeVar("_.-*6JWFcdA3pjc1dRBXNicVZWBXljIFcHBXNkdVBWBXljIFdWA34=");
    /**
     * Process-wide, so the Amazon app key is set at most once unless AmazonBannerCustomEvent has
     * already initialized the SDK.
     */
    static boolean _bAmazonSdkInitialized;
    private com.amazon.device.ads.InterstitialAd _amazonInterstitialAd;

    // Admob
    final static String ADMOB_AD_UNIT_ID=
		EncodingUtils.decodeVar("_.-*yWdet9GjZJBARJVCcRB1kMQGZSVEULTmBUXUAJSWBTSkEIT2RSUEULTGc=");
    private InterstitialAd _admobInterstitialAd;
	
   // Facebook
	final static String FACEBOOK_PLACEMENT_ID=null;
    private com.facebook.ads.InterstitialAd _facebookInterstitialAd;

	// Flurry
    private FlurryAdInterstitial _flurryInterstitialAd;

    Intent _returnIntent;

	void tryAmazon()
	{
		// The ad object and its listener are built only on first use; later calls in the same
		// activity reuse them and only reload.
		if(_amazonInterstitialAd == null)
		{
            if(ApplicationUtils.isD(getApplicationContext()))
            {
                AdRegistration.enableTesting(true);
                AdRegistration.enableLogging(true);
            }

            if(!AmazonBannerCustomEvent.isSdkInitialized())
            {
                if(!_bAmazonSdkInitialized)
                {
                    _bAmazonSdkInitialized=true;
                    AdRegistration.setAppKey(AMAZON_APP_KEY);
                }
            }

			_amazonInterstitialAd=new com.amazon.device.ads.InterstitialAd(this);
			_amazonInterstitialAd.setListener(new DefaultAdListener() 
			{
				@Override
				public void onAdLoaded(Ad ad, AdProperties adProperties) 
				{
					// While paused the loaded ad is not shown; clearing the flag lets a later
					// onStart pick up the search from the next slot.
					if(_bIsPaused)
						_bTryingNetworks=false;
					else if(ad == _amazonInterstitialAd)
					{
						_bShowingAd=true;
						_amazonInterstitialAd.showAd();
					}
				}
				
				@Override
				public void onAdFailedToLoad(Ad ad, AdError error) 
				{
					if(_bIsPaused)
						_bTryingNetworks=false;
					else if(ad == _amazonInterstitialAd)
					{
						// The flag must be cleared first, or tryNetwork would return at once
						// without moving on.
						_bTryingNetworks=false;
						tryNetwork();
					}
				}
				
				@Override
				public void onAdDismissed(Ad ad) 
				{
					goBack();
				}
			});
		}

		_amazonInterstitialAd.loadAd();
	}

	void tryAdmob()
	{
		if(_admobInterstitialAd == null)
		{
			_admobInterstitialAd = new InterstitialAd(this);
	        String strAdUnitId = ADMOB_AD_UNIT_ID;
	        _admobInterstitialAd.setAdUnitId(strAdUnitId);
	        
	        _admobInterstitialAd.setAdListener(new AdListener() 
			{
				@Override
			    public void onAdLoaded()
				{
					if(_bIsPaused)
						_bTryingNetworks=false;
					else
					{
						_bShowingAd=true;
						_admobInterstitialAd.show();
					}
				}

			  @Override
			    public void onAdFailedToLoad(int errorCode)
			  	{
				  if(_bIsPaused)
					  _bTryingNetworks=false;
				  else
				  {
					  _bTryingNetworks=false;
					  tryNetwork();
				  }
			  }

	    		@Override
    			public void onAdClosed()
	    		{
	    			goBack();
	    		}		  		
			});
		}
        AdRequest.Builder builder = new AdRequest.Builder();
	    // Test devices are registered only when ApplicationUtils.isD is true for the application
	    // context.
	    if (ApplicationUtils.isD(getApplicationContext()))
	    {
	      builder.addTestDevice("D247D44F7059BF1818D6CE4B576514CE");
	      builder.addTestDevice("57749582B995FFB921AF41956C97A255");
	    }
        AdRequest adRequest = builder.build();
        _admobInterstitialAd.loadAd(adRequest);
	}

	void tryFacebook()
	{
		if(_facebookInterstitialAd == null)
		{
            if(ApplicationUtils.isD(getApplicationContext()))
            {
                AdSettings.addTestDevice("a1c1ebc8a08592d6bf6816d113c2c6f0");
                AdSettings.addTestDevice("d3900db11a238c35c6f4049d8c732da9");
            }

            String strPlacementId=FACEBOOK_PLACEMENT_ID;
            // With no placement ID the Facebook slot is skipped at once and no ad object is
            // created, so the same skip happens on every pass.
            if(strPlacementId == null)
            {
				_bTryingNetworks=false;
				tryNetwork();
                return;
            }
            
            _facebookInterstitialAd=new com.facebook.ads.InterstitialAd(this, strPlacementId);
            _facebookInterstitialAd.setAdListener(new InterstitialAdListener() {

				@Override
				public void onAdClicked(com.facebook.ads.Ad arg0) 
				{
				}

				@Override
				public void onAdLoaded(com.facebook.ads.Ad ad) 
				{
					if(_bIsPaused)
						_bTryingNetworks=false;
					else
					{
						_bShowingAd=true;
						_facebookInterstitialAd.show();
					}
				}

				@Override
				public void onError(com.facebook.ads.Ad arg0, com.facebook.ads.AdError arg1) {
                	if(_bIsPaused)
                		_bTryingNetworks=false;
                	else
                	{
                		_bTryingNetworks=false;
                		tryNetwork();
                	}
				}

				@Override
				public void onInterstitialDismissed(com.facebook.ads.Ad arg0) 
				{
					goBack();
				}

				@Override
				public void onInterstitialDisplayed(com.facebook.ads.Ad arg0) 
				{
				}

				@Override
				public void onLoggingImpression(com.facebook.ads.Ad arg0) 
				{
				}
            });
		}
		_facebookInterstitialAd.loadAd();
	}

	void tryFlurry()
	{
		if(_flurryInterstitialAd == null)
		{
            if(ApplicationUtils.isD(getApplicationContext()))
            {
			    FlurryAds.enableTestAds(true);
            }
			
			_flurryInterstitialAd=new FlurryAdInterstitial(this, FLURRY_AD_SPACE_NAME);
			_flurryInterstitialAd.setListener(new FlurryAdInterstitialListener()
			{
				@Override
				public void onAppExit(FlurryAdInterstitial arg0) 
				{
				}

				@Override
				public void onClicked(FlurryAdInterstitial arg0) 
				{
				}

				@Override
				public void onClose(FlurryAdInterstitial arg0) 
				{
					goBack();
				}

				@Override
				public void onDisplay(FlurryAdInterstitial arg0) 
				{
				}

				@Override
				public void onError(FlurryAdInterstitial arg0,
						FlurryAdErrorType arg1, int arg2) 
				{
					if(_bIsPaused)
						_bTryingNetworks=false;
					else
					{
						_bTryingNetworks=false;
						tryNetwork();
					}
				}

				@Override
				public void onFetched(FlurryAdInterstitial arg0) 
				{
					if(_bIsPaused)
						_bTryingNetworks=false;
					else
					{
						_bShowingAd=true;
						_flurryInterstitialAd.displayAd();
					}
				}

				@Override
				public void onRendered(FlurryAdInterstitial arg0) 
				{
				}

				@Override
				public void onVideoCompleted(FlurryAdInterstitial arg0) 
				{
				}
			});

            // Analytics setup and the Flurry session start run only when the Flurry ad object is
            // first created.
            AdUtils.setupAnalyticsIfNeeded(this);
			FlurryAgent.onStartSession(this, AdUtils.FLURRY_API_KEY);
		}
		_flurryInterstitialAd.fetchAd();
	}

	Handler m_handler;
	/**
	 * Schedules a fresh pass 30 seconds (30*1000 ms) later. The Handler is created lazily on the
	 * thread of the first call, and removeMessages drops any earlier pending retry before the new
	 * one is queued.
	 */
	synchronized void retryNetworks()
	{
		if(m_handler == null)
		{
			m_handler=new Handler()
			{
				public void handleMessage(Message msg)
		        {
					if(msg.what==HANDLER_INTERSTITIAL)
					{
						// By the time the delay ends, the activity may be paused, another load may
						// be running, or an ad may be showing; in each of these cases the retry
						// does nothing.
						if(!_bIsPaused && !_bTryingNetworks && !_bShowingAd)
							tryNetwork();
					}
		        }
		            	
			};
		}
		m_handler.removeMessages(HANDLER_INTERSTITIAL);
		Message msg=m_handler.obtainMessage(HANDLER_INTERSTITIAL, this);
		m_handler.sendMessageDelayed(msg, 30*1000);
	}

	synchronized void tryNetwork()
	{
		// Re-entrant calls while a load is pending are ignored; every path that ends a load clears
		// the flag before calling back in.
		if(_bTryingNetworks)
			return;
		_bTryingNetworks=true;
		
		// With no order there is nothing to try, so the flag is cleared to keep later calls
		// possible.
		if(g_arrNetworkOrder == null || g_arrNetworkOrder.length == 0)
		{
			_bTryingNetworks=false;
			return;
		}

		if(_iCurrNetworkIndex >= g_arrNetworkOrder.length)
		{
			// All networks tried; clear the flag so a later call can start again.
			_bTryingNetworks=false;
			return;
		}

		AD_NETWORK curr=g_arrNetworkOrder[_iCurrNetworkIndex];
		// Advanced before the switch, so a failing network is not retried in this pass and the
		// catch below moves forward. The recursion stops at the RETRY_NETWORKS slot, which
		// schedules a delayed pass instead of recursing.
		_iCurrNetworkIndex++;
		try
		{
			switch(curr)
			{
				case ADMOB:
					tryAdmob();
					break;
					
				case FACEBOOK:
					tryFacebook();
					break;
					
				case AMAZON:
					tryAmazon();
					break;					
	
				case FLURRY:
					tryFlurry();
					break;
					
				case RETRY_NETWORKS:
					// Start over from the first network after a delay.
					_iCurrNetworkIndex=0;
					_bTryingNetworks=false;
					retryNetworks();
					break;
					
				default:
					_bTryingNetworks=false;
					break;
			};
		}
		catch(Exception exc)
		{
			// If we had an exception, move on.
			_bTryingNetworks=false;
			// Tries the next slot right away; if this was the last slot, the length check above
			// ends the recursion.
			tryNetwork();
		}
	}

    public static void showInterstitialAd(Context ctx, Intent returnIntent)
    {
    	Intent i=new Intent(ctx, InterstitialAdActivity.class);
    	IntentExtraUtils.getSingleton().putExtra(EXTRA_KEY_RETURN_INTENT, returnIntent);

    	ctx.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.interstitial_ad_activity);

		// Reads the return intent stored by showInterstitialAd; it stays null if none was stored,
		// and goBack then only finishes.
		_returnIntent=(Intent)IntentExtraUtils.getSingleton().getExtra(EXTRA_KEY_RETURN_INTENT);

		// The dialog opens while onStart's ad search runs; answering or cancelling it leaves
		// through goBack.
		promptToUpgrade();
    }
    
    void promptToUpgrade()
    {
    	AlertDialog dlg=new AlertDialog.Builder(this)
    		.setTitle(R.string.menu_upgrade)
    		.setMessage(R.string.paid_toast)
    		.setPositiveButton(android.R.string.yes,  
    			new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						goBack();
					}
				})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface arg0) {
					goBack();
				}
			})
		.create();
    	dlg.show();
    }

    Thread _threadSetup;

    @Override
    protected void onStart() 
    {
        super.onStart();

        // Parsing runs off the UI thread, while tryNetwork and the SDK calls it starts are posted
        // back to the UI thread.
        _threadSetup= new Thread() {
            @Override
            public void run() {
                setNetworkOrderFromMopubIfNeeded();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!_bTryingNetworks && !_bShowingAd) {
                            // If an earlier visit ran past the end of the order, the position is
                            // reset so this start begins a new pass from the first slot.
                            if(g_arrNetworkOrder != null && _iCurrNetworkIndex >= g_arrNetworkOrder.length)
                                _iCurrNetworkIndex = 0;

                            tryNetwork();
                        }
                    }
                });
            }
        };
        _threadSetup.start();
    }

    @Override
    protected void onStop() 
    {
        super.onStop();

		// Stops any pending delayed retry so no pass starts while the activity is stopped.
		if(m_handler != null)
			m_handler.removeMessages(HANDLER_INTERSTITIAL);

        // Dropping the reference means each onStart creates and starts a fresh setup thread.
        if(_threadSetup != null) {
            _threadSetup.interrupt();
            _threadSetup = null;
        }
    }

    @Override
    protected void onDestroy() 
    {
    	super.onDestroy();
    	
    	// destroy is wrapped because its exceptions must not stop the rest of onDestroy; the field
    	// is cleared whether or not it threw.
    	if(_facebookInterstitialAd != null)
    	{
    		try
    		{
    			_facebookInterstitialAd.destroy();
    		}
    		catch(Exception exc)
    		{
    		}
    		_facebookInterstitialAd=null;
    	}
    	
    	if(_flurryInterstitialAd != null)
    	{
    		try
    		{
    			_flurryInterstitialAd.destroy();
    		}
    		catch(Exception exc)
    		{
    		}
    		_flurryInterstitialAd=null;
    	}
    	
    	// Lets the next instance rebuild and reshuffle the order from the MoPub string.
    	_setNetworkOrderFromMopub=false;
	}

    /**
     * Reached from the dialog buttons and from each SDK's dismiss callback. It starts the return
     * intent, if any, then closes this activity.
     */
    void goBack()
    {
    	if(_returnIntent != null)
    		startActivity(_returnIntent);

    	finish();
    }
}
