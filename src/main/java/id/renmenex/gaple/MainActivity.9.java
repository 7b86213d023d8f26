package id.renmenex.gaple;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.model2.TimingSettings;
import id.jaltavik.library.network.WifiUtils;
import java.net.InetAddress;

import org.json.JSONArray;

public class MainActivity extends Activity
{
	private View googleButton;
	private View dividerView;
	private View backButton;

	private ImageView loadingIcon;
	private ImageView facebookIcon;
	private ImageView googleIcon;
	private ImageView backIcon;
	private ImageView menuIcon;
	private ImageView avatarIcon;

	private InterstitialAdManager adManager;
	private float dialogScale;

	private TextView titleText;
	private TextView devText;
	private TextView domainText;
	private TextView facebookLabel;
	private TextView facebookHint;
	private TextView googleLabel;
	private TextView googleHint;
	private TextView backLabel;
	private TextView backHint;

	private TextView connectionNoButton;
	private TextView roomBackButton;
	private TextView helpBackButton;

	private View.OnClickListener roomListClick;
	private View.OnClickListener topUsersClick;
	private View.OnClickListener connectionErrorClick;
	private View.OnClickListener topUserBackListener;
	private View.OnClickListener closeRoomListener;
	private View.OnClickListener helpListener;

	private JSONArray chatRooms;

	private View chatArrowView;
	private View chatContentView;
	private TextView chatMessageText;
	private View chatHeaderView;
	private View chatAnswerView;
	private View chatWelcomeView;
	private View chatDialogView;
	private View chatRoomView;
	private View chatTableView;
	private View chatTopUserView;
	private View chatHelpView;
	private View tableAutoKey;
	private TextView tableEnterKey;
	private TextView connectionYesButton;

	private String menuTitle;
	private String menuDeveloper;
	private String menuDomain;
	private String facebookText;
	private String googleText;
	private String backText;
	private String backHintText;

	private View.OnClickListener facebookClick;
	private View.OnClickListener googleClick;
	private View.OnClickListener backClick;

	private Handler handler;

	private View menuView;
	private View headerView;
	private View footerView;
	private View topPanel1;
	private View topPanel2;
	private View topPanel3;
	private View bottomPanel1;
	private View bottomPanel2;
	private View bottomPanel3;
	private View facebookButton;

	private boolean transitioning = false;
	private int screenState = 0;
	private int animationsDone = 0;
	private int animationsTotal = 0;
	private int playerCount = 2;
	private int gameMode = 1;
	private int handSize = 6;
	private int bonus = 25;
	private int timeLimit = 50;
	private int bettingLevel = 7;
	private boolean fromWelcome = true;

	private View[] chatRoomButtons = new View[chatRoomIds.length];
	private TextView[] chatRoomNames = new TextView[chatRoomTitleIds.length];
	private TextView[] chatRoomCoins = new TextView[chatRoomCoinIds.length];
	private View[] chatRoomIcons = new View[chatRoomLayoutIds.length];
	private int tableNumber = 0;
	private View[] topUserViews = new View[topUserIds.length];
	private ImageView[] topUserImages = new ImageView[topUserImageIds.length];
	private TextView[] topUserNames = new TextView[topUserNameIds.length];
	private TextView[] topUserExps = new TextView[topUserExpIds.length];
	private ImageView[] topUserStars = new ImageView[topUserStarIds.length];

	/**
	 * Slides every visible top and bottom panel off screen, then calls afterSlideOut with
	 * targetState once all of them have finished.
	 */
	private void slideOutPanels(final int targetState)
	{
		// Re-entry guard: while a transition runs, further taps are ignored. The flag is cleared
		// only at the end of showMenuPanels or after the ad callback in showLoadingThenConnect, so
		// a path that never reaches one of those leaves every later transition blocked.
		if (transitioning) return;
		transitioning = true;

		// Both counters are fields shared by every transition, which is why only one transition
		// may be in flight at a time.
		animationsDone = 0;
		animationsTotal = 0;

		// The total must be counted before any panel is hidden, because hiding a panel changes the
		// visibility checks that follow.
		if (topPanel1.getVisibility() == View.VISIBLE) animationsTotal++;
		if (topPanel2.getVisibility() == View.VISIBLE) animationsTotal++;
		if (topPanel3.getVisibility() == View.VISIBLE) animationsTotal++;
		if (bottomPanel1.getVisibility() == View.VISIBLE) animationsTotal++;
		if (bottomPanel2.getVisibility() == View.VISIBLE) animationsTotal++;
		if (bottomPanel3.getVisibility() == View.VISIBLE) animationsTotal++;

		if (animationsTotal > 0)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				// All panels share this one listener, and afterSlideOut runs once, when the last
				// animation ends. With three visible panels it runs on the third callback.
				public void onAnimationEnd(Animation animation)
				{
					animationsDone++;
					if (animationsDone == animationsTotal)
					{
						afterSlideOut(targetState);
					}
				}
			};

