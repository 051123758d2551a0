/*
 * Places banner or native ads into a container the caller supplies, ties their lifetime to the
 * fragment's lifecycle, and passes font, text style, logging and feature queries on to the hosting
 * MainActivity. Subclasses call one of the load methods once their layout exists. The ad objects
 * are kept in fields so that onPause, onResume and onDestroy can pause, resume and release them,
 * and so that setAdsVisible or setFullScreenAdsVisible can hide them later. A pro-version check
 * gates each ad load, so a pro build leaves all ad fields null and the lifecycle hooks skip them.
 * Screen start and stop events are logged under the concrete subclass's name.
 */
package com.mobile.bizo.tattoolibrary;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.mobile.bizo.common.AppLibraryActivity;
import com.mobile.bizo.common.LoggerSP;
import com.mobile.bizo.widget.TextFitTextView;

public abstract class BaseAdFragment extends Fragment {
    protected AdView adView;
    protected com.facebook.ads.AdView facebookAdView;
    protected AdBanner adHolder;
    /**
     * Set through setAnimationListener. onCreateAnimation reads this field again at each callback,
     * so clearing it stops forwarding even for an animation that is already running.
     */
    protected Animation.AnimationListener animationListener;
    
    public BaseAdFragment() {}
    
    /**
     * Creates the native ad holder only for a non-pro build whose application enables native ads;
     * otherwise it returns false and leaves the container untouched.
     */
    protected boolean loadNativeAd(String bannerId, ViewGroup container, boolean checkMinAge) {
		if(!Consts.isProVersion(getActivity()) && getTattooApp().useNativeAds()) {
	    	adHolder = new AdBanner(getActivity(), bannerId, container, checkMinAge);
	    	return true;
	    }    	
	    return false;
    }
    
    protected boolean loadBannerAd(String bannerId, ViewGroup container) {
    	return loadBannerAdWithOptions(bannerId, container, false);
    }
    
    /**
     * loadBannerAd and loadBannerAdWithOptions both end in the Facebook banner, so the Google
     * banner loader runs only when a subclass calls it directly.
     */
    protected boolean loadBannerAdWithOptions(String bannerId, ViewGroup container, boolean checkMinAge) {
    	return loadFacebookBannerAd(bannerId, container, checkMinAge);
    }
    
