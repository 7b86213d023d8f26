package id.renmenex.gaple;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import id.renmenex.gaple.ads.InterstitialAdManager;

public class MainActivity extends Activity  {

	/**
	 * The transitions set this to 4 for the main menu, 5 for settings and 6 for the multiplayer
	 * menu.
	 */
	private int screenState = 0;
	/**
	 * While true, exitToMainMenu, transitionOutAndStart and transitionToMultiplayerMenu ignore
	 * their calls. The flag is cleared once the following menu has finished sliding in.
	 */
	private boolean transitioning = false;

	private View leftPanel;
	private View rightPanel;
	private View emojiView;
	private View bottomLeftPanel;
	private View bottomMiddlePanel;
	private View avatarContainer;

	private Handler handler;

	private InterstitialAdManager chatAdapter;

	private View googleButton;
	private View dividerView;
	private View backButton;
	private View backButton2;

	private ImageView cloudIcon;
	private ImageView avatarLeft;
	private ImageView fourPlayerIcon;
	private ImageView backIcon;
	private ImageView logoIcon;
	private ImageView backIcon2;
	private ImageView statusIcon;
	private ImageView bannerIcon;

	private TextView titleText;
	private TextView devText;
	private TextView domainText;
	private TextView facebookLabel;
	private TextView facebookHint;
	private TextView googleLabel;
	private TextView googleHint;
	private TextView fourPlayerCountText;
	private TextView fourPlayerLabel;
	private TextView backLabel;
	private TextView backHint;
	private TextView backLabel2;
	private TextView backHint2;

	// counters for the panel animations of the current transition
	private int animationsDone = 0;
	private int animationsTotal = 0;

