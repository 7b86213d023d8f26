package id.renmenex.gaple;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.model2.TimingSettings;
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.HttpRequester;
import id.jaltavik.library.login.facebook.FacebookLogin;
import id.jaltavik.library.dialog.google.GoogleLoginHelper;
import id.jaltavik.library.network.NetworkUtils;
import java.util.Random;

import org.json.JSONArray;

public class MainActivity extends Activity {

	private boolean isConnecting = false;

	private Handler handler;
	private FacebookLogin facebookLogin;
	private GoogleLoginHelper dataStore;

	private boolean isPaused = false;
	private boolean transitioning = false;

	/**
	 * screenState picks the back-button route in onBackPressed, and only -1 to 9 are handled.
	 */
	private int screenState = 0;
	private int animationsDone = 0;

	private int playerCount = 2;
	private int handSize = 6;
	private int bettingLevel = 7;

	private boolean fromWelcome = true;

	private View contentPanel;
	private View actionPanel;
	private View chatsView;
	private View menuPanel;
	private View errorView;
	private View chatRoomsHeader;
	private View retryPanel;

	private View dividerView2;
	private View bannerView;
	private View bottomPanel;
	private View bottomPanelAlt2;
	private View bottomMiddlePanel;
	private View bottomLeftPanel;
	private View leftPanel;
	private View rightPanel;
	private View rewardPanelTop;
	private View rewardPanelBottom;
	private View emojiView;
	private View extraView;
	private View headerView;
	private View avatarContainer;


	/**
	 * These arrays take their lengths from the id tables. Each index must refer to the same row in
	 * every table.
	 */
	private View[] chatRoomButtons = new View[chatRoomIds.length];
	private TextView[] chatRoomNames = new TextView[chatRoomTitleIds.length];
	private View[] chatRoomIcons = new View[chatRoomLayoutIds.length];

	private TextView connectionNoButton;
	private TextView connectionYesButton;
	private TextView helpBackButton;
	private TextView backButton3;
	private TextView prevTableButton;

	private View.OnClickListener chatBackListener;

	private TextView chatStatusText;

	private ImageView avatarLeft;
	private ImageView avatarRight;
	private ImageView avatarCenter;
	private ImageView avatarOuter;
	private ImageView avatarBack;

	private int chatRoomIndex = 0;
	private String chatRoomFilter = "";
	private int chatRoomOffset = 0;

	private HttpRequester audioManager;

	private InterstitialAdManager chatAdapter;

	private final int[] welcomeMessageIds = new int[]{
			R.string.women_chat_welcome1,
			R.string.women_chat_welcome2,
			R.string.women_chat_welcome3
	};

	private boolean isAutoCycling = false;

	private int cycleIndex = 0;

	private View.OnClickListener backClickListener2;

	private boolean isHelpVisible = false;



	private float dialogScale;

	private boolean isLimitReached = false;

	private boolean helpShowing = false;
	private boolean isFirstHelpPage = true;

	private boolean isExitPending = false;