			if (topPanel1.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				topPanel1.setAnimation(anim);
				// The panel is marked GONE at once, and the attached animation still plays the
				// slide out. This is why the counting loop above has to run first.
				topPanel1.setVisibility(View.GONE);
			}
			if (topPanel2.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				topPanel2.setAnimation(anim);
				topPanel2.setVisibility(View.GONE);
			}
			if (topPanel3.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				topPanel3.setAnimation(anim);
				topPanel3.setVisibility(View.GONE);
			}
			if (bottomPanel1.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
				anim.setAnimationListener(listener);
				bottomPanel1.setAnimation(anim);
				bottomPanel1.setVisibility(View.GONE);
			}
			if (bottomPanel2.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
				anim.setAnimationListener(listener);
				bottomPanel2.setAnimation(anim);
				bottomPanel2.setVisibility(View.GONE);
			}
			if (bottomPanel3.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
				anim.setAnimationListener(listener);
				bottomPanel3.setAnimation(anim);
				bottomPanel3.setVisibility(View.GONE);
			}
		}
		else
		{
			// If nothing is visible there is nothing to wait for, so the next step runs right
			// away.
			afterSlideOut(targetState);
		}
	}

	/**
	 * Shows the main menu. It stops the server search, resets the header and button texts, then
	 * slides back in every panel that is GONE. The transitioning flag is released when those
	 * animations end.
	 */
	private void showMenuPanels()
	{
		stopServerSearch();
		loadingIcon.setVisibility(View.GONE);
		titleText.setText(menuTitle);
		devText.setText(menuDeveloper);
		domainText.setText(menuDomain);
		titleText.setVisibility(View.VISIBLE);
		devText.setVisibility(View.VISIBLE);
		domainText.setVisibility(View.VISIBLE);
		facebookButton.setVisibility(View.VISIBLE);
		facebookButton.setOnClickListener(facebookClick);

		facebookIcon.setImageResource(R.mipmap.ic_facebook);
		facebookLabel.setText(facebookText);
		facebookHint.setVisibility(View.GONE);

		googleButton.setVisibility(View.VISIBLE);
		googleButton.setOnClickListener(googleClick);
		googleIcon.setImageResource(R.mipmap.ic_google);
		googleLabel.setText(googleText);
		googleHint.setVisibility(View.GONE);

		dividerView.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(backClick);
		backIcon.setImageResource(R.mipmap.ic_back);
		backLabel.setText(backText);
		backHint.setText(backHintText);
		backHint.setVisibility(View.VISIBLE);

		animationsDone = 0;
		animationsTotal = 0;

		// the third bottom panel is not brought back here
		if (topPanel1.getVisibility() == View.GONE) animationsTotal++;
		if (topPanel2.getVisibility() == View.GONE) animationsTotal++;
		if (topPanel3.getVisibility() == View.GONE) animationsTotal++;
		if (bottomPanel1.getVisibility() == View.GONE) animationsTotal++;
		if (bottomPanel2.getVisibility() == View.GONE) animationsTotal++;

		// When no panel is hidden, the flag is cleared right away so the menu stays usable.
		if (animationsTotal > 0)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation)
				{
					animationsDone++;
					if (animationsDone == animationsTotal)
					{
						// This is one of the two places that end a transition started by
						// slideOutPanels or slideOutThenShowLoading.
						transitioning = false;
					}
				}
			};

			if (topPanel1.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(listener);
				topPanel1.setAnimation(anim);
				topPanel1.setVisibility(View.VISIBLE);
			}
			if (topPanel2.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(listener);
				topPanel2.setAnimation(anim);
				topPanel2.setVisibility(View.VISIBLE);
			}
			if (topPanel3.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
				anim.setAnimationListener(listener);
				topPanel3.setAnimation(anim);
				topPanel3.setVisibility(View.VISIBLE);
			}
			if (bottomPanel1.getVisibility() == View.GONE)
			{
				// The first bottom panel slides in with the third in-animation. Each bottom panel
				// uses its own animation resource, so the pairing differs from the slide-out
				// order.
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_3);
				anim.setAnimationListener(listener);
				bottomPanel1.setAnimation(anim);
				bottomPanel1.setVisibility(View.VISIBLE);
			}
			if (bottomPanel2.getVisibility() == View.GONE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_in_2);
				anim.setAnimationListener(listener);
				bottomPanel2.setAnimation(anim);
				bottomPanel2.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			transitioning = false;
		}
	}

	/**
	 * Shows the loading header in topPanel3. When it has slid in, the method waits 1.5 s, shows an
	 * interstitial ad, and opens the multiplayer server only after the ad reports it has finished.
	 */
	private void showLoadingThenConnect(final int mode)
	{
		stopServerSearch();
		loadingIcon.setVisibility(View.VISIBLE);
		titleText.setText(resourceText(R.string.menu_loading));
		devText.setText(resourceText(R.string.dev));
		domainText.setText(resourceText(R.string.domain));
		titleText.setVisibility(View.VISIBLE);
		devText.setVisibility(View.VISIBLE);
		domainText.setVisibility(View.VISIBLE);

		Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_in);
		anim.setAnimationListener(new Animation.AnimationListener()
		{
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationEnd(Animation animation)
			{
				// The 1500 ms delay keeps the loading screen visible before the ad covers it.
				handler.postDelayed(new Runnable()
				{
					public void run()
					{
						adManager.showAd(new InterstitialAdManager.AdCallback()
						{
							public void onFinished()
							{
								// The flag stays set until the ad has finished, so no other
								// transition can start while the ad or the connection is pending.
								openMultiPlayerServer(mode);
								transitioning = false;
							}
						});
					}
				}, 1500L);
			}
		});

		topPanel3.setAnimation(anim);
		topPanel3.setVisibility(View.VISIBLE);
	}

	private void fadeInWomenChat()
	{
		chatArrowView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		chatArrowView.setVisibility(View.VISIBLE);

		chatContentView.setAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
		chatContentView.setVisibility(View.VISIBLE);
	}

	/**
	 * Same slide-out counting as slideOutPanels, except the final step is the loading screen for
	 * the given mode.
	 */
	private void slideOutThenShowLoading(final int mode)
	{
		if (transitioning) return;
		transitioning = true;

		animationsDone = 0;
		animationsTotal = 0;

		if (topPanel1.getVisibility() == View.VISIBLE) animationsTotal++;
		if (topPanel2.getVisibility() == View.VISIBLE) animationsTotal++;
		if (topPanel3.getVisibility() == View.VISIBLE) animationsTotal++;
		if (bottomPanel1.getVisibility() == View.VISIBLE) animationsTotal++;
		if (bottomPanel2.getVisibility() == View.VISIBLE) animationsTotal++;
		if (bottomPanel3.getVisibility() == View.VISIBLE) animationsTotal++;

		if (animationsTotal > 0)
		{
			Animation.AnimationListener listener = new Animation.AnimationListener()
			{
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}

				public void onAnimationEnd(Animation animation)
				{
					animationsDone++;
					if (animationsDone == animationsTotal)
					{
						showLoadingThenConnect(mode);
					}
				}
			};

			if (topPanel1.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				topPanel1.setAnimation(anim);
				topPanel1.setVisibility(View.GONE);
			}
			if (topPanel2.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				topPanel2.setAnimation(anim);
				topPanel2.setVisibility(View.GONE);
			}
			if (topPanel3.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
				anim.setAnimationListener(listener);
				topPanel3.setAnimation(anim);
				topPanel3.setVisibility(View.GONE);
			}
			if (bottomPanel1.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
				anim.setAnimationListener(listener);
				bottomPanel1.setAnimation(anim);
				bottomPanel1.setVisibility(View.GONE);
			}
			if (bottomPanel2.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
				anim.setAnimationListener(listener);
				bottomPanel2.setAnimation(anim);
				bottomPanel2.setVisibility(View.GONE);
			}
			if (bottomPanel3.getVisibility() == View.VISIBLE)
			{
				Animation anim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
				anim.setAnimationListener(listener);
				bottomPanel3.setAnimation(anim);
				bottomPanel3.setVisibility(View.GONE);
			}
		}
		else
		{
			showLoadingThenConnect(mode);
		}
	}

	/**
	 * Looks up the women-chat views and wires their buttons. The table keypad digits 0 to 9 and
	 * delete all edit tableNumber.
	 */
	private void bindWomenChatViews()
	{
		chatArrowView = findViewById(R.id.women_chat_arrow);
		chatContentView = findViewById(R.id.women_chat_content);
		chatHeaderView = findViewById(R.id.layout_women_header);
		chatMessageText = (TextView) findViewById(R.id.women_chat_message);
		chatAnswerView = findViewById(R.id.women_chat_answer);
		chatWelcomeView = findViewById(R.id.women_chat_welcome);
		chatDialogView = findViewById(R.id.women_chat_dialog);
		chatRoomView = findViewById(R.id.women_chat_room);
		chatTableView = findViewById(R.id.women_chat_table);
		chatTopUserView = findViewById(R.id.women_chat_top_user);
		chatHelpView = findViewById(R.id.women_chat_help_content);

		roomListClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// fromWelcome records whether the chat was opened from the menu button (true) or
				// from one of the other welcome buttons (false).
				fromWelcome = false;
				loadRoomList();
			}
		};

		topUsersClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				fromWelcome = false;
				loadTopUsers();
			}
		};

		connectionErrorClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				fromWelcome = false;
				showConnectionError();
			}
		};

		View.OnClickListener menuClick = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				fromWelcome = true;
				showMainMenu();
			}
		};

		findViewById(R.id.women_chat_welcome_button_1).setOnClickListener(roomListClick);
		findViewById(R.id.women_chat_welcome_button_2).setOnClickListener(topUsersClick);
		findViewById(R.id.women_chat_welcome_button_3).setOnClickListener(menuClick);
		findViewById(R.id.women_chat_welcome_button_4).setOnClickListener(connectionErrorClick);

		// The room and top-user arrays were sized from their id arrays, and this loop indexes all
		// of them by the same i. The id arrays must therefore have equal lengths.
		for (int i = 0; i < chatRoomIds.length; i++)
		{
			chatRoomButtons[i] = findViewById(chatRoomIds[i]);
			chatRoomNames[i] = (TextView) findViewById(chatRoomTitleIds[i]);
			chatRoomCoins[i] = (TextView) findViewById(chatRoomCoinIds[i]);
			chatRoomIcons[i] = findViewById(chatRoomLayoutIds[i]);
		}

		connectionYesButton = (TextView) findViewById(R.id.women_chat_dialog_yes);
		connectionNoButton = (TextView) findViewById(R.id.women_chat_dialog_no);
		tableEnterKey = (TextView) findViewById(R.id.women_chat_table_key_enter);
		tableAutoKey = findViewById(R.id.women_chat_table_key_auto);

		topUserBackListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				hideRewardOverlay();
			}
		};

		helpBackButton = (TextView) findViewById(R.id.women_chat_help_content_back);
		helpListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				showHelpPages();
			}
		};

		closeRoomListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				closeChatRoom();
			}
		};

		roomBackButton = (TextView) findViewById(R.id.women_chat_room_back);
		findViewById(R.id.women_chat_top_user_back).setOnClickListener(topUserBackListener);
		findViewById(R.id.women_chat_table_back).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					// Returns to the room list using the chatRooms array last loaded.
					showChatRooms(chatRooms);
				}
			});

		for (int i = 0; i < topUserIds.length; i++)
		{
			topUserViews[i] = findViewById(topUserIds[i]);
			topUserImages[i] = (ImageView) findViewById(topUserImageIds[i]);
			topUserNames[i] = (TextView) findViewById(topUserNameIds[i]);
			topUserExps[i] = (TextView) findViewById(topUserExpIds[i]);
			topUserStars[i] = (ImageView) findViewById(topUserStarIds[i]);
		}

		findViewById(R.id.women_chat_table_key_0).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(0);
				}
			});
		findViewById(R.id.women_chat_table_key_1).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(1);
				}
			});
		findViewById(R.id.women_chat_table_key_2).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(2);
				}
			});
		findViewById(R.id.women_chat_table_key_3).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(3);
				}
			});
		findViewById(R.id.women_chat_table_key_4).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(4);
				}
			});
		findViewById(R.id.women_chat_table_key_5).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(5);
				}
			});
		findViewById(R.id.women_chat_table_key_6).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(6);
				}
			});
		findViewById(R.id.women_chat_table_key_7).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(7);
				}
			});
		findViewById(R.id.women_chat_table_key_8).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(8);
				}
			});
		findViewById(R.id.women_chat_table_key_9).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					appendDigit(9);
				}
			});
		findViewById(R.id.women_chat_table_key_del).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					deleteLastDigit();
				}
			});
	}

	private void connectIfNetworkAvailable(int mode)
	{
		InetAddress ip = WifiUtils.getIpAddress(this);
		boolean connected = ip != null
			&& !ip.getHostAddress().equals("0.0.0.0")
			&& !ip.getHostAddress().equals("127.0.0.1");

		if (!connected)
		{
			// With no Wi-Fi address, the connection menu is shown. If a Wi-Fi address exists but
			// no usable IP, only an error toast appears.
			if (!WifiUtils.hasWifiAddress((Context) this))
			{
				showConnectionMenu();
			}
			else
			{
				showToast(resourceText(R.string.menu_error_network));
			}
			return;
		}

		slideOutThenShowLoading(mode);
	}

	/**
	 * Removes the last decimal digit of the table number by cutting its string form. For example,
	 * 123 becomes 12, 45 becomes 4, and 7 becomes 0. Zero is left as it is.
	 */
	private void deleteLastDigit()
	{
		if (tableNumber > 0)
		{
			if (tableNumber < 10)
			{
				tableNumber = 0;
			}
			else if (tableNumber < 100)
			{
				tableNumber = Integer.parseInt(String.valueOf(String.valueOf(tableNumber).charAt(0)));
			}
			else if (tableNumber < 1000)
			{
				tableNumber = Integer.parseInt(String.valueOf(String.valueOf(tableNumber).charAt(0))
						+ String.valueOf(String.valueOf(tableNumber).charAt(1)));
			}
			else
			{
				tableNumber = Integer.parseInt(String.valueOf(String.valueOf(tableNumber).charAt(0))
						+ String.valueOf(String.valueOf(tableNumber).charAt(1))
						+ String.valueOf(String.valueOf(tableNumber).charAt(2)));
			}
			updateTableNumber();
		}
	}

	/**
	 * Launches single-player with the rule set from SessionManager and a coin value taken from the
	 * player's balance. The dialog scale is passed along as well.
	 */
	private void startSinglePlayer(int playerCount)
	{
		Intent intent = new Intent(this, SinglePlayerActivity.class);
		intent.putExtra("total_player", playerCount);
		intent.putExtra("game_rules", SessionManager.loadConfig(this).toJson());

		TimingSettings settings = new TimingSettings();

		if (SessionManager.hasValidSession(getBaseContext()))
		{
			int coinCount = SessionManager.getSession(getBaseContext()).coinCount;
			// Coin tiers use strict comparisons. A balance above 1000 gives 100, 101 to 1000 gives
			// 10, and anything lower gives 1. Exactly 1000 therefore gets 10, and exactly 100 gets
			// 1.
			if (coinCount > 1000)
			{
				settings.setCoin(100);
			}
			else if (coinCount > 100)
			{
				settings.setCoin(10);
			}
			else
			{
				settings.setCoin(1);
			}
		}
		else
		{
			// With no valid session, the lowest coin value is used.
			settings.setCoin(1);
		}

		intent.putExtra("game_config", settings.toJson());
		intent.putExtra("scale_dialog", dialogScale);
		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