	private View.OnClickListener backListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			slideOutAllPanels();
		}
	};

	private View.OnClickListener listener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			slideOutPanels(2);
		}
	};

	private View.OnClickListener listener3 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			slideOutPanels(3);
		}
	};

	private View.OnClickListener fourPlayerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			slideOutPanels(4);
		}

	};

	private View bottomPanelAlt2;
	private View dividerView2;

	private ImageView loadingIcon;

	private View bottomPanelAlt;
	private View logoView;

	private View.OnClickListener restartListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			transitionOutAndStart();
		}
	};

	private View.OnClickListener backListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			hideToMainMenu();
		}
	};

	private View.OnClickListener clientListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			checkNetworkAndStart();
		}
	};

	private View.OnClickListener adListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showHelpBubble(6, true);
		}
	};


	/**
	 * Fills the menu tiles with the 2, 3 and 4 player choices, settings and back, then slides in
	 * any hidden panels. It never sets the transitioning flag itself; it only clears it when its
	 * slide-in is done. It is reached as the last step of exitToMainMenu.
	 */
	private void showMainMenu() {
		// Any server search is stopped first, so it does not keep running behind this menu.
		stopServerSearch();
		
		loadingIcon.setVisibility(View.GONE);
		
		String gameTitle = resourceText(R.string.menu_single) + " " + resourceText(R.string.menu_player);
		this.titleText.setText(gameTitle);
		this.devText.setText(this.resourceText(R.string.dev));
		this.domainText.setText(this.resourceText(R.string.domain));
		
		titleText.setVisibility(View.VISIBLE);
		devText.setVisibility(View.VISIBLE);
		domainText.setVisibility(View.VISIBLE);
		
		dividerView2.setVisibility(View.VISIBLE);
		cloudIcon.setImageResource(R.mipmap.ic_2_player);
		// Tile listeners are reassigned on every call, because the same views carry different
		// actions in the multiplayer menu.
		dividerView2.setOnClickListener(listener2);
		facebookLabel.setText("2");
		facebookHint.setText(resourceText(R.string.menu_player));
		facebookHint.setVisibility(View.VISIBLE);
		
		googleButton.setVisibility(View.VISIBLE);
		googleButton.setOnClickListener(listener3);
		avatarLeft.setImageResource(R.mipmap.ic_3_player);
		googleLabel.setText("3");
		googleHint.setText(resourceText(R.string.menu_player));
		googleHint.setVisibility(View.VISIBLE);		
		
		dividerView.setVisibility(View.VISIBLE);
		dividerView.setOnClickListener(fourPlayerListener);
		fourPlayerIcon.setImageResource(R.mipmap.ic_4_player);
		fourPlayerCountText.setText("4");
		fourPlayerLabel.setText(resourceText(R.string.menu_player));
		fourPlayerLabel.setVisibility(View.VISIBLE);		
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(restartListener);
		backIcon.setImageResource(R.mipmap.ic_settting);
		backLabel.setText(resourceText(R.string.menu_settings));
		backHint.setVisibility(View.GONE);		
		

		
		this.logoView.setVisibility(View.INVISIBLE);
		
		backButton2.setVisibility(View.VISIBLE);
		backButton2.setOnClickListener(backListener);
		backIcon2.setImageResource(R.mipmap.ic_back);
		backLabel2.setText(resourceText(R.string.menu_back));
		backHint2.setText(resourceText(R.string.menu_back_to_main_menu));
		backHint2.setVisibility(View.VISIBLE);

		// The counters are shared with every other transition, so they are reset here before being
		// reused.
		animationsDone = 0;
		animationsTotal = 0;

		// Count before starting any animation: each end callback compares the done count against
		// this total, so the total must be final before the first one can end. Only panels that
		// are GONE are counted, because only those are slid in below. The conditions here must
		// match the ones further down one for one.
		if (this.leftPanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (rightPanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (emojiView.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (bottomLeftPanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (bottomMiddlePanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (avatarContainer.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		// With nothing to slide in, no end callback will ever fire, so the flag is cleared
		// directly.
		if (animationsTotal > 0) {

			// One listener is shared by every panel animation in this call. For example, if three
			// panels are GONE, the total is 3 and the flag clears on the third end callback.
			Animation.AnimationListener animationListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					animationsDone++;

					// The last panel to finish its slide-in clears the flag, so new transitions
					// are blocked until every panel counted above has arrived.
					if (animationsDone == animationsTotal) {
						transitioning = false;
					}

				}

			};

			if (this.leftPanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				// The animation is attached before the visibility change so it plays as the panel
				// appears.
				this.leftPanel.setAnimation(a);
				this.leftPanel.setVisibility(View.VISIBLE);
			}

			if (rightPanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				rightPanel.setAnimation(a);
				rightPanel.setVisibility(View.VISIBLE);
			}

			if (emojiView.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				emojiView.setAnimation(a);
				emojiView.setVisibility(View.VISIBLE);
			}

			if (bottomLeftPanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_3);
				a.setAnimationListener(animationListener);
				bottomLeftPanel.setAnimation(a);
				bottomLeftPanel.setVisibility(View.VISIBLE);
			}

			if (bottomMiddlePanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_2);
				a.setAnimationListener(animationListener);
				bottomMiddlePanel.setAnimation(a);
				bottomMiddlePanel.setVisibility(View.VISIBLE);
			}

			if (avatarContainer.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_1);
				a.setAnimationListener(animationListener);
				avatarContainer.setAnimation(a);
				avatarContainer.setVisibility(View.VISIBLE);
			}

		} else {
			transitioning = false;
		}

	}

	/**
	 * Hides the visible panels and then builds the main menu. Calls made while another transition
	 * is running are ignored.
	 */
	private void exitToMainMenu() {
		if (!transitioning) {
			
			// The flag is raised before any animation starts. It stays raised until the slide-in
			// that showMainMenu starts has finished.
			screenState = 4;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;

			// Counting and starting use the same visibility checks. A panel counted but never
			// animated would keep the done count below the total, and the next step would never
			// run.
			if (emojiView.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomPanelAlt2.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (avatarContainer.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (animationsTotal > 0) {

				Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						// The menu is rebuilt only after the last slide-out ends, so panels are
						// not refilled while they are still moving.
						if (animationsDone == animationsTotal) {
							showMainMenu();
						}
					}

				};

				if (emojiView.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					emojiView.setAnimation(a);
					// Setting GONE right after attaching the animation lets the panel animate out,
					// and its new state is then seen by the counting in the next menu.
					emojiView.setVisibility(View.GONE);
				}

				if (bottomPanelAlt2.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					bottomPanelAlt2.setAnimation(a);
					bottomPanelAlt2.setVisibility(View.GONE);
				}

				if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					bottomLeftPanel.setAnimation(a);
					bottomLeftPanel.setVisibility(View.GONE);
				}

				if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
					a.setAnimationListener(animationListener);
					bottomMiddlePanel.setAnimation(a);
					bottomMiddlePanel.setVisibility(View.GONE);
				}

				if (avatarContainer.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
					a.setAnimationListener(animationListener);
					avatarContainer.setAnimation(a);
					avatarContainer.setVisibility(View.GONE);
				}

			} else {
				// When no panel is visible there is no callback to wait for, so the next step runs
				// at once.
				showMainMenu();
			}

		}

	}

	/**
	 * Slides out the visible panels and then calls showSettings(true). It is ignored while a
	 * transition is in progress. rightPanel is neither counted nor animated here, so it stays as
	 * it is.
	 */
	private void transitionOutAndStart() {
		if (!transitioning) {

			screenState = 5;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;

			if (leftPanel.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (emojiView.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (avatarContainer.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (animationsTotal > 0) {

				Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						// Only the final end callback moves on, so showSettings runs once per
						// transition.
						if (animationsDone == animationsTotal) {
							showSettings(true);
						}

					}

				};

				if (leftPanel.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					leftPanel.setAnimation(a);
					leftPanel.setVisibility(View.GONE);
				}

				if (emojiView.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					emojiView.setAnimation(a);
					emojiView.setVisibility(View.GONE);
				}

				if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					bottomLeftPanel.setAnimation(a);
					bottomLeftPanel.setVisibility(View.GONE);
				}

				if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
					a.setAnimationListener(animationListener);
					bottomMiddlePanel.setAnimation(a);
					bottomMiddlePanel.setVisibility(View.GONE);
				}

				if (avatarContainer.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
					a.setAnimationListener(animationListener);
					avatarContainer.setAnimation(a);
					avatarContainer.setVisibility(View.GONE);
				}

			} else {
				// When nothing is visible, nothing animates, so settings are shown right away.
				showSettings(true);
			}

		}

	}
	
	/**
	 * Same pattern as showMainMenu, with the tiles bound to server, client, how to play and back.
	 * avatarContainer is not counted or slid in here. The second back button is made INVISIBLE
	 * rather than GONE, so it still takes up its place in the layout.
	 */
	private void showMultiplayerMenu() {
		stopServerSearch();
		
		loadingIcon.setVisibility(View.GONE);

		String gameTitle = resourceText(R.string.menu_multi) + " " + resourceText(R.string.menu_player);
		this.titleText.setText(gameTitle);
		this.devText.setText(this.resourceText(R.string.dev));
		this.domainText.setText(this.resourceText(R.string.domain));
		
		titleText.setVisibility(View.VISIBLE);
		devText.setVisibility(View.VISIBLE);
		domainText.setVisibility(View.VISIBLE);
		
		dividerView2.setVisibility(View.VISIBLE);
		// These listeners replace the ones set by showMainMenu on the same views.
		dividerView2.setOnClickListener(backListener2);
		cloudIcon.setImageResource(R.mipmap.ic_server);
		facebookLabel.setText(resourceText(R.string.menu_server));
		facebookHint.setText(resourceText(R.string.menu_game));
		facebookHint.setVisibility(View.VISIBLE);
		
		googleButton.setVisibility(View.VISIBLE);
		googleButton.setOnClickListener(clientListener);
		avatarLeft.setImageResource(R.mipmap.ic_client);
		googleLabel.setText(resourceText(R.string.menu_client));
		googleHint.setText(resourceText(R.string.menu_player));
		googleHint.setVisibility(View.VISIBLE);		
		
		dividerView.setVisibility(View.VISIBLE);
		dividerView.setOnClickListener(adListener);
		fourPlayerIcon.setImageResource(R.mipmap.ic_how);
		fourPlayerCountText.setText(resourceText(R.string.menu_how_to));
		fourPlayerLabel.setText(resourceText(R.string.menu_play));
		fourPlayerLabel.setVisibility(View.VISIBLE);		
		
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(backListener);
		backIcon.setImageResource(R.mipmap.ic_back);
		backLabel.setText(resourceText(R.string.menu_back));
		backHint.setText(resourceText(R.string.menu_back_to_main_menu));
		backHint.setVisibility(View.VISIBLE);		
		
		this.logoView.setVisibility(View.INVISIBLE);
		
		backButton2.setVisibility(View.INVISIBLE);

		animationsDone = 0;
		animationsTotal = 0;

		// The total must be complete before the first slide-in begins, because completion is found
		// by comparing done against total.
		if (this.leftPanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (rightPanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (emojiView.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (bottomLeftPanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}

		if (bottomMiddlePanel.getVisibility() == View.GONE) {
			animationsTotal++;
		}


		// With zero panels to show, clearing the flag here keeps the menu from staying locked.
		if (animationsTotal > 0) {

			Animation.AnimationListener animationListener = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

					animationsDone++;

					// The flag is cleared only when every counted slide-in has ended; until then,
					// clicks that start a transition are ignored.
					if (animationsDone == animationsTotal) {
						transitioning = false;
					}

				}

			};

			if (this.leftPanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				this.leftPanel.setAnimation(a);
				this.leftPanel.setVisibility(View.VISIBLE);
			}

			if (rightPanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				rightPanel.setAnimation(a);
				rightPanel.setVisibility(View.VISIBLE);
			}

			if (emojiView.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_in);
				a.setAnimationListener(animationListener);
				emojiView.setAnimation(a);
				emojiView.setVisibility(View.VISIBLE);
			}

			if (bottomLeftPanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_3);
				a.setAnimationListener(animationListener);
				bottomLeftPanel.setAnimation(a);
				bottomLeftPanel.setVisibility(View.VISIBLE);
			}

			if (bottomMiddlePanel.getVisibility() == View.GONE) {
				Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_in_2);
				a.setAnimationListener(animationListener);
				bottomMiddlePanel.setAnimation(a);
				bottomMiddlePanel.setVisibility(View.VISIBLE);
			}

		} else {
			transitioning = false;
		}

	}

	/**
	 * Hides the visible panels, including bottomPanelAlt, and then builds the multiplayer menu.
	 * Calls made while a transition is running are dropped.
	 */
	private void transitionToMultiplayerMenu() {
		if (!transitioning) {
			
			// Raising the flag together with the counter reset keeps a second click from
			// restarting the counters partway through.
			screenState = 6;
			transitioning = true;
			animationsDone = 0;
			animationsTotal = 0;

			// The counting checks here and the starting checks below must stay in step. If they
			// differ, either showMultiplayerMenu never runs or it runs before every panel has
			// finished.
			if (emojiView.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomPanelAlt.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (avatarContainer.getVisibility() == View.VISIBLE) {
				animationsTotal++;
			}

			if (animationsTotal > 0) {

				Animation.AnimationListener animationListener = new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						animationsDone++;
						// Moving on after the last slide-out ensures that the GONE panels are the
						// ones counted and slid back in by showMultiplayerMenu.
						if (animationsDone == animationsTotal) {
							showMultiplayerMenu();
						}
					}

				};

				if (emojiView.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_up_out);
					a.setAnimationListener(animationListener);
					emojiView.setAnimation(a);
					emojiView.setVisibility(View.GONE);
				}

				if (bottomPanelAlt.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					bottomPanelAlt.setAnimation(a);
					bottomPanelAlt.setVisibility(View.GONE);
				}

				if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_1);
					a.setAnimationListener(animationListener);
					bottomLeftPanel.setAnimation(a);
					bottomLeftPanel.setVisibility(View.GONE);
				}

				if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_2);
					a.setAnimationListener(animationListener);
					bottomMiddlePanel.setAnimation(a);
					bottomMiddlePanel.setVisibility(View.GONE);
				}

				if (avatarContainer.getVisibility() == View.VISIBLE) {
					Animation a = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_down_out_3);
					a.setAnimationListener(animationListener);
					avatarContainer.setAnimation(a);
					avatarContainer.setVisibility(View.GONE);
				}

			} else {
				// Nothing is visible to animate, so the menu is built right away. Otherwise the
				// flag would never be cleared.
				showMultiplayerMenu();
			}

		}

	}


		
}