	private void loadRoomList() {
		if (audioManager != null) {
			// The callback is detached before cancelling so that a late reply from the old request
			// cannot touch the UI. Only one request is kept in flight at a time.
			audioManager.setCallback(null);
			audioManager.cancelAll();
			audioManager = null;
		}

		chatStatusText.setText(getResources().getString(R.string.women_chat_loading_room));
		chatRoomsHeader.setVisibility(View.VISIBLE);
		actionPanel.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		chatsView.setVisibility(View.GONE);
		retryPanel.setVisibility(View.GONE);
		contentPanel.setVisibility(View.GONE);
		bannerView.setVisibility(View.GONE);
		extraView.setVisibility(View.GONE);
		fadeInWomenChat();
		audioManager = new HttpRequester();
		audioManager.setCallback(new HttpRequester.Callback() {
			@Override
			public void onSuccess(String url, String jsonString) {

			}

			@Override
			public void onError(String url,
								String contentType,
								int errorCode,
								String errorMessage) {
				// Code 607 hides the menu panels instead of showing the load-error screen. Every
				// other code, including the -9999 from a bad payload, shows the error.
				if (errorCode == 607) {
					hideMenuPanels();
				} else {
					handleLoadError(1);
				}
			}

			@Override
			public void onProgress(String url, String contentType, long loaded, long total, int percent) {

			}

			@Override
			public void onFailure(String url, String contentType, String base64Body) {
				try {
					// The encrypted room list arrives through onFailure. Any decrypt or JSON error
					// is sent on to onError as -9999, which is not 607, so it ends in
					// handleLoadError(1).
					JSONArray data = new JSONArray(Crypto.decrypt(base64Body, "ROOM_DECRYPT_KEY", "ROOM_DECRYPT_IV"));
					showChatRooms(data);
				} catch (Exception e) {
					onError(url, contentType, -9999, "update version");
				}
			}
		});
		audioManager.send("http://api.cardgame.example//room.php?v=1");
	}
	private void openMultiPlayerServer(int totalPlayer) {

		Intent intent = new Intent(this, MultiPlayerServerActivity.class);
		intent.putExtra("total_player", totalPlayer);
		// Rules and config are passed as JSON strings under fixed extra keys, which the receiving
		// activity must read with the same names.
		intent.putExtra("game_rules", SessionManager.loadConfig(this).toJson());
		TimingSettings timingSettings = new TimingSettings();
		// The game config sent to the server activity always uses a coin value of 10.
		timingSettings.setCoin(10);
		intent.putExtra("game_config", timingSettings.toJson());
		intent.putExtra("scale_dialog", dialogScale);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);

	}


	private void loadTopUsers() {
		if (audioManager != null) {
			audioManager.setCallback(null);
			audioManager.cancelAll();
			audioManager = null;
		}

		chatStatusText.setText(getResources().getString(R.string.women_chat_loading_top_user));
		chatRoomsHeader.setVisibility(View.VISIBLE);
		actionPanel.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		chatsView.setVisibility(View.GONE);
		retryPanel.setVisibility(View.GONE);
		contentPanel.setVisibility(View.GONE);
		bannerView.setVisibility(View.GONE);
		extraView.setVisibility(View.GONE);
		fadeInWomenChat();
		audioManager = new HttpRequester();
		audioManager.setCallback(new HttpRequester.Callback() {
			@Override
			public void onSuccess(String url, String jsonString) {

			}

			@Override
			public void onError(String url,
								String contentType,
								int errorCode,
								String errorMessage) {
				if (errorCode == 607) {
					hideMenuPanels();
				} else {
					handleLoadError(2);
				}
			}

			@Override
			public void onProgress(String url, String contentType, long loaded, long total, int percent) {

			}

			@Override
			public void onFailure(String url, String contentType, String base64Body) {
				try {
					// Same path as the room list, but with its own key pair. Failures go to
					// handleLoadError(2), so the retry screen knows which list to reload.
					JSONArray data = new JSONArray(Crypto.decrypt(base64Body, "TOP_DECRYPT_KEY", "TOP_DECRYPT_IV"));
					showTopUsers(data);
				} catch (Exception e) {
					onError(url, contentType, -9999, "update version");
				}
			}
		});
		audioManager.send("http://api.cardgame.example//top.php?v=1");
	}

	private void showConnectionError() {
		// The message depends on whether any network is connected. The request itself may have
		// failed for other reasons.
		if (NetworkUtils.isNetworkConnected(getBaseContext())) {
			chatStatusText.setText(getResources().getString(R.string.women_chat_logout_internet));
		} else {
			chatStatusText.setText(getResources().getString(R.string.women_chat_logout_no_internet));
		}
		actionPanel.setVisibility(View.VISIBLE);
		chatRoomsHeader.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.VISIBLE);
		chatsView.setVisibility(View.GONE);
		retryPanel.setVisibility(View.GONE);
		contentPanel.setVisibility(View.GONE);
		bannerView.setVisibility(View.GONE);
		extraView.setVisibility(View.GONE);

		connectionYesButton.setText(getResources().getString(R.string.women_chat_connection_error_yes));
		connectionYesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Connectivity is checked again on tap, because it may have changed since the
				// message was shown.
				if (NetworkUtils.isNetworkConnected(getBaseContext())) {
					chatStatusText.setText(getResources().getString(R.string.women_chat_loading_logout));
					chatRoomsHeader.setVisibility(View.VISIBLE);
					actionPanel.setVisibility(View.GONE);
					errorView.setVisibility(View.GONE);
					chatsView.setVisibility(View.GONE);
					retryPanel.setVisibility(View.GONE);
					contentPanel.setVisibility(View.GONE);
					bannerView.setVisibility(View.GONE);
					extraView.setVisibility(View.GONE);
					fadeInWomenChat();
					SessionManager.syncSession(getBaseContext(), new SessionManager.Callback() {
						@Override
						public void onSuccess() {
							// After a successful sync a new session is started with no callback.
							// fromWelcome is set so the next welcome picks a random greeting.
							SessionManager.startSession(getBaseContext(), (SessionManager.Callback) null);
							fromWelcome = true;
							showMainScreen();
							showLoginScreen();
						}


						@Override
						public void onError(int errorCode, String errorMessage) {
							if (errorCode == 607) {
								hideMenuPanels();
							} else if (errorCode == 603) {
								showToast(getResources().getString(R.string.error_account_banned));
								fromWelcome = true;
								showLoginScreen();
								showMainScreen();
							} else if (errorCode == 608) {
								fromWelcome = true;
								showToast(getResources().getString(R.string.error_account_not_found));
								showLoginScreen();
								showMainScreen();
							} else {
								handleLoadError(0);
							}
						}
					});
				} else {
					// Offline, the sync is skipped and the app goes straight to the login screen.
					SessionManager.startSession(getBaseContext(), (SessionManager.Callback) null);
					fromWelcome = true;
					showMainScreen();
					showLoginScreen();
				}
			}
		});


		connectionNoButton.setText(getResources().getString(R.string.women_chat_connection_error_no));
		connectionNoButton.setOnClickListener(chatBackListener); // fungsi yg sama dengan tombol chat back

		fadeInWomenChat();
	}


	private void showWelcome() {
		if (fromWelcome) {
			Random random = new Random();
			// nextInt(3) yields 0 to 2. The clamp falls back to the first greeting if
			// welcomeMessageIds ever holds fewer than three entries.
			int index = random.nextInt(3);
			// The clamp only matters if welcomeMessageIds shrinks, because the random bound is
			// fixed at 3.
			if (index > welcomeMessageIds.length - 1) {
				index = 0;
			}
			showGreeting(welcomeMessageIds[index]);
		} else {
			chatStatusText.setText(getResources().getString(R.string.women_chat_welcome_back));
		}
		fromWelcome = false;
		chatRoomsHeader.setVisibility(View.VISIBLE);
		actionPanel.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		chatsView.setVisibility(View.GONE);
		retryPanel.setVisibility(View.GONE);
		contentPanel.setVisibility(View.GONE);
		bannerView.setVisibility(View.VISIBLE);
		extraView.setVisibility(View.GONE);
		fadeInWomenChat();
	}

	// Spaces out the typed table digits, padding with "_" up to the digit count of chatRoomIndex
	private void updateTableNumber() {
		String number;
		// Worked examples. chatRoomIndex 250 with offset 0 gives "_ _ _". Offset 7 gives "7 _ _"
		// and offset 73 gives "7 3 _". An offset longer than the index width only shows its
		// leading digits: index 5 with offset 12 gives "1".
		if (chatRoomOffset == 0) {
			if (chatRoomIndex < 10) {
				number = "_";
			} else if (chatRoomIndex < 100) {
				number = "_ _";
			} else if (chatRoomIndex < 1000) {
				number = "_ _ _";
			} else {
				number = "_ _ _ _";
			}
		} else {
			String numStr = String.valueOf(chatRoomOffset);
			String[] digits = new String[numStr.length()];
			for (int i = 0; i < numStr.length(); i++) {
				digits[i] = String.valueOf(numStr.charAt(i));
			}

			if (chatRoomIndex < 10) {
				number = digits[0];
			} else if (chatRoomIndex < 100) {
				if (digits.length == 2) {
					number = digits[0] + " " + digits[1];
				} else {
					number = digits[0] + " _";
				}
			} else if (chatRoomIndex < 1000) {
				if (digits.length == 3) {
					number = digits[0] + " " + digits[1] + " " + digits[2];
				} else if (digits.length == 2) {
					number = digits[0] + " " + digits[1] + " _";
				} else {
					number = digits[0] + " _ _";
				}
			} else {
				if (digits.length == 4) {
					number = digits[0] + " " + digits[1] + " " + digits[2] + " " + digits[3];
				} else if (digits.length == 3) {
					number = digits[0] + " " + digits[1] + " " + digits[2] + " _";
				} else if (digits.length == 2) {
					number = digits[0] + " " + digits[1] + " _ _";
				} else {
					number = digits[0] + " _ _ _";
				}
			}
		}
		// The filter text must contain [TABLE_NO]. If it does not, the typed digits never appear.
		prevTableButton.setText(chatRoomFilter.replace("[TABLE_NO]", number));
	}

	private void startWelcomeCycle() {
		cycleIndex = 0;
		showGreeting(loadingStringIds[cycleIndex]);
		actionPanel.setVisibility(View.GONE);
		extraView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		// Set before the thread starts, so the loop condition is true on its first check.
		isAutoCycling = true;
		isHelpVisible = false;
		new Thread(new Runnable() {
			// The counter starts at 1, so the first switch comes after 399 ticks, about 4 s. After
			// that one comes every 400 ticks.
			private int counter = 1;
			@Override
			public void run() {
				// Ticks every 10 ms and shows the next loading message every 400 ticks
				while (isAutoCycling) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						e.getMessage();
					}
					// isAutoCycling is checked again after the sleep, so a stop request never
					// posts one more message.
					if (isAutoCycling) {
						if (counter == 0) {
							// UI changes must run on the handler's thread, not on this worker
							// thread.
							handler.post(new Runnable() {
								@Override
								public void run() {
									// The flag may be cleared between posting and running, so it
									// is checked a third time here.
									if (isAutoCycling) {
										cycleIndex++;
										if (cycleIndex >= loadingStringIds.length) {
											// Wraps to 1, not 0, so the first loading message is
											// shown only once, when the cycle starts.
											cycleIndex = 1;
										}
										showGreeting(loadingStringIds[cycleIndex]);
										fadeInWomenChat();
									}
								}
							});
						}
					}
					counter++;
					if (counter >= 400) {
						counter = 0;
					}
				}
			}
		}).start();
	}

	private void showRewardOffer() {
		isLimitReached = false;
		// A remaining limit of 0 shows the limit screen instead of the reward offer.
		if (SessionManager.getRewardLimit(getBaseContext()) == 0) {
			showRewardLimit();
		} else {
			chatStatusText.setText(getResources().getString(R.string.women_chat_video_reward));
			helpShowing = true;
			chatRoomsHeader.setVisibility(View.GONE);
			actionPanel.setVisibility(View.VISIBLE);
			errorView.setVisibility(View.GONE);
			chatsView.setVisibility(View.GONE);
			retryPanel.setVisibility(View.GONE);
			contentPanel.setVisibility(View.GONE);
			bannerView.setVisibility(View.GONE);
			extraView.setVisibility(View.VISIBLE);
			final TextView view = (TextView) findViewById(R.id.women_chat_help_content_text);
			final View htmlContainer = findViewById(R.id.women_chat_help_content);
			view.setText("...");

			// The view shows "..." until this posted runnable runs after the current UI pass. If
			// the raw resource cannot be read, the body becomes empty HTML instead of failing.
			htmlContainer.post(new Runnable() {
				@Override
				public void run() {
					String content = readRawResource(R.raw.tos_free_coin);
					// Fills [COIN] with the reward value and [YOURLIMIT] with the remaining limit.
					// Both are read at render time, not when the offer was opened.
					String html = content != null ? content.replace("[COIN]", String.valueOf(SessionManager.getRewardValue(getBaseContext()))).replace("[YOURLIMIT]", String.valueOf(SessionManager.getRewardLimit(getBaseContext()))) : "";
					view.setText(Html.fromHtml(html, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) view.getTextSize()), null));
					view.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
			helpBackButton.setText(getResources().getString(R.string.women_chat_video_reward_yes));
			helpBackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Accepting the offer starts the cycling loading messages. Back cancels them
					// through onBackPressed.
					startWelcomeCycle();
				}
			});
			// If the panel is hidden, the background and panel fade in together. If it is already
			// open, only the content fades in.
			if (rightPanel.getVisibility() == View.GONE) {
				View bg = findViewById(R.id.layout_women_bg);
				bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				bg.setVisibility(View.VISIBLE);
				rightPanel.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
				rightPanel.setVisibility(View.VISIBLE);
			} else {
				fadeInWomenChat();
			}
		}
	}

	private void showRewardCoinInfo() {
		final View htmlContainer = findViewById(R.id.women_chat_help_content);
		// isHelpVisible stops the status text from being rebuilt while this info is already on
		// screen. The close button clears it.
		if (!isHelpVisible) {
			isHelpVisible = true;
			chatStatusText.setText("...");
			chatStatusText.post(new Runnable() {
				@Override
				public void run() {
					// The coin image tag is added after the number, so the HTML getter can draw
					// the icon inline.
					String text = getResources().getString(R.string.women_chat_video_reward_get_coin).replace("[COIN]", String.valueOf(SessionManager.getRewardValue(getBaseContext())) + " <img src=coin.png> ");
					chatStatusText.setText(Html.fromHtml(text, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) chatStatusText.getTextSize()), null));
				}
			});

		}
		helpShowing = true;
		chatRoomsHeader.setVisibility(View.GONE);
		actionPanel.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		chatsView.setVisibility(View.GONE);
		retryPanel.setVisibility(View.GONE);
		contentPanel.setVisibility(View.GONE);
		bannerView.setVisibility(View.GONE);
		extraView.setVisibility(View.VISIBLE);
		final TextView view = (TextView) findViewById(R.id.women_chat_help_content_text);
		view.setText("...");
		// When the limit has been reached, the help body is left as "...". showRewardOffer resets
		// this flag to false.
		if (!isLimitReached) {
			htmlContainer.post(new Runnable() {
				@Override
				public void run() {
					String content = readRawResource(R.raw.get_free_coin);
					String html = content != null ? content.replace("[YOURLIMIT]", String.valueOf(SessionManager.getRewardLimit(getBaseContext()))) : "";
					view.setText(Html.fromHtml(html, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) view.getTextSize()), null));
					view.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
		}
		helpBackButton.setText(getResources().getString(R.string.women_chat_video_reward_get_coin_close));
		helpBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHelpVisible = false;
				hideRewardOverlay();
			}
		});
		if (rightPanel.getVisibility() == View.GONE) {
			View bg = findViewById(R.id.layout_women_bg);
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			bg.setVisibility(View.VISIBLE);

			rightPanel.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			rightPanel.setVisibility(View.VISIBLE);
		} else {
			// The panel is already up, so only the two reward panels are shown again, with no
			// fade.
			rewardPanelTop.setVisibility(View.VISIBLE);
			rewardPanelBottom.setVisibility(View.VISIBLE);
		}

	}

	private void showRewardLimit() {
		final View htmlContainer = findViewById(R.id.women_chat_help_content);
		chatStatusText.setText(getResources().getString(R.string.women_chat_video_reward_limit));
		helpShowing = true;
		chatRoomsHeader.setVisibility(View.GONE);
		actionPanel.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		chatsView.setVisibility(View.GONE);
		retryPanel.setVisibility(View.GONE);
		contentPanel.setVisibility(View.GONE);
		bannerView.setVisibility(View.GONE);
		extraView.setVisibility(View.VISIBLE);
		final TextView view = (TextView) findViewById(R.id.women_chat_help_content_text);
		view.setText("...");
		htmlContainer.post(new Runnable() {
			@Override
			public void run() {
				String content = readRawResource(R.raw.get_free_coin);
				String html = content != null ? content.replace("[YOURLIMIT]", String.valueOf(SessionManager.getRewardLimit(getBaseContext()))) : "";
				view.setText(Html.fromHtml(html, new HtmlImageGetter(getBaseContext(), htmlContainer, (int) view.getTextSize()), null));
				view.setMovementMethod(LinkMovementMethod.getInstance());
			}
		});
		helpBackButton.setText(getResources().getString(R.string.women_chat_video_reward_get_coin_close));
		// Shares backClickListener2 with the help pages. Its close behaviour is defined where that
		// listener is set.
		helpBackButton.setOnClickListener(backClickListener2);
		if (rightPanel.getVisibility() == View.GONE) {
			View bg = findViewById(R.id.layout_women_bg);
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			bg.setVisibility(View.VISIBLE);
			rightPanel.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			rightPanel.setVisibility(View.VISIBLE);
		} else {
			fadeInWomenChat();
		}
	}

	private void hideRewardOverlay() {
		// The next showHelpPages opens with the first-page greeting again.
		isFirstHelpPage = true;
		helpShowing = false;
		View bg = findViewById(R.id.layout_women_bg);
		// Removes the tap-to-close listener that showHelpPages puts on the background.
		bg.setOnClickListener(null);
		// The fades only run for views that are visible, so calling this twice does not replay the
		// animation.
		if (bg.getVisibility() == View.VISIBLE) {
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
			bg.setVisibility(View.GONE);
		}
		if (rightPanel.getVisibility() == View.VISIBLE) {
			rightPanel.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out));
			rightPanel.setVisibility(View.GONE);
		}
	}

	private void showHelpPages() {
		View arrow = (View) findViewById(R.id.women_chat_arrow);
		arrow.setBackgroundResource(R.drawable.help_dialog_arrow_left);
		View chatPanel = (View) findViewById(R.id.women_chat_content);
		chatPanel.setBackgroundResource(R.drawable.help_dialog_left);
		helpShowing = true;
		// All room buttons are hidden first. Only rows that get a help title are shown again.
		for (int i = 0; i < chatRoomIds.length; i++) {
			chatRoomButtons[i].setVisibility(View.GONE);
		}
		int counter = 0;
		// Fills at most chatRoomIds.length rows. chatRoomNames and chatRoomIcons are sized from
		// other arrays, so each of them needs at least as many entries as the rows filled here.
		for (int i = 0; i < helpTitleIds.length; i++) {
			chatRoomNames[i].setText(getResources().getString(helpTitleIds[i]));
			chatRoomIcons[i].setVisibility(View.GONE);
			chatRoomButtons[i].setVisibility(View.VISIBLE);
			// The index is copied into a final local, so each listener keeps its own row.
			final int index = i;
			chatRoomButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showHelpBubble(index, false);
				}
			});
			counter++;
			if (counter >= chatRoomIds.length) {
				break;
			}
		}
		if (isFirstHelpPage) {
			showGreeting(R.string.women_chat_help);
		} else {
			showGreeting(R.string.women_chat_help_next);
		}
		backButton3.setText(getResources().getString(R.string.women_chat_help_back));
		// Later openings show the "next" greeting until hideRewardOverlay sets the flag back to
		// true.
		isFirstHelpPage = false;
		backButton3.setOnClickListener(backClickListener2);
		chatRoomsHeader.setVisibility(View.GONE);
		actionPanel.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
		chatsView.setVisibility(View.VISIBLE);
		retryPanel.setVisibility(View.GONE);
		contentPanel.setVisibility(View.GONE);
		bannerView.setVisibility(View.GONE);
		extraView.setVisibility(View.GONE);
		if (rightPanel.getVisibility() == View.GONE) {
			View bg = findViewById(R.id.layout_women_bg);
			// On first open, tapping the dim background acts like the back button.
			bg.setOnClickListener(backClickListener2);
			bg.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			bg.setVisibility(View.VISIBLE);

			rightPanel.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
			rightPanel.setVisibility(View.VISIBLE);
		} else {
			fadeInWomenChat();
		}
	}

	private boolean isFirstLaunch() {
		SharedPreferences prefs = getSharedPreferences("app_start", MODE_PRIVATE);
		// Returns true when the key is missing, so a fresh install counts as a first launch.
		return prefs.getBoolean("first_time", true);
	}

	private void markFirstLaunchDone() {
		SharedPreferences prefs = getSharedPreferences("app_start", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// clear() wipes every other key in the app_start file before the flag is written.
		editor.clear();
		editor.putBoolean("first_time", false);
		editor.apply();
	}

	/**
	 * Each login helper is given the result only when it exists. Both are given every result,
	 * whatever the request code.
	 */
	protected void forwardActivityResult(int requestCode, int resultCode, Intent data) {
		if (facebookLogin != null) {
			facebookLogin.onActivityResult(requestCode, resultCode, data);
		}
		if (dataStore != null) {
			dataStore.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helpers get the result before the framework handling in super.
		forwardActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {

		// Back first cancels a pending session request and returns to the main screen. Only after
		// that does it close an overlay, and otherwise it follows screenState.
		if (isExitPending) {
			SessionManager.cancelRequest();
			transitioning = false;
			isExitPending = false;
			showMainScreen();
		} else if (helpShowing) {
			if (isAutoCycling) {
				// Clearing the flag ends the worker loop in startWelcomeCycle on its next tick.
				isAutoCycling = false;
				hideRewardOverlay();
			} else {
				hideRewardOverlay();
			}
		} else {
			isHelpVisible = false;
			// screenState values -1 and 0 exit the app. Values 1 to 4 and 6 go to the main screen.
			// 5, 7, 8 and 9 take their own routes. Any other value ignores back.
			switch (screenState) {
				case -1:
					exitApp();
					break;
				case 0:
					exitApp();
					break;
				case 1:
					showMainScreen();
					break;
				case 2:
					showMainScreen();
					break;
				case 3:
					showMainScreen();
					break;
				case 4:
					showMainScreen();
					break;
				case 5:
					exitToMainMenu();
					break;
				case 6:
					showMainScreen();
					break;
				case 7:
					transitionToMultiplayerMenu();
					break;
				case 8:
					hideToMainMenu();
					break;
				case 9:
					transitionToMultiplayerMenu();
					break;
				default:
					break;
			}
		}
	}
}
