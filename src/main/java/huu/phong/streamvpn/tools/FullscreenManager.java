/*
 * Manages one Google interstitial ad shared through a static instance: init() builds it, the
 * constructor requests the first ad, and each close requests the next one. showFullscreen() counts
 * calls and asks the Options singleton whether the current call may show an ad, while open and
 * close events are passed to the registered listener. Options.instance must exist before init()
 * runs.
 */
package huu.phong.streamvpn.tools;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import huu.phong.streamvpn.R;
import huu.phong.streamvpn.setting.Options;

public class FullscreenManager {

	public static interface FullscreenListener {
		public void onAdOpened();
		public void onAdClosed();
	}

	public static FullscreenManager instance;
	
	public FullscreenListener mListener;
	public Options mOptions;
	public InterstitialAd googleFullscreen;
	public int counter;
	public boolean facebookFailed;

	public static void init(Context cxt) {
		instance = new FullscreenManager(cxt);
	}
	
	public static FullscreenManager getInstance() {
		return instance;
	}

	public FullscreenManager(Context cxt) {
		mOptions = Options.instance;

		googleFullscreen = new InterstitialAd(cxt);
		googleFullscreen.setAdUnitId(cxt.getString(R.string.fullscreen_ad));
		googleFullscreen.setAdListener(new AdListener() {

			@Override
			public void onAdOpened() {
				if (mListener != null)
					mListener.onAdOpened();
			}

			@Override
			public void onAdFailedToLoad(int errorcode) {
				System.out.println("google ads load failed " + errorcode);
			}

			@Override
			public void onAdClosed() {
				if (mListener != null)
					mListener.onAdClosed();

				loadAd();
			}
		});
		
		loadAd();
	}
	
	private void loadAd() {
		AdRequest request = new AdRequest.Builder().build();
		googleFullscreen.loadAd(request);
	}
	
	public void setListener(FullscreenListener listener) {
		mListener = listener;
	}

	/**
	 * Returns true only when a loaded ad was shown. While settings are empty, it fetches them and
	 * counts the call without showing anything; when fullscreen ads are off, the call is not
	 * counted.
	 */
	public boolean showFullscreen() {
		if (mOptions.isEmpty()) {
			mOptions.getSetting();
			counter++;
			return false;
		}

		if (!mOptions.isFullscreen())
			return false;

		counter++;

		if (!mOptions.shouldShowAd(counter)) {
			System.out.println("don't show ads at this time " + counter + " / " + mOptions.getCounter());
			// On a turn without an ad, a new ad is requested only if the retry rule allows it and
			// no ad is loaded or loading, so requests are not duplicated.
			if (mOptions.shouldRetryAd(counter) && mOptions.isGoogleAds() && !googleFullscreen.isLoaded() && !googleFullscreen.isLoading()) {
				loadAd();
				System.out.println("requested new google ad");
			}

			return false;
		}

		if (mOptions.showGoogleAds() && googleFullscreen.isLoaded()) {
			googleFullscreen.show();
			System.out.println("show google ads");
			return true;
		} else if (mOptions.isGoogleAds() && googleFullscreen.isLoaded()) {
			googleFullscreen.show();
			System.out.println("show additional google ads");
			return true;
		}

		return false;
	}
}
