/*
 * Shows an offers panel inside the container view whose id is includeID, looked up in the dialog
 * when getDialog() returns one and in the activity otherwise. showInternal inflates the layout
 * into that container, builds a fresh UiStateManager and OffersState, applies the hide flags,
 * enters the state with FORWARD and then starts loading offers on a background thread. Loader
 * callbacks hop back to the UI thread and do nothing once hideInternal has cleared offersView.
 * Back presses and close both end in the callback's checkAndCloseOffersView.
 */
package com.ixtenix.talkingfriends.gui.view.nonwardrobe;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.ixtenix.funnetworks.ui.AbstractSoftViewHelper;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.R;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.WardrobeAction;
import com.ixtenix.talkingfriends.gui.view.wardrobe.offers.view.WardrobeOffersView;
import com.ixtenix.talkingfriends.offers.OfferProvider;
import com.ixtenix.talkingfriends.offers.Offers;
import com.ixtenix.talkingfriends.ui.state.UiState;
import com.ixtenix.talkingfriends.ui.state.UiStateManager;

import java.util.List;

public class OffersViewHelper extends AbstractSoftViewHelper implements OfferProvider.OfferListener {
    private static final String 			TAG = OffersViewHelper.class.getName();
    
    /**
     * Host that supplies the activity used for view lookups and runOnUiThread, and decides how the
     * panel is closed.
     */
    private final NonWardrobeOffersCallback main;
    
    private UiStateManager 					stateManager;
    private WardrobeOffersView 				offersView;
    private UiState 						offersState;
    
    /**
     * Both flags default to hiding and are read when showInternal builds the view.
     */
    private boolean 						hideEarnCurrency = true;
    private boolean 						hideYouHaveCurrency = true;
    private final int 						includeID;
    
    public interface NonWardrobeOffersCallback {
    	public void checkAndCloseOffersView();
    	public Activity getActivity();
    }
    
    public OffersViewHelper(NonWardrobeOffersCallback main, int includeID) {
		this.main = main;
		this.includeID = includeID;
	}
    
    @Override
    protected boolean canShowInternal() {
    	return true;
    }
    
    @Override
	protected void showInternal() {
    	ViewGroup rootLayout = getDialog() == null ? (ViewGroup)main.getActivity().findViewById(includeID) : (ViewGroup)getDialog().findViewById(includeID);
		if (getDialog() == null) {
			main.getActivity().getLayoutInflater().inflate(R.layout.non_wardrobe_offers, rootLayout);
		} else {
			getDialog().getLayoutInflater().inflate(R.layout.non_wardrobe_offers, rootLayout);
		}
		offersView = (WardrobeOffersView) rootLayout.findViewById(R.id.offersViewInclude);
		offersState = new OffersState(this);
		// A new manager on each show starts with a null current state, so the FORWARD fire below
		// moves it into offersState: onEnter(null) runs, then onAction(FORWARD, null, null).
		stateManager = new UiStateManager();
		offersView.setShouldHideEarnTextView(hideEarnCurrency);
		offersView.init(stateManager);
		if (hideYouHaveCurrency) {
			offersView.hideCurrencyLayout();
		}
		offersView.showHeaderText();
		// fireAction calls Util.ensureUiThread first, so showInternal has to run on the UI thread.
		stateManager.fireAction(offersState, WardrobeAction.FORWARD);
		rootLayout.setVisibility(View.VISIBLE);
		// Loading starts only after the view is set up and visible, so callbacks posted back find
		// offersView in place.
		loadOffers();
	}
	
	@Override
	protected void hideInternal() {
		ViewGroup rootLayout = getDialog() == null ? (ViewGroup)main.getActivity().findViewById(includeID) : (ViewGroup)getDialog().findViewById(includeID);
		int childCount = rootLayout.getChildCount();
		// Clearing the inflated children lets the next showInternal inflate one fresh copy instead
		// of adding another beside it.
		if (childCount > 0) {
			rootLayout.removeAllViews();
		}
		rootLayout.setVisibility(View.GONE);
		// With the view nulled, startOffersLoading, offersLoaded and onBannerHeightChange skip any
		// call that arrives after hiding.
		offersView = null;
	}
    
    public void close() {
    	onBackPressedInternal();
    }
    
    @Override
    protected void cancelInternal() {
    	
    }
    
    @Override
    protected boolean onBackPressedInternal() {
    	main.checkAndCloseOffersView();
    	return true;
    }
    
    private void loadOffers() {
		new Thread("OfferCheck") {
			public void run() {
				// Runs off the UI thread with this helper as listener, which is why the listener
				// methods post their view work through runOnUiThread.
				Offers.loadOffers("feature_unlock", OffersViewHelper.this);
			};
		}.start();
	}
    
    public void startOffersLoading() {
		main.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
            	// The panel may be hidden between posting and running, so the null check is made
            	// inside the runnable on the UI thread.
            	if(offersView == null) {
            		return;
            	}
            	offersView.showOffersLoading();
            }
        });
	}
    
    public void offersLoaded(final List<OfferProvider.Offer> offers) {
    	main.getActivity().runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
            	if(offersView == null) {
            		return;
            	}
            	offersView.updateView(offers);
            }
        });
	}
    
    /**
     * Takes effect at once on a shown view and is also kept for the next showInternal.
     */
    public void setHideEarnTextView(boolean hide) {
		this.hideEarnCurrency = hide;
		if (offersView != null) {
			offersView.setShouldHideEarnTextView(hideEarnCurrency);
		}
	}
    
    /**
     * Read only in showInternal, so a change made while the panel is shown waits for the next
     * show.
     */
    public void setHideYouHaveCurrency(boolean hide) {
		this.hideYouHaveCurrency = hide;
	}
	
	public boolean hasOwnUI() {
		return Offers.hasOwnUI();
	}
	
	public void startUI() {
		// Offers.startUI runs on an unnamed background thread and its boolean result is dropped.
		new Thread() {
            
            @Override
            public void run() {
            	Offers.startUI();
            }
        }.start();
	}
	
	public void onBannerHeightChange(int bannerHeight) {
		if (offersView != null) {
			offersView.onBannerHeightChange(bannerHeight);
		}
	}
}
