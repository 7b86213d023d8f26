package id.renmenex.gaple;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import id.renmenex.gaple.ads.InterstitialAdManager;
import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.RoomInfo;
import id.renmenex.gaple.game.model2.RuleSettings;
import id.renmenex.gaple.game.model2.TimingSettings;
import id.jaltavik.library.dialog.google.GoogleLoginHelper;
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.Validator;
import id.jaltavik.library.image.ImageLoader;
import id.jaltavik.library.network.broadcast.UdpListener;
import id.jaltavik.library.view.CircleProgressBarView;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {

    private int screenState = 0;
    private boolean isConnecting = false;

    private boolean isFirstRun = true;
    private boolean isPaused = false;
    private boolean transitioning = false;

    private int animationsDone = 0;
    private int animationsTotal = 0;

    private View chatRoomsHeader;
    private View actionPanel;
    private View chatsView;
    private View extraView;
    private View errorView;
    private View retryPanel;
    private View contentPanel;
    private View bannerView;
    private ImageLoader imageLoader;
    private ImageView bannerImage;
    private ImageView profileImage;
    private TextView chatStatusText;
    private CircleProgressBarView loadingCircle;
    private Handler handler;
    private float dialogScale;

    private View leftPanel;
    private View rightPanel;
    private View bottomPanel;
    private View bottomPanelAlt;
    private View bottomLeftPanel;
    private View bottomMiddlePanel;
    private View emojiView;
    private View avatarContainer;
    private GoogleLoginHelper dataStore;
    private UdpListener serverDiscovery;
    private InterstitialAdManager chatAdapter;
    private int playerCount = 2;
    private int gameMode = 1;
    private int handSize = 6;
    private int bonus = 25;
    private int timeLimit = 50;
    private int bettingLevel = 7;
    private int chatRoomIndex = 0;
    private int chatRoomOffset = 0;

    /**
     * Plays exit animations on every visible panel and opens the table once the last one ends. The
     * transitioning flag makes repeated taps start only one transition. It is never cleared here.
     */
    private void hidePanelsThenOpen(String server, int table, int totalPlayer, int coinValue) {
        if (!transitioning) {
            transitioning = true;
            // Visible panels are counted before any animation starts, because each block below
            // sets its view to GONE. Counting afterwards would give 0.
            animationsDone = animationsTotal = 0;
            // The count and the animated views must be the same set; otherwise animationsDone
            // never equals animationsTotal and the table never opens.
            if (bottomPanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (leftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rightPanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (emojiView.getVisibility() == View.VISIBLE) animationsTotal++;
            if (bottomLeftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (avatarContainer.getVisibility() == View.VISIBLE) animationsTotal++;
            if (animationsTotal > 0) {
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationsDone++;
                        // The listener is shared, so the open step runs exactly once, when the
                        // final animation ends.
                        if (animationsDone == animationsTotal) {
                            startTableLoading(server, table, totalPlayer, coinValue);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                Animation animation;
                if (bottomPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
                    animation.setAnimationListener(animationListener);
                    bottomPanel.setAnimation(animation);
                    bottomPanel.setVisibility(View.GONE);
                }
                if (leftPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    leftPanel.setAnimation(animation);
                    leftPanel.setVisibility(View.GONE);
                }
                if (rightPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    rightPanel.setAnimation(animation);
                    rightPanel.setVisibility(View.GONE);
                }
                if (emojiView.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    emojiView.setAnimation(animation);
                    emojiView.setVisibility(View.GONE);
                }
                if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    bottomLeftPanel.setAnimation(animation);
                    bottomLeftPanel.setVisibility(View.GONE);
                }
                if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(animationListener);
                    bottomMiddlePanel.setAnimation(animation);
                    bottomMiddlePanel.setVisibility(View.GONE);
                }
                if (avatarContainer.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(animationListener);
                    avatarContainer.setAnimation(animation);
                    avatarContainer.setVisibility(View.GONE);
                }
            } else {
                // When nothing is visible, no animation will call back, so the table opens at
                // once.
                startTableLoading(server, table, totalPlayer, coinValue);
            }
        }
    }

    /**
     * Same as hidePanelsThenOpen, but bottomPanelAlt replaces bottomPanel, and it ends in the
     * multiplayer client load.
     */
    private void hidePanelsThenOpenWithConfig(String secretKey, String ivKey, String serverIp, int serverPort, int totalPlayer, String gameRules, String gameConfig) {
        if (!transitioning) {
            transitioning = true;
            animationsDone = animationsTotal = 0;
            if (leftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (rightPanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (emojiView.getVisibility() == View.VISIBLE) animationsTotal++;
            if (bottomPanelAlt.getVisibility() == View.VISIBLE) animationsTotal++;
            if (bottomLeftPanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (bottomMiddlePanel.getVisibility() == View.VISIBLE) animationsTotal++;
            if (avatarContainer.getVisibility() == View.VISIBLE) animationsTotal++;
            // With no visible panels, loading starts at once, since no animation ending would
            // trigger it.
            if (animationsTotal > 0) {
                Animation.AnimationListener animationListener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationsDone++;
                        if (animationsDone == animationsTotal) {
                            startLoading(secretKey, ivKey, serverIp, serverPort, totalPlayer, gameRules, gameConfig);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                };
                Animation animation;
                if (leftPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    leftPanel.setAnimation(animation);
                    leftPanel.setVisibility(View.GONE);
                }
                if (rightPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    rightPanel.setAnimation(animation);
                    rightPanel.setVisibility(View.GONE);
                }
                if (emojiView.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up_out);
                    animation.setAnimationListener(animationListener);
                    emojiView.setAnimation(animation);
                    emojiView.setVisibility(View.GONE);
                }
                if (bottomPanelAlt.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    bottomPanelAlt.setAnimation(animation);
                    bottomPanelAlt.setVisibility(View.GONE);
                }
                if (bottomLeftPanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_1);
                    animation.setAnimationListener(animationListener);
                    bottomLeftPanel.setAnimation(animation);
                    bottomLeftPanel.setVisibility(View.GONE);
                }
                if (bottomMiddlePanel.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_2);
                    animation.setAnimationListener(animationListener);
                    bottomMiddlePanel.setAnimation(animation);
                    bottomMiddlePanel.setVisibility(View.GONE);
                }
                if (avatarContainer.getVisibility() == View.VISIBLE) {
                    animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down_out_3);
                    animation.setAnimationListener(animationListener);
                    avatarContainer.setAnimation(animation);
                    avatarContainer.setVisibility(View.GONE);
                }
            } else {
                startLoading(secretKey, ivKey, serverIp, serverPort, totalPlayer, gameRules, gameConfig);
            }
        }
    }

    private View[] keyViews = new View[topUserIds.length];
    private ImageView[] keyIcons = new ImageView[topUserImageIds.length];
    private TextView[] topUserNames = new TextView[topUserNameIds.length];
    private TextView[] keyBottomTexts = new TextView[topUserExpIds.length];
    private ImageView[] keyImages = new ImageView[topUserStarIds.length];
    /**
     * Fills the top-user slots from a ranked array. A null array or any exception while reading it
     * shows error state 2. Only the success path returns early.
     */
    private void showTopUsers(JSONArray users) {
        if (users != null) {

            try {

                // All slots are hidden first, so slots left over from a longer earlier list do not
                // stay on screen.
                for (int i = 0; i < topUserIds.length; i++) {
                    keyViews[i].setVisibility(View.GONE);
                }

                if (users.length() > 0) {

                    final RoomInfo userSession = SessionManager.getSession(getBaseContext());
                    // 11 means "not found in the list". The same message covers users ranked
                    // beyond tenth.
                    int yourPlacement = 11;
                    int counter = 0;
                    JSONObject user;
                    for (int i = 0; i < users.length(); i++) {

                        user = users.getJSONObject(i);
                        // Placement is 1-based. It is taken from the array position, even past the
                        // shown slots.
                        if (userSession.roomId.equals(user.getString("uid"))) {
                            yourPlacement = (i + 1);
                        }

                        final int index = i;
                        imageLoader.displayDefault(user.getString("image"), keyIcons[i], new ImageLoader.LoadCallback() {
                            @Override
                            public void onLoading(View view) {
                                keyIcons[index].setImageResource(R.mipmap.user_profile);
                            }

                            @Override
                            public void onLoaded(View view, Bitmap bitmap) {
                                keyIcons[index].setImageBitmap(bitmap);
                            }

                            @Override
                            public void onFailed(View view) {
                                keyIcons[index].setImageResource(R.mipmap.user_profile);
                            }
                        });

                        topUserNames[i].setText(user.getString("name"));

                        int exp = user.getInt("exp");
                        // Users with 0 exp show their coin count instead of a level value.
                        if (exp == 0) {
                            keyImages[i].setImageResource(R.mipmap.ic_coin_small);
                            keyBottomTexts[i].setText(formatNumber(user.getInt("coin")));
                        } else {
                            keyImages[i].setImageResource(R.mipmap.ic_level_small);
                            keyBottomTexts[i].setText(formatNumber(exp));
                        }

                        keyViews[i].setVisibility(View.VISIBLE);
                        counter++;
                        // Stops once every slot is filled. Entries beyond the slot count are not
                        // shown, but entries scanned before the stop still count toward placement.
                        if (counter >= topUserIds.length)
                            break;
                    }

                    // Message tiers: 1st, 2nd–3rd, 4th–5th, 6th–10th, and beyond 10th or absent.
                    if (yourPlacement > 10) {
                        chatStatusText.setText(getResources().getString(R.string.women_chat_top_user_ext));
                    } else if (yourPlacement > 5) {
                        chatStatusText.setText(getResources().getString(R.string.women_chat_top_user_ext1));
                    } else if (yourPlacement > 3) {
                        chatStatusText.setText(getResources().getString(R.string.women_chat_top_user_ext2));
                    } else if (yourPlacement > 1) {
                        chatStatusText.setText(getResources().getString(R.string.women_chat_top_user_ext3));
                    } else {
                        chatStatusText.setText(getResources().getString(R.string.women_chat_top_user_ext4));
                    }

                } else {
                    // An empty list is not an error. It shows its own message.
                    chatStatusText.setText(getResources().getString(R.string.women_chat_top_user_empty));
                }

                chatRoomsHeader.setVisibility(View.VISIBLE);
                actionPanel.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                chatsView.setVisibility(View.GONE);
                retryPanel.setVisibility(View.GONE);
                contentPanel.setVisibility(View.VISIBLE);
                bannerView.setVisibility(View.GONE);
                extraView.setVisibility(View.GONE);
                fadeInWomenChat();

                return;
            } catch (Exception e) {
                e.getMessage();
            }

        }
        showErrorState(2);
    }

    private View[] helpViews = new View[8];
    private TextView[] helpTexts = new TextView[8];
    private ImageView[][] playerImageViews;
    private ArrayList<String> connectedAddresses;
    private ArrayList<JSONObject> connectedUserData;
    /**
     * Binds 8 server slots, each with a title and 4 player images. It then creates the UDP
     * listener that fills them.
     */
    private void initServerList() {

        bottomPanelAlt = findViewById(R.id.layout_list_server);
        loadingCircle = findViewById(R.id.layout_list_server_progress_bar);
        loadingCircle.setCircleBackgroundEnabled(false);
        // -1 is the ARGB int for opaque white.
        loadingCircle.setColorSchemeColors(-1);

        final int[] items = {
                R.id.layout_list_server_1,
                R.id.layout_list_server_2,
                R.id.layout_list_server_3,
                R.id.layout_list_server_4,
                R.id.layout_list_server_5,
                R.id.layout_list_server_6,
                R.id.layout_list_server_7,
                R.id.layout_list_server_8
        };

        final int[] textIds = {
                R.id.layout_list_server_1_text_title,
                R.id.layout_list_server_2_text_title,
                R.id.layout_list_server_3_text_title,
                R.id.layout_list_server_4_text_title,
                R.id.layout_list_server_5_text_title,
                R.id.layout_list_server_6_text_title,
                R.id.layout_list_server_7_text_title,
                R.id.layout_list_server_8_text_title
        };

        final int[][] images = {
                {
                        R.id.layout_list_server_1_p1,
                        R.id.layout_list_server_1_p2,
                        R.id.layout_list_server_1_p3,
                        R.id.layout_list_server_1_p4},
                {
                        R.id.layout_list_server_2_p1,
                        R.id.layout_list_server_2_p2,
                        R.id.layout_list_server_2_p3,
                        R.id.layout_list_server_2_p4},
                {
                        R.id.layout_list_server_3_p1,
                        R.id.layout_list_server_3_p2,
                        R.id.layout_list_server_3_p3,
                        R.id.layout_list_server_3_p4},
                {
                        R.id.layout_list_server_4_p1,
                        R.id.layout_list_server_4_p2,
                        R.id.layout_list_server_4_p3,
                        R.id.layout_list_server_4_p4},
                {
                        R.id.layout_list_server_5_p1,
                        R.id.layout_list_server_5_p2,
                        R.id.layout_list_server_5_p3,
                        R.id.layout_list_server_5_p4},
                {
                        R.id.layout_list_server_6_p1,
                        R.id.layout_list_server_6_p2,
                        R.id.layout_list_server_6_p3,
                        R.id.layout_list_server_6_p4},
                {
                        R.id.layout_list_server_7_p1,
                        R.id.layout_list_server_7_p2,
                        R.id.layout_list_server_7_p3,
                        R.id.layout_list_server_7_p4},
                {
                        R.id.layout_list_server_8_p1,
                        R.id.layout_list_server_8_p2,
                        R.id.layout_list_server_8_p3,
                        R.id.layout_list_server_8_p4}
        };

        for (int i = 0; i < items.length; i++) {
            helpViews[i] = findViewById(items[i]);
        }

        for (int i = 0; i < helpTexts.length; i++) {
            helpTexts[i] = findViewById(textIds[i]);
        }

        // playerImageViews must already be allocated as [8][4] before this runs, because only the
        // inner elements are assigned here.
        for (int i = 0; i < images.length; i++) {
            for (int j = 0; j < images[i].length; j++) {
                playerImageViews[i][j] = findViewById(images[i][j]);
            }
        }

        // Servers announce themselves over UDP: a header packet gives the chunk count,
        // then the encrypted payload arrives in numbered chunks per sender address.
        serverDiscovery = new UdpListener(this, new UdpListener.UdpListenerCallback() {
            private ArrayList<String> addresses = new ArrayList<>();
            private ArrayList<String> headers = new ArrayList<>();
            private ArrayList<Integer> lengths = new ArrayList<>();
            private ArrayList<HashMap<Integer, String>> chunks = new ArrayList<>();

            private void removeEntry(int index) {
                addresses.remove(index);
                headers.remove(index);
                lengths.remove(index);
                chunks.remove(index);
            }

            @Override
            public void onListening(InetAddress broadcastAddress, int port) {
                // Partial reassembly state is discarded whenever listening (re)starts, so chunks
                // from an earlier session never mix with new ones.
                addresses.clear();
                headers.clear();
                lengths.clear();
                chunks.clear();
            }

            // Each sender is tracked by its address. Its first packet must be a header with
            // "header" and "length"; every later packet is a chunk that must carry a "p" starting
            // with that header.
            @Override
            public void onPacketReceived(DatagramPacket packet) {
                final String ip = packet.getAddress().getHostAddress();
                final int ipIndex = addresses.indexOf(ip);
                if (ipIndex == -1) {
                    // Any packet that fails to parse, or has a negative length, is ignored, so
                    // this address stays untracked until a valid header arrives.
                    String header, json = new String(packet.getData());
                    int length;
                    try {
                        JSONObject jo = new JSONObject(json);
                        header = jo.getString("header");
                        length = jo.getInt("length");
                        // A length of 0 is accepted but can never complete, because the join loop
                        // below gives an empty string for it. Such an entry stays until a bad
                        // chunk from the same address drops it.
                        if (length >= 0) {
                            addresses.add(ip);
                            headers.add(header);
                            lengths.add(length);
                            chunks.add(new HashMap<Integer, String>());
                        }
                    } catch (Exception e) {
                        e.getMessage();
                    }
                } else {
                    String header = headers.get(ipIndex);
                    String json = new String(packet.getData());
                    String partial;
                    int index;
                    try {
                        JSONObject jo = new JSONObject(json);
                        partial = jo.getString("p");
                        // A prefix mismatch, an out-of-range index or a parse failure removes the
                        // entry, so the next packet from this address is read as a new header.
                        if (partial.startsWith(header)) {
                            index = jo.getInt("i");
                            json = jo.getString("d");
                            final int length = lengths.get(ipIndex);
                            // Chunk indices must lie in [0, length). For length 3, only 0, 1 and 2
                            // are stored.
                            if (index < 0 || index >= length) {
                                removeEntry(ipIndex);
                                return;
                            }
                            HashMap<Integer, String> _chunks = chunks.get(ipIndex);
                            // A repeated index overwrites the earlier chunk, and chunks may arrive
                            // in any order.
                            _chunks.put(index, json);
                            json = "";
                            // Chunks are joined in index order. If any of 0..length-1 is still
                            // missing or empty, json is reset to empty and the code waits for more
                            // packets. For example, with length 3 and only chunks 0 and 2
                            // received, nothing is decrypted yet.
                            for (int k = 0; k < length; k++) {
                                String chunk = _chunks.get(k);
                                if (Validator.isEmpty(chunk)) {
                                    json = "";
                                    break;
                                } else {
                                    json += chunk;
                                }
                            }
                            if (!Validator.isEmpty(json)) {
                                try {
                                    final String plainJson = Crypto.decrypt(
                                            json,
                                            "YOUR_SECRET_KEY_",
                                            "YOUR_IV_KEY_HERE");
                                    // The connected lists and the server list views are changed
                                    // only on the UI thread. Sender state stays on the listener
                                    // callback.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                int position = connectedAddresses.indexOf(ip);
                                                // A known address has its data replaced in place, so
                                                // it keeps its slot in the list.
                                                if (position != -1) {
                                                    connectedUserData.set(position, new JSONObject(plainJson));
                                                    refreshServerList();
                                                } else {
                                                    // The cap of 8 matches the eight server slots set up
                                                    // in initServerList. Further servers are dropped
                                                    // until the list changes.
                                                    if (connectedAddresses.size() < 8) {
                                                        connectedAddresses.add(ip);
                                                        connectedUserData.add(new JSONObject(plainJson));
                                                        refreshServerList();
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.getMessage();
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                                // The entry is removed whether decryption succeeded or threw, so
                                // the next announcement from this address starts again with a
                                // header.
                                removeEntry(ipIndex);
                            }
                        } else {
                            removeEntry(ipIndex);
                        }
                    } catch (Exception e) {
                        removeEntry(ipIndex);
                    }
                }
            }

            @Override
            public void onError(String error) {

            }

            @Override
            public void onStopped() {
                // Partial state is cleared on stop for the same reason.
                addresses.clear();
                headers.clear();
                lengths.clear();
                chunks.clear();
            }
        });
    }

    /**
     * Replaces "[A]" in the given string resource with a time-of-day word, and "[A+]" with the
     * same word capitalised.
     */
    private void showGreeting(int text) {
        String s = getResources().getString(text),
                name, name2;
        // Locale.US keeps the hour in ASCII digits so that parseInt can read it.
        SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.US);
        Date currentDate = new Date();
        int hour = Integer.parseInt(sdf.format(currentDate));
        // Ranges: 1–9 pagi, 10–14 siang, 15–17 sore. Both 18–23 and hour 0 fall to malam.
        if (hour > 0 && hour < 10) {
            name = getResources().getString(R.string.pagi);
            // Each word resource must be non-empty, because chars[0] is read directly.
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            name2 = new String(chars);
        } else if (hour > 9 && hour < 15) {
            name = getResources().getString(R.string.siang);
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            name2 = new String(chars);
        } else if (hour > 14 && hour < 18) {
            name = getResources().getString(R.string.sore);
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            name2 = new String(chars);
        } else {
            name = getResources().getString(R.string.malam);
            char[] chars = name.toCharArray();
            chars[0] = Character.toUpperCase(chars[0]);
            name2 = new String(chars);
        }
        chatStatusText.setText(s.replace("[A]", name).replace("[A+]", name2));
    }

    /**
     * Online tables always start with default rules. Only the coin value is carried, inside the
     * timing config.
     */
    private void openPlayOnline(String server, int table, int totalPlayer, int coin) {
        Intent intent = new Intent(this, PlayOnlineActivity.class);
        intent.putExtra("server", server);
        intent.putExtra("table", table);
        intent.putExtra("total_player", totalPlayer);
        intent.putExtra("game_rules", new RuleSettings().toJson());
        TimingSettings gc = new TimingSettings();
        gc.setCoin(coin);
        intent.putExtra("game_config", gc.toJson());
        intent.putExtra("scale_dialog", dialogScale);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Keys and rules are passed through unchanged to the client activity.
     */
    private void openMultiPlayerClient(String secretKey, String ivKey, String serverIp, int serverPort, int totalPlayer, String gameRules, String gameConfig) {
        Intent intent = new Intent(this, MultiPlayerClientActivity.class);
        intent.putExtra("secret_key", secretKey);
        intent.putExtra("iv_key", ivKey);
        intent.putExtra("server_ip", serverIp);
        intent.putExtra("server_port", serverPort);
        intent.putExtra("total_player", totalPlayer);
        intent.putExtra("game_rules", gameRules);
        intent.putExtra("game_config", gameConfig);
        intent.putExtra("scale_dialog", dialogScale);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Each field is stored under the setter it is passed to here. Changing this mapping changes
     * what later sessions load.
     */
    private void saveSettings() {
        final RuleSettings settings = new RuleSettings();
        settings.setStartCardRound1(playerCount);
        settings.setStartCardRound(gameMode);
        settings.setStartCardRoundGaple(handSize);
        settings.setValueGaple0Dead(bonus);
        settings.setValueGaple6Dead(timeLimit);
        settings.setChangeRotationIfGaple(isFirstRun);
        settings.setGapleCalculation(bettingLevel);
        SessionManager.saveConfig(getBaseContext(), settings);
    }

    // Appends a typed digit to the current number, rejecting it when the result exceeds the maximum.
    private void appendDigit(int number) {
        // chatRoomIndex is the upper bound. When it has one digit, each key press replaces the
        // value instead of appending.
        if (chatRoomIndex < 10) {
            chatRoomOffset = number;
        } else if (chatRoomIndex < 100) {
            // A current value of 0 is replaced, not appended to, so no leading zero is formed.
            if (chatRoomOffset == 0) {
                chatRoomOffset = number;
            } else {
                // The digit is appended in decimal. With a bound of 125 and a value of 12,
                // pressing 5 gives 125 and is kept, while pressing 6 gives 126 and is ignored.
                int total = Integer.parseInt(String.valueOf(chatRoomOffset) + number);
                if (total > chatRoomIndex)
                    return;
                chatRoomOffset = total;
            }
        } else if (chatRoomIndex < 1000) {
            if (chatRoomOffset == 0) {
                chatRoomOffset = number;
            } else {
                int total = Integer.parseInt(String.valueOf(chatRoomOffset) + number);
                if (total > chatRoomIndex)
                    return;
                chatRoomOffset = total;
            }
        } else {
            if (chatRoomOffset == 0) {
                chatRoomOffset = number;
            } else {
                int total = Integer.parseInt(String.valueOf(chatRoomOffset) + number);
                if (total > chatRoomIndex)
                    return;
                chatRoomOffset = total;
            }
        }
        // This is reached only when the value changed or was replaced. Rejected digits return
        // early without a refresh.
        updateTableNumber();
    }

}
