/*
 * Wraps a single AdMob interstitial behind the InterfaceAds plugin interface. configDeveloperInfo
 * must run first: it registers the plugin listener and, on the main thread, initializes MobileAds
 * and creates the interstitial; until then loadAds does nothing. The listener updates mAdIsLoading
 * and adReady from SDK callbacks and reports each event to AdsWrapper.onAdsResult with a negative
 * code. Closing an ad clears readiness and requests the next one at once.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.Hashtable;

public class PluginAdmob implements InterfaceAds, PluginListener{
	/**
	 * Static, so the context of the most recently constructed instance is shared by all instances.
	 */
	private static Context mContext = null;
	
	protected static String TAG = "Admob";
	
	private InterstitialAd mInterstitialAd;
	private String AD_UNIT_ID;
	private boolean isReady = false;
	private boolean isVideoLoading = false;
	
	private boolean adReady = false;
	
    private boolean mAdIsLoading = false;
	
	
	public PluginAdmob(Context context) {
		Log.i(TAG,"creator");
		mContext = context;
	}	
	
	/**
	 * When no ad is ready this starts a load and returns false at once; it returns true only after
	 * onAdLoaded has run.
	 */
	public boolean isAdsReady() {
		if(!adReady)
			loadAds();
		return adReady;
	}

	public void showAds() {	
		if(this.isAdsReady())
			PluginWrapper.runOnMainThread(new Runnable(){
				@Override
				public void run() {
					mInterstitialAd.show();
				}
			});	
		else
			loadAds();
	}

	public void loadAds() {
		PluginWrapper.runOnMainThread(new Runnable(){
			public void run() {
				// The flag stops overlapping loadAd calls; onAdLoaded and onAdFailedToLoad both
				// clear it.
				if(mInterstitialAd != null && !mAdIsLoading){
					// If we didn't have an Ad ready, we can get one
					// ready for next time with this call.
					mAdIsLoading = true;
					AdRequest adRequest = new AdRequest.Builder().build();
					mInterstitialAd.loadAd(adRequest);
				}
			}
		});
	}			
	

    @Override
    public void setDebugMode(boolean debug) {

    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public String getPluginVersion() {
        return null;
    }

    @Override
	public void configDeveloperInfo(final Hashtable<String, String> devInfo) {
		Log.v(TAG, "configDeveloperInfo");

        PluginWrapper.addListener(this);
		PluginWrapper.runOnMainThread(new Runnable(){
            public void run() {
                String publishId = devInfo.get("AdmobID");
                MobileAds.initialize(mContext,publishId);
                Log.v(TAG, "publish id " + publishId);

                String interstitialUnitId =devInfo.get("InterstitialUnitId");
                // Without this key no interstitial is created and loadAds stays a no-op.
                if(interstitialUnitId != null){
					Log.i(TAG, "interstitialUnitId " + interstitialUnitId);
					mInterstitialAd = new InterstitialAd(mContext);
					mInterstitialAd.setAdUnitId(interstitialUnitId);
					mInterstitialAd.setAdListener(inter_listener);
				}
            }

		});
	}

    @Override
    public void showAds(Hashtable<String, String> adsInfo, int pos) {

    }

    @Override
    public void hideAds(Hashtable<String, String> adsInfo) {

    }

    @Override
    public void queryPoints() {

    }

    @Override
    public void spendPoints(int points) {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Result codes: -2 loaded, -3 opened, -4 closed, -1 failed with the error code as text.
     */
    AdListener inter_listener = new AdListener(){

		@Override
		public void onAdClosed() 
		{
			AdsWrapper.onAdsResult(PluginAdmob.this, -4, "");
			// Cleared before reloading so isAdsReady reports false until the new ad arrives.
			adReady = false;
			PluginAdmob.this.loadAds();			
		}

		@Override
		public void onAdLeftApplication() 
		{

		}

		@Override
		public void onAdLoaded() 
		{
			mAdIsLoading = false;
			adReady = true;
			AdsWrapper.onAdsResult(PluginAdmob.this, -2, "");
		}

		@Override
		public void onAdOpened() 
		{
			AdsWrapper.onAdsResult(PluginAdmob.this, -3, "");
		}

		@Override
		public void onAdFailedToLoad(int errorCode) 
		{
			mAdIsLoading = false;
			AdsWrapper.onAdsResult(PluginAdmob.this, -1, errorCode+"");
		}
	};
}