    protected boolean loadGoogleBannerAd(String bannerId, final ViewGroup container, final boolean checkMinAge) {
		if(!Consts.isProVersion(getActivity())) {
			adView = new AdView(getActivity());
			adView.setAdSize(AdSize.BANNER);
			adView.setAdUnitId(bannerId);
			container.addView(adView);
			AdRequest adRequest = new AdRequest.Builder().build();
 			
			// With checkMinAge set, the container is shown only after an ad loads and is hidden on
			// failure, so an empty slot takes no space. Any listener already on the view is
			// wrapped and still receives each event.
			if(checkMinAge) {
				final AdListener previousListener = adView.getAdListener();
				adView.setAdListener(new AdListener() {
					
					@Override
					public void onAdClosed()
					{
						if(previousListener != null) {
							previousListener.onAdClosed();
						}
					}
					
					@Override
					public void onAdFailedToLoad(int errorCode)
					{
						if(previousListener != null) {
							previousListener.onAdFailedToLoad(errorCode);
						}
						container.setVisibility(View.GONE);
					}
					
					@Override
					public void onAdLeftApplication()
					{
						if(previousListener != null) {
							previousListener.onAdLeftApplication();
						}
					}
					
					@Override
					public void onAdLoaded()
					{
						if(previousListener != null) {
							previousListener.onAdLoaded();
						}
						container.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAdOpened()
					{
						if(previousListener != null) {
							previousListener.onAdOpened();
						}
					}
				});
			}
			// If loadAd throws, the field is cleared so the lifecycle hooks no longer pause,
			// resume or destroy this view, and the method returns false.
			try {
				adView.loadAd(adRequest);
				return true;
			}
			catch(Exception e) {
				adView = null;
			}
		} else if(checkMinAge) {
			container.setVisibility(View.GONE);
		}
		return false;
    }

    protected boolean loadFacebookBannerAd(String bannerId, final ViewGroup container, boolean checkMinAge) {
		// Unlike the Google path, this also requires AppLibraryActivity to report an adult user.
		// If that check fails, no view is added and the container keeps its current visibility.
		if(!Consts.isProVersion(getActivity()) && AppLibraryActivity.isUserAdult(getActivity())) {
			facebookAdView = new com.facebook.ads.AdView(getActivity(), bannerId, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
			container.addView(facebookAdView);
			
			// Same visibility rule as the Google banner: the container appears when an ad loads
			// and is hidden on any error.
			if(checkMinAge) {
				facebookAdView.setAdListener(new com.facebook.ads.AdListener() {
					
					@Override
					public void onError(Ad ad, AdError error)
					{
						container.setVisibility(View.GONE);
					}
					
					@Override
					public void onAdLoaded(Ad ad)
					{
						container.setVisibility(View.VISIBLE);
					}
					
					@Override
					public void onAdClicked(Ad ad)
					{
					}

					@Override
					public void onLoggingImpression(Ad ad)
					{
					}
				});
			}
			
			facebookAdView.loadAd();
			return true;
		}
		return false;
    }
    
    protected boolean applyFont(TextView view) {
    	return getMainActivity().applyFont(view);
    }
    
    protected void applyFontToAll(TextView... views) {
    	getMainActivity().applyFontToAll(views);
    }
    
    protected LoggerSP getLogger() {
    	return getMainActivity().getLogger();
    }
    
    /**
     * Does extra work only when a listener is registered. If the framework supplies no animation
     * but a resource id was given, the resource is inflated so that there is an Animation to
     * attach the forwarding listener to. With no listener, the plain framework result is returned.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter,
    		int nextAnim) {
    	if(animationListener != null) {
    		Animation resultAnim = super.onCreateAnimation(transit, enter, nextAnim);
    		if(resultAnim == null && nextAnim != 0) {
    			resultAnim = AnimationUtils.loadAnimation(getContext(), nextAnim);
    		}
    		if(resultAnim != null) {
    			resultAnim.setAnimationListener(new Animation.AnimationListener() {
    				
    				@Override
    				public void onAnimationStart(Animation animation)
    				{
    					if(animationListener != null) {
    						animationListener.onAnimationStart(animation);
    					}
    				}
    				
    				@Override
    				public void onAnimationRepeat(Animation animation)
    				{
    					if(animationListener != null) {
    						animationListener.onAnimationRepeat(animation);
    					}
    				}
    				
    				@Override
    				public void onAnimationEnd(Animation animation)
    				{
    					if(animationListener != null) {
    						animationListener.onAnimationEnd(animation);
    					}
    				}
    			});
    		}
    		return resultAnim;
    	}
    	return super.onCreateAnimation(transit, enter, nextAnim);
    }
    
    @Override
    public void onDestroy() {
    	// The ad views are released before super.onDestroy. adHolder is also nulled, so a later
    	// setFullScreenAdsVisible call does not touch a destroyed holder.
    	if(adView != null) {
    		adView.destroy();
    	}
    	if(facebookAdView != null) {
    		facebookAdView.destroy();
    	}
    	
        if(adHolder != null) {
        	adHolder.destroy(getActivity());
        	adHolder = null;
        }
        
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
    	// Only the Google view and the native holder are paused and resumed here; this class makes
    	// no such calls on the Facebook banner.
    	if(adView != null) {
    		adView.pause();
    	}
        if(adHolder != null) {
        	adHolder.pause();
        }
        super.onPause();
    }
    
    @Override
    public void onResume() {
    	if(adView != null) {
    		adView.resume();
    	}
        if(adHolder != null) {
        	adHolder.resume();
        }
        super.onResume();
    }
    
    @Override
    public void onStart() {
    	super.onStart();
        // The log entry is tagged with the subclass's simple class name; for example, a subclass
        // named HomeFragment logs "HomeFragment onStart".
        logScreen(getClass().getSimpleName() + " onStart");
    }
    
    @Override
    public void onStop() {
    	super.onStop();
        logScreen(getClass().getSimpleName() + " onStop");
    }
    
    /**
     * The cast assumes the fragment is attached to a MainActivity; the font, style, logger and
     * feature calls all go through it.
     */
    protected MainActivity getMainActivity() {
    	return (MainActivity) getActivity();
    }

	protected TattooLibraryApp getTattooApp() {
		return (TattooLibraryApp) getActivity().getApplication();
	}

	protected FontSelector getFontSelector() {
		return getMainActivity().getFontSelector();
	}

	protected boolean isFeatureEnabled() {
		return getMainActivity().isFeatureEnabled();
	}
	
	/**
	 * Returns false when MainActivity supplies no logger, so the caller can tell whether the entry
	 * was recorded.
	 */
	protected boolean logScreen(String screenName) {
    	LoggerSP logger = getLogger();
    	if(logger != null) {
    		logger.log(screenName);
    		return true;
    	}
    	return false;
    }
    
    protected boolean logError(Throwable error) {
    	LoggerSP logger = getLogger();
    	if(logger != null) {
    		logger.log(error);
    		return true;
    	}
    	return false;
    }
    
	/**
	 * Shows or hides the banners this fragment owns, e.g. hidden once ads are off for the user.
	 */
	public void setAdsVisible(boolean visible) {
		if(adView != null) {
			adView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		if(facebookAdView != null) {
			facebookAdView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Fits the view's text size anew: a TextFitTextView fits its text whenever the text is set.
	 */
	protected void refitText(TextFitTextView view) {
		if(view != null) {
			view.setText(view.getText());
		}
	}

	/**
	 * Each view goes through refitText, which skips nulls, so the array may hold views that were
	 * never set.
	 */
	protected void refitTexts(TextFitTextView... views) {
		for(TextFitTextView view : views) {
			refitText(view);
		}
	}

	/**
	 * The animated flag is ignored here; only the visibility of the full screen ads is acted on.
	 */
	public void onAdStateChanged(boolean fullScreenAdsVisible, boolean animated) {
		setFullScreenAdsVisible(fullScreenAdsVisible);
	}
	
	public void setAnimationListener(Animation.AnimationListener animationListener)
	{
		this.animationListener = animationListener;
	}
	
	protected void applyTextStyle(TextView view) {
		getMainActivity().applyTextStyle(view);
	}
	
	protected void applyTextStyleToAll(TextView... views) {
		getMainActivity().applyTextStyleToAll(views);
	}

	// Hides the banner while full screen ads are shown and releases the native ad.
	protected void setFullScreenAdsVisible(boolean fullScreenAdsVisible)
	{
        if(adView != null) {
    		adView.setVisibility(fullScreenAdsVisible ? View.GONE : View.VISIBLE);
        }
        // Once full screen ads are shown, the native holder is paused, destroyed and dropped.
        // Hiding them again does not recreate it; only the Google banner's visibility is restored.
        if(adHolder != null && fullScreenAdsVisible) {
        	adHolder.pause();
        	adHolder.destroy(getActivity());
        	adHolder = null;
        }
	}
}
