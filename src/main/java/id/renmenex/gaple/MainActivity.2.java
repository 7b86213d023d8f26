package id.renmenex.gaple;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;

public class MainActivity 
	extends Activity {
		private View backButton;
		private View optionsPanel;
		private View overlayPanel;
		private ImageView logoImage;
		private ImageView avatarImage;
		private ImageView loadingIcon;
		private ImageView avatarBack;
		private ImageView sideImage;
		private ImageView cornerImage;
		private InterstitialAdManager chatAdapter;
		private TextView chatText;
		private TextView titleText;
		/**
		 * Both delay branches show an ad and then continue, but the late branch runs only if
		 * isExitPending is still true when the ad finishes; clearing isExitPending elsewhere
		 * cancels a pending move to the chat layout, while the immediate branch always continues.
		 */
		private TextView devText;
		private TextView domainText;
		private Handler handler;
		private View headerView;
		private View footerPanel;
		private View bottomPanel;
		private View leftPanel;
		private View rightPanel;
		private View backgroundImage;
		private View bottomLeftPanel;
		private View bottomMiddlePanel;
		private View avatarContainer;
		private boolean isConnecting = false;
		private boolean transitioning = false;
		
		private int screenState = 0;
		private int animationsDone = 0;
		private int animationsTotal = 0;
		private int playerCount = 2;
		private int bonus = 25;
		private boolean isExitPending = false;
	
	private void showLoadingScreen(){
		loadingIcon.setVisibility(View.VISIBLE);
		titleText.setText(resourceText(R.string.menu_loading));
		titleText.setVisibility(View.VISIBLE);
		devText.setText(resourceText(R.string.dev));
		devText.setVisibility(View.VISIBLE);
		domainText.setText(resourceText(R.string.domain));
		domainText.setVisibility(View.VISIBLE);
		
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		
		// Set before the slide-in starts, so the delayed continuations after the session sync can
		// tell whether the exit is still wanted when they fire.
		isExitPending = true;
		anim.setAnimationListener(new Animation.AnimationListener() {
						
			@Override
			public void onAnimationStart(Animation animation) {}
						
			@Override
			public void onAnimationRepeat(Animation animation) {}
						
			@Override
			public void onAnimationEnd(Animation animation) {
				// Timing starts when the background has finished sliding in, so the 1.5 second
				// minimum covers only the sync and wait, not the animation.
				final long startTime = System.currentTimeMillis();
				
				SessionManager.syncSession(getBaseContext(), new SessionManager.Callback(){
					@Override
					public void onSuccess(){
						SessionManager.markLoginDate(getBaseContext());
						
						finishLoading();
						final long elapsed = System.currentTimeMillis() - startTime;
						
						// keep the loading screen up for at least 1.5 seconds
						if (elapsed >= 1500){
							chatAdapter.showAd(new InterstitialAdManager.AdCallback(){
								@Override
								public void onFinished(){
									transitioning = false;
									isExitPending = false;
									hideMenuThenShowChat();
								}
							});
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								chatAdapter.showAd(new InterstitialAdManager.AdCallback(){
									@Override
									public void onFinished(){
										transitioning = false;
										// Only this delayed path checks isExitPending, because
										// something else may have cleared it during the remaining
										// wait; the immediate path clears it unconditionally
										// before continuing.
										if (isExitPending){
											isExitPending = false;
											hideMenuThenShowChat();
										}
									}
								});
							}
						}, 1500 - elapsed);
					}
					@Override
					public void onError(final int code, final String message){
						final long elapsed = System.currentTimeMillis() - startTime;
						
						if (elapsed >= 1500){
							chatAdapter.showAd(new InterstitialAdManager.AdCallback(){
								@Override
								public void onFinished(){
									transitioning = false;
									isExitPending = false;
									// Code 607 hides the menu panels without a toast or reset; 603
									// and 608 show their own message, call finishLoading and reset
									// the screen state; any other code shows the server message
									// and resets without calling finishLoading.
									if (code == 607) hideMenuPanels();
									else if (code == 603){
										showToast(getResources().getString(R.string.error_account_banned));
										finishLoading();
										resetScreenState();
									}
									else if (code == 608){
										showToast(getResources().getString(R.string.error_account_not_found));
										finishLoading();
										resetScreenState();
									}
									else{
										showToast(message);
										resetScreenState();
									}
								}
							});
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								chatAdapter.showAd(new InterstitialAdManager.AdCallback(){
									@Override
									public void onFinished(){
										transitioning = false;
										// The error handling runs only if isExitPending survived
										// the wait, so a cleared flag drops the error toast and
										// reset as well as the success path.
										if (isExitPending){
											if (code == 607) hideMenuPanels();
											else if (code == 603){
												showToast(getResources().getString(R.string.error_account_banned));
												finishLoading();
												resetScreenState();
											}
											else if (code == 608){
												showToast(getResources().getString(R.string.error_account_not_found));
												finishLoading();
												resetScreenState();
											}
											else{
												showToast(message);
												resetScreenState();
											}
										}
									}
								});
							}
						}, 1500 - elapsed);
					}
				});
			}
		});
		
		// The animation, and with it the whole sync chain, starts only once the background becomes
		// visible here; the listener is attached before, so onAnimationEnd is not missed.
		backgroundImage.setAnimation(anim);
		backgroundImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides every visible menu panel, then shows the loading screen and syncs the session before
	 * moving to chat. Without a valid session it calls hidePanels(2) instead; if the user already
	 * logged in today it skips loading and goes straight to chat.
	 */
	private void hideMenuThenLoad(){
		if (SessionManager.hasValidSession(getBaseContext())){
			// Guards against starting a second transition while one is running, since both share
			// animationsDone and animationsTotal and would corrupt each other's count.
			if (transitioning) return;
			if (SessionManager.isLoggedInToday(getBaseContext()))
				hideMenuThenShowChat();
			else{
				transitioning = true;
				animationsDone = 0;
				animationsTotal = 0;
				
				// Only panels that are visible now get a fade or slide-out, so the total must be
				// counted with the same conditions used below; if they drift apart, animationsDone
				// never equals animationsTotal and the next screen never appears.
				if (bottomPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (leftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rightPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (backgroundImage.getVisibility() == View.VISIBLE) animationsTotal++;
				if (bottomLeftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (bottomMiddlePanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (avatarContainer.getVisibility() == View.VISIBLE) animationsTotal++;
				
				// With nothing visible no animation would ever end, so the loading screen is shown
				// directly instead of waiting for a callback.
				if (animationsTotal > 0){
					Animation.AnimationListener animListener = new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							animationsDone++;
							// All panel animations share this one listener; the next step fires
							// exactly once, when the last of them ends.
							if (animationsDone == animationsTotal) showLoadingScreen();
						}
					};
					
					if (bottomPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
						anim.setAnimationListener(animListener);
						bottomPanel.setAnimation(anim);
						bottomPanel.setVisibility(View.GONE);
					}
					
					if (leftPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						leftPanel.setAnimation(anim);
						leftPanel.setVisibility(View.GONE);
					}
					
					if (rightPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						rightPanel.setAnimation(anim);
						rightPanel.setVisibility(View.GONE);
					}
					
					if (backgroundImage.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						backgroundImage.setAnimation(anim);
						backgroundImage.setVisibility(View.GONE);
					}
					
					if (bottomLeftPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
						anim.setAnimationListener(animListener);
						bottomLeftPanel.setAnimation(anim);
						bottomLeftPanel.setVisibility(View.GONE);
					}
					
					if (bottomMiddlePanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
						anim.setAnimationListener(animListener);
						bottomMiddlePanel.setAnimation(anim);
						bottomMiddlePanel.setVisibility(View.GONE);
					}
					
					if (avatarContainer.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
						anim.setAnimationListener(animListener);
						avatarContainer.setAnimation(anim);
						avatarContainer.setVisibility(View.GONE);
					}
				}
				else showLoadingScreen();
			}
		}
		else hidePanels(2);
	}
	
	/**
	 * Fades and slides in whichever chat panels are currently GONE, and clears transitioning once
	 * all of them have finished.
	 */
	private void showChatLayout(){
		stopServerSearch();
		animationsDone = 0;
		animationsTotal = 0;
		
		findViewById(R.id.women_chat_arrow).setBackgroundResource(R.drawable.game_navigation_chat_arrow_left);
		findViewById(R.id.women_chat_content).setBackgroundResource(R.drawable.game_navigation_chat_left);
		showWelcome();
		
		// count the panels that still have to be animated in
		if (chatText.getVisibility() == View.GONE) animationsTotal++;
		if (headerView.getVisibility() == View.GONE) animationsTotal++;
		if (bottomPanel.getVisibility() == View.GONE) animationsTotal++;
		if (leftPanel.getVisibility() == View.GONE) animationsTotal++;
		if (rightPanel.getVisibility() == View.GONE) animationsTotal++;
		
		if (animationsTotal > 0){
			Animation.AnimationListener animListener = new Animation.AnimationListener() {
							
				@Override
				public void onAnimationStart(Animation animation) {}
							
				@Override
				public void onAnimationRepeat(Animation animation) {}
							
				@Override
				public void onAnimationEnd(Animation animation) {
					animationsDone++;
					if (animationsDone == animationsTotal){
						// transitioning stays true until every panel has finished, so
						// hideMenuThenShowChat and hideMenuThenLoad are ignored mid-animation.
						transitioning = false;
					}
				}
			};
			
			if (chatText.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				anim.setAnimationListener(animListener);
				chatText.setAnimation(anim);
				chatText.setVisibility(View.VISIBLE);
			}
			if (headerView.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				anim.setAnimationListener(animListener);
				headerView.setAnimation(anim);
				headerView.setVisibility(View.VISIBLE);
			}
			if (bottomPanel.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
				anim.setAnimationListener(animListener);
				bottomPanel.setAnimation(anim);
				bottomPanel.setVisibility(View.VISIBLE);
			}
			if (leftPanel.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(animListener);
				leftPanel.setAnimation(anim);
				leftPanel.setVisibility(View.VISIBLE);
			}
			if (rightPanel.getVisibility() == View.GONE){
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(animListener);
				rightPanel.setAnimation(anim);
				rightPanel.setVisibility(View.VISIBLE);
			}
		}
		else transitioning = false;
	}
	
	/**
	 * Sets screenState to 2 and hides the background and bottom panels before showing the chat
	 * layout. It reuses the shared counters, so it must not overlap another transition.
	 */
	private void hideMenuThenShowChat(){
		if (SessionManager.hasValidSession(getBaseContext())){
			if (transitioning) return;
			screenState = 2;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;
			
			if (backgroundImage.getVisibility() == View.VISIBLE) animationsTotal++;
			if (bottomLeftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
			if (bottomMiddlePanel.getVisibility() == View.VISIBLE) animationsTotal++;
			if (avatarContainer.getVisibility() == View.VISIBLE) animationsTotal++;
			
			// Falls back to calling showChatLayout directly when no panel is visible, since no
			// animation end would otherwise trigger it.
			if (animationsTotal > 0){
				Animation.AnimationListener animListener = new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						if (animationsDone == animationsTotal){
							showChatLayout();
						}
					}
				};
				
				if (backgroundImage.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
					anim.setAnimationListener(animListener);
					backgroundImage.setAnimation(anim);
					backgroundImage.setVisibility(View.GONE);
				}
				
				if (bottomLeftPanel.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
					anim.setAnimationListener(animListener);
					bottomLeftPanel.setAnimation(anim);
					bottomLeftPanel.setVisibility(View.GONE);
				}
				
				if (bottomMiddlePanel.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
					anim.setAnimationListener(animListener);
					bottomMiddlePanel.setAnimation(anim);
					bottomMiddlePanel.setVisibility(View.GONE);
				}
				
				if (avatarContainer.getVisibility() == View.VISIBLE){
					Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
					anim.setAnimationListener(animListener);
					avatarContainer.setAnimation(anim);
					avatarContainer.setVisibility(View.GONE);
				}
			}
			else showChatLayout();
		}
		else hidePanels(2);
	}
	
	/**
	 * Same loading and session-sync sequence as showLoadingScreen, but success resets the screen
	 * state and shows the reward offer instead of an ad followed by chat, and errors are handled
	 * without showing an ad.
	 */
	private void showLoadingAndStart(){
		loadingIcon.setVisibility(View.VISIBLE);
		titleText.setText(resourceText(R.string.menu_loading));
		titleText.setVisibility(View.VISIBLE);
		devText.setText(resourceText(R.string.dev));
		devText.setVisibility(View.VISIBLE);
		domainText.setText(resourceText(R.string.domain));
		domainText.setVisibility(View.VISIBLE);
		
		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		
		isExitPending = true;
		anim.setAnimationListener(new Animation.AnimationListener() {
						
			@Override
			public void onAnimationStart(Animation animation) {}
						
			@Override
			public void onAnimationRepeat(Animation animation) {}
						
			@Override
			public void onAnimationEnd(Animation animation) {
				final long startTime = System.currentTimeMillis();
				
				SessionManager.syncSession(getBaseContext(), new SessionManager.Callback(){
					@Override
					public void onSuccess(){
						SessionManager.markLoginDate(getBaseContext());
						
						finishLoading();
						final long elapsed = System.currentTimeMillis() - startTime;
						
						// keep the loading screen up for at least 1.5 seconds
						if (elapsed >= 1500){
							transitioning = false;
							isExitPending = false;
							resetScreenState();
							showRewardOffer();
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								transitioning = false;
								// The delayed success continues only if isExitPending is still
								// set; the transitioning flag is cleared either way so the menu
								// does not stay locked.
								if (isExitPending){
									isExitPending = false;
									resetScreenState();
									showRewardOffer();
								}
							}
						}, 1500 - elapsed);
					}
					@Override
					public void onError(final int code, final String message){
						final long elapsed = System.currentTimeMillis() - startTime;
						
						if (elapsed >= 1500){
							transitioning = false;
							isExitPending = false;
							// Error codes are handled the same way as in showLoadingScreen: 607
							// hides the menu panels, 603 and 608 show their own message and call
							// finishLoading, and other codes show the server message.
							if (code == 607) hideMenuPanels();
							else if (code == 603){
								showToast(getResources().getString(R.string.error_account_banned));
								finishLoading();
								resetScreenState();
							}
							else if (code == 608){
								showToast(getResources().getString(R.string.error_account_not_found));
								finishLoading();
								resetScreenState();
							}
							else{
								showToast(message);
								resetScreenState();
							}
						}
						else handler.postDelayed(new Runnable(){
							@Override
							public void run(){
								transitioning = false;
								if (isExitPending){
									isExitPending = false;
									if (code == 607) hideMenuPanels();
									else if (code == 603){
										showToast(getResources().getString(R.string.error_account_banned));
										finishLoading();
										resetScreenState();
									}
									else if (code == 608){
										showToast(getResources().getString(R.string.error_account_not_found));
										finishLoading();
										resetScreenState();
									}
									else{
										showToast(message);
										resetScreenState();
									}
								}
							}
						}, 1500 - elapsed);
					}
				});
			}
		});
		
		backgroundImage.setAnimation(anim);
		backgroundImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Start variant of hideMenuThenLoad: with a login already recorded today it shows the reward
	 * offer at once, otherwise it hides the panels, then loads and syncs. Without a valid session
	 * it calls hidePanels(3) rather than hidePanels(2).
	 */
	private void hideMenuThenLoadAndStart(){
		if (SessionManager.hasValidSession(getBaseContext())){
			if (transitioning) return;
			if (SessionManager.isLoggedInToday(getBaseContext()))
				showRewardOffer();
			else{
				transitioning = true;
				animationsDone = 0;
				animationsTotal = 0;
				
				if (bottomPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (leftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (rightPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (backgroundImage.getVisibility() == View.VISIBLE) animationsTotal++;
				if (bottomLeftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (bottomMiddlePanel.getVisibility() == View.VISIBLE) animationsTotal++;
				if (avatarContainer.getVisibility() == View.VISIBLE) animationsTotal++;
				
				if (animationsTotal > 0){
					Animation.AnimationListener animListener = new Animation.AnimationListener() {
						
						@Override
						public void onAnimationStart(Animation animation) {}
						
						@Override
						public void onAnimationRepeat(Animation animation) {}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							animationsDone++;
							// Continues only after the last of the counted slide-out animations
							// has ended, as in hideMenuThenLoad.
							if (animationsDone == animationsTotal) showLoadingAndStart();
						}
					};
					
					if (bottomPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
						anim.setAnimationListener(animListener);
						bottomPanel.setAnimation(anim);
						bottomPanel.setVisibility(View.GONE);
					}
					
					if (leftPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						leftPanel.setAnimation(anim);
						leftPanel.setVisibility(View.GONE);
					}
					
					if (rightPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						rightPanel.setAnimation(anim);
						rightPanel.setVisibility(View.GONE);
					}
					
					if (backgroundImage.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
						anim.setAnimationListener(animListener);
						backgroundImage.setAnimation(anim);
						backgroundImage.setVisibility(View.GONE);
					}
					
					if (bottomLeftPanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
						anim.setAnimationListener(animListener);
						bottomLeftPanel.setAnimation(anim);
						bottomLeftPanel.setVisibility(View.GONE);
					}
					
					if (bottomMiddlePanel.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
						anim.setAnimationListener(animListener);
						bottomMiddlePanel.setAnimation(anim);
						bottomMiddlePanel.setVisibility(View.GONE);
					}
					
					if (avatarContainer.getVisibility() == View.VISIBLE){
						Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
						anim.setAnimationListener(animListener);
						avatarContainer.setAnimation(anim);
						avatarContainer.setVisibility(View.GONE);
					}
				}
				else showLoadingAndStart();
			}
		}
		else hidePanels(3);
	}
	
}
