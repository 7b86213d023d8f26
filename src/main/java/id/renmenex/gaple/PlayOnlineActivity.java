/*
 * Runs an online game table over a Socket.IO connection on top of GameActivity. resetTable reads
 * the server and room from the intent, installs the move, card and game listeners, and seats the
 * local player from the saved session. It then calls joinPlayer, which registers the socket events
 * and starts a TickThread and a MoveQueueThread. Socket callbacks hand UI work to handler and
 * queue incoming moves and leave notices in pendingMessages for the queue thread. The flags busy,
 * betweenRounds, ready and closed are shared among the UI thread, these callbacks and both
 * threads. Local seat 0 is this player; localSeat and serverSeat translate between local and
 * server numbering.
 */
package id.renmenex.gaple;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import id.renmenex.gaple.ads.SessionManager;
import id.renmenex.gaple.game.GameActivity;
import id.renmenex.gaple.game.Point;
import id.renmenex.gaple.game.RoomInfo;
import id.jaltavik.library.util.TextCodec;
import id.jaltavik.library.util.Crypto;
import id.jaltavik.library.util.Validator;

public class PlayOnlineActivity extends GameActivity{
    
  /**
   * Runs outgoing emits and the next-round countdown off the UI thread, with a pool of ten
   * threads.
   */
  private ExecutorService executor;
  private String serverUrl;
  /**
   * Set by deriveKeys once the "d" event names the room. encryptPayload and decryptPayload need
   * both values, which is why the "g" listener waits for them.
   */
  private SecretKeySpec aesKey;
  private IvParameterSpec aesIv;
  private Socket socket;
  private Random random;

  Handler handler;
  /**
   * Given to setCardActionListener only when the local seat's turn comes; a round teardown
   * replaces it with null.
   */
  CardActionListener cardActions;
  /**
   * Counts, per local seat, the ticks since that seat's last chat bubble. TickThread clears the
   * bubble once the count passes messageMillis/tickDelay, which is 1500/150 = 10 ticks.
   */
  int[] idleTicks;
  /**
   * Indexed by local seat minus one, since seat 0 is this player. True marks a player who left
   * mid-round and whose turns the host now plays.
   */
  boolean[] seatLeft;

  /**
   * Both values are in milliseconds: tickDelay is one tick of both worker threads, and
   * messageMillis is how long a chat bubble stays before a follow-up action runs.
   */
  int tickDelay=150,messageMillis=1500;
  
  /**
   * ready is set by a move, draw or pass and consumed by onTurnChanged, which starts the timer
   * only when ready is true.
   */
  boolean ready=true,turnTimerActive=false;
  /**
   * TickThread counts turnCountdown from 100 down to -1, and the same value is shown as the
   * progress of currentTurn.
   */
  int currentTurn=0,turnCountdown=100;
  /**
   * While false, TickThread stops ageing chat bubbles; it is off between onRoundEnd and
   * onRoundSettled.
   */
  boolean idleCheckEnabled=true;


  final void stopTurnTimer(){
      turnTimerActive=false;
  }
  private void enableIdleCheck(){
    idleCheckEnabled=true;
  }

  private void disableIdleCheck(){
    idleCheckEnabled=false;
  }


  /**
   * Prefixes that MoveQueueThread dispatches on; they must match the tags it checks with
   * startsWith.
   */
  private final String moveTag="m";
  private final String leaveTag="o";
  /**
   * Starts as the intent's "table" extra and is replaced by the room the server assigns in "d".
   */
  private int roomId=1;
  /**
   * Salt from the "b" event, used as the RC4 key for the join request.
   */
  private String joinSalt="";

  boolean isHost=false;
  /**
   * Server seat of this client; it stays -1 until the "d" event arrives.
   */
  int mySeat=-1;

  /**
   * Builds the local seat's profile for the server and the other players. Returns null if reading
   * it fails; the "b" listener treats null as a failed join, and the "e" listener treats it as
   * nothing to send.
   */
  private JSONObject createPlayerInfo(){
    JSONObject playerInfo;
    try{
        RoomInfo localPlayer=getPlayerInfo(0);
        playerInfo=new JSONObject();
        playerInfo.put("uid",localPlayer.playerId);
        playerInfo.put("name",localPlayer.displayName);
        playerInfo.put("image",localPlayer.avatarUrl);
        playerInfo.put("level",localPlayer.level);
        playerInfo.put("exp",localPlayer.exp);
        playerInfo.put("coin",localPlayer.coins);
    }
    catch(Exception e){
        playerInfo=null;
    }

    return playerInfo;
  }

    
  private void joinPlayer(){
    // forceNew gives this table its own connection rather than a shared one.
    IO.Options opt=new IO.Options();
    opt.forceNew=true;

    opt.reconnection=true;
    try{
      socket=IO.socket(serverUrl,opt);
    }
    catch(Exception e){
      socket=null;
      closeWithMessage(R.string.multi_player_error_connect_to_server);
      return;
    }

    // Allocated before connecting because the leave and turn handlers index into it.
    seatLeft=new boolean[getPlayerCount()-1];
    for(int i=0;i<seatLeft.length;i++)seatLeft[i]=false;

    socket.connect();
    // Handshake order: on connect the client emits "a". "b" then supplies a salt and receives the
    // RC4-encrypted profile, with the room, as "c". "d" assigns room, seat and host flag and
    // derives the AES keys used for every later payload.
    socket.on("connect", new Emitter.Listener() {
    @Override
      public void call(Object... args) {
        socket.emit("a");
      }
    });
    
    socket.on("b", new Emitter.Listener() {
      private JSONObject playerInfo;
      @Override
      public void call(Object... args) {
        playerInfo=createPlayerInfo();
        if(playerInfo!=null){
          joinSalt=(String) args[0];
          try {
            playerInfo.put("room",roomId);
            // The same salt must key RC4 on both ends.
            socket.emit("c",rc4Crypt(joinSalt,playerInfo.toString()));
            return;
          }
          catch(Exception e){
            e.getMessage();
          }
        }
        // Reached when the profile could not be built or sent.
        handler.post(new Runnable(){
          @Override
          public void run(){
            closeWithMessage(R.string.multi_player_error_connect_to_server);
          }
        });
    }});

    socket.on("d", new Emitter.Listener() {
      private Runnable finishTask= new Runnable(){
        @Override
        public void run(){
          closeWithMessage(R.string.multi_player_error_connect_to_server);
        }
      };
      @Override
      public void call(Object... args) {
        try{
          roomId=(Integer) args[0];
          // Keys are derived before mySeat is set. If any argument has the wrong type, the table
          // closes.
          deriveKeys(roomId);
          mySeat=(Integer) args[1];
          isHost=(Boolean) args[2];
        }
        catch(Exception e){
          handler.post(finishTask);
        }
    }});

    // Another player joined. Unless the event names this client's own seat, the client sends its
    // encrypted profile to that player's uid as "f" and seats the joiner.
    socket.on("e", new Emitter.Listener() {
      private JSONObject playerInfo;
      @Override
      public void call(Object... args) {
        playerInfo=createPlayerInfo();
        if(playerInfo!=null){
          try {
            int seat=(Integer) args[0];
            JSONObject profile=(JSONObject) args[1];
            if(mySeat!=seat){
              socket.emit("f",profile.getString("uid"),encryptPayload(playerInfo.toString()));
              updateSeats(localSeat(seat),profile);
            }
          }
          catch(Exception e){
            e.getMessage();
          }
        }
    }});

    socket.on("g", new Emitter.Listener() {
      private int seat;
      @Override
      public void call(Object... args) {
        // Profiles arrive AES-encrypted, so this waits until "d" has derived the keys, or gives up
        // when the table closes.
        while(aesKey==null || aesIv==null){
          if(closed)return;
          try{Thread.sleep(10);}
          catch(Exception e){e.getMessage();}
        }
        try {
          seat=(Integer) args[0];
          if(mySeat!=seat)updateSeats(localSeat(seat),new JSONObject(decryptPayload((String) args[1])));
        }
        catch(Exception e){e.getMessage();}
    }});

    // First-round deal: the round is marked running and busy, and only the host shuffles and sends
    // the encrypted deck as "j". "q" below does the same for later rounds with "r".
    socket.on("i", new Emitter.Listener() {
      private void dealDeck(){
        betweenRounds=false;
        busy=true;
        if(isHost){
          try{
            socket.emit("j",encryptPayload(shuffleDeck()));
          }
          catch(Exception e){
            e.getMessage();
          }
        }  
      }
      @Override
      public void call(Object... args) {
        dealDeck();
      }
    });

    // Each client rebuilds deck in the host's order from the JSON array of tiles with t and b.
    // Server seat 0 moves first.
    socket.on("k", new Emitter.Listener() {
      private JSONArray cards;
      @Override
      public void call(Object... args) {
        try{
          cards=new JSONArray(decryptPayload((String) args[0]));
          handler.post(new Runnable(){
            @Override
            public void run(){
              try{
                deck.clear();
                for(int i=0;i<cards.length();i++){
                  JSONObject card=cards.getJSONObject(i);
                  Point p=new Point();
                  p.x=card.getInt("t");
                  p.y=card.getInt("b");
                  deck.add(p);
                }
                setCurrentPlayer(localSeat(0));
                resetGame();
              }
              catch(Exception e){e.getMessage();}
            }
          });
        }
        catch(Exception e){e.getMessage();}
    }});

    // A chat line from another seat, shown in that seat's bubble on the UI thread.
    socket.on("o", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        try{
          final int seat=localSeat((Integer) args[0]);
          final String message=decryptPayload((String) args[1]);
          handler.post(new Runnable(){
            @Override
            public void run(){
              sendMessageThen(seat,message,null);
            }
          });
        }
        catch(Exception e){
          e.getMessage();
        }
    }});

    socket.on("q", new Emitter.Listener() {
      private void dealDeck(){
        betweenRounds=false;
        busy=true;
        if(isHost){
          try{
            socket.emit("r",encryptPayload(shuffleDeck()));
          }
          catch(Exception e){
            e.getMessage();
          }
        }
        
      }
      @Override
      public void call(Object... args) {
        dealDeck();
      }
    });

    // Deck for a later round; the between-round dialog is closed before the round starts.
    socket.on("s", new Emitter.Listener() {
      private JSONArray cards;
      @Override
      public void call(Object... args) {
        try{
          cards=new JSONArray(decryptPayload((String) args[0]));
          handler.post(new Runnable(){
            @Override
            public void run(){
              try{
                deck.clear();
                for(int i=0;i<cards.length();i++){
                  JSONObject card=cards.getJSONObject(i);
                  Point p=new Point();
                  p.x=card.getInt("t");
                  p.y=card.getInt("b");
                  deck.add(p);
                }
                dismissGameDialog();
                startNewRound();
              }
              catch(Exception e){e.getMessage();}
            }
          });
        }
        catch(Exception e){e.getMessage();}
    }});

    // Moves are only queued here; MoveQueueThread applies them one at a time.
    socket.on("m", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        try{
          pendingMessages.add(moveTag+decryptPayload((String) args[0]));
        }
        catch(Exception e){e.getMessage();}
    }});

    socket.on("t", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        try{
          // Packs the notice as tag, host server seat, leaver local seat and uid. MoveQueueThread
          // reads both seats as single characters, so each must be one digit.
          pendingMessages.add(leaveTag+args[2]+localSeat((Integer) args[1])+args[0]);
        }
        catch(Exception e){e.getMessage();}
    }});

    // A lost connection ends the table. closeGame removes this listener before disconnecting on
    // purpose.
    socket.on("disconnect", new Emitter.Listener() {
      private Runnable disconnectTask= new Runnable(){
        @Override
        public void run(){
          closeWithMessage(R.string.multi_player_disconnect_from_server);
        }
      };
      @Override
      public void call(Object... args) {
        handler.post(disconnectTask);
    }});

    executor= Executors.newFixedThreadPool(10);
    idleTicks=new int[getPlayerCount()];
    idleTicks[0]=0;
    hidePlayerProgress(0);
    // Every progress bar starts hidden, including the local seat's.
    for(int i=1;i<getPlayerCount();i++){
      idleTicks[i]=0;
      hidePlayerProgress(i);
    }


    // Both threads loop until closed is set and post their UI work to handler.
    Thread tickThread=new Thread(new TickThread(this));
    tickThread.start();

    Thread moveQueueThread=new Thread(new MoveQueueThread(this));
    moveQueueThread.start();
  }

  /**
   * Fills deck with the 28 tiles (i, j) where 0 ≤ i ≤ j ≤ 6, shuffles until the check below
   * passes, and serializes the result for the other clients. Returns null if building the JSON
   * fails.
   */
  private String shuffleDeck(){
    deck.clear();
    for(int i=0;i<7;i++){
      for(int j=i;j<7;j++){
        Point t=new Point();
        t.x=i;
        t.y=j;
        deck.add(t);
      }
    }
    // reshuffle while a hand of seven holds more than four doubles
    boolean reshuffle;
    do{
      Collections.shuffle(deck,new Random(System.nanoTime()));
      int handsChecked=0,doublesInHand=0,tilesInHand=0;
      reshuffle=false;
      for(int i=0;i<deck.size();i++){
        // The check walks consecutive blocks of seven tiles, one per player. The increment runs
        // only for doubles, so the fifth double in a block forces a reshuffle.
        if(deck.get(i).x==deck.get(i).y && ++doublesInHand>4){
          reshuffle=true;
          break;
        }
        tilesInHand++;
        if(tilesInHand>6){
          // After the seventh tile a block is complete and the counters reset. With two players
          // only the first 14 tiles are checked; with four, all 28 are.
          if(++handsChecked==getPlayerCount())break;
          doublesInHand=0;
          tilesInHand=0;
        }
      }
    }while(reshuffle);
    String ret=null;
    try{
        JSONArray cards=new JSONArray();
        for(Point tile:deck){
            JSONObject card=new JSONObject();
            card.put("t",tile.x);
            card.put("b",tile.y);
            cards.put(card);
        }
        ret=cards.toString();
      }
      catch(Exception e){}
    return ret;
  }


  /**
   * Broadcasts a move as "l". The plaintext is the server seat of the moving player followed by
   * JSON with the action code m (0 center, 1 right, 2 left), the tile's t and b, and o, this
   * client's seat. Receivers use o to recognise moves they sent themselves. Example: a client in
   * server seat 2 playing tile (3,5) to the center sends "2" followed by m 0, t 3, b 5, o 2.
   */
  private void sendMove(final int player,final int type,final int top,final int bottom){
    try{
    JSONObject moveJson=new JSONObject();
          moveJson.put("m",type);
          moveJson.put("t",top);
          moveJson.put("b",bottom);
          moveJson.put("o",mySeat);
    final String message=serverSeat(player)+moveJson.toString();
          executor.execute(new Runnable(){
            @Override
            public void run(){
              try{
                socket.emit("l",encryptPayload(message));
              }
              catch(Exception e){e.getMessage();}
            }
          });
      }catch(Exception e){e.getMessage();}
  }

  /**
   * Shows message in the bubble of a local seat and restarts that seat's idle count so the bubble
   * lasts about messageMillis. action runs after the same delay.
   */
  void sendMessageThen(int seat,String message,Runnable action){
    idleTicks[seat]=0;
    sendChatMessage(seat,message);
    if(action!=null)handler.postDelayed(action,messageMillis);
  }

  

  /**
   * Seats a profile on the UI thread and then rechecks seats 1 and up. An empty or missing player
   * id clears that seat; when every seat is filled, it emits "h" through the executor. Seat 0 is
   * never overwritten here.
   */
  private void updateSeats(final int seat,final JSONObject profile){
    handler.post(new Runnable(){
      @Override
      public void run(){
        if(seat!=0){
          try{
            seatPlayerWithImage(
              seat,
              profile.getString("uid"),
              profile.getString("name"),
              profile.getString("image"),
              profile.getInt("level"),
              profile.getInt("exp"),
              profile.getInt("coin"));
          }
          catch(Exception e){
            e.getMessage();
          }
        }
        boolean tableFull=true;
        for(int i=1;i<getPlayerCount();i++){
          RoomInfo seatInfo=getPlayerInfo(i);
          if(seatInfo!=null){
            if(Validator.isEmpty(seatInfo.playerId)){
              clearPlayerSeat(i);
              tableFull=false;
            }
          }
          else {
            clearPlayerSeat(i);
            tableFull=false;
          }
        }

        if(tableFull){
          executor.execute(tableFullTask);
        }
      }
    });
  }

  private Runnable tableFullTask=new Runnable(){
    @Override
    public void run(){
      try{
        socket.emit("h");
      }
      catch(Exception e){e.getMessage();}
    }
  };

  /**
   * Encrypts with AES using the derived key and IV, then turns the bytes into text with TextCodec;
   * decryptPayload undoes the two steps in reverse order. Both need deriveKeys to have run.
   */
  private String encryptPayload(String text)throws Exception{
    return TextCodec.encode(Crypto.encryptWithKeys(text,aesKey,aesIv));
  }

  private String decryptPayload(String payload)throws Exception{
    return Crypto.decryptWithKeys(TextCodec.decode(payload),aesKey,aesIv);
  }
  

  /**
   * Restarts the countdown at 100 for a local seat; TickThread counts it down.
   */
  final void startTurnTimer(final int seat){
    currentTurn=seat;
    turnCountdown=100;
    turnTimerActive=true;
  }

  // derives the AES key and IV from the room id and the server address
  private void deriveKeys(int room)throws Exception{
    // The digest input puts the room id on both sides of the URL, so room 5 gives "5", then the
    // URL, then "5". The digest is stripped of spaces and doubled until it has at least 32
    // characters, and the 16-character key and IV strings are built from it. Every client in the
    // room must produce identical bytes, so any change here breaks decryption between them.
    String keyval=Crypto.md5(String.valueOf(room+serverUrl+room));
    keyval=keyval.replace(" ","");
    keyval=keyval.trim();
    while (keyval.length()<32)
    {
        keyval+=keyval;
    }
    String mkey="", miv="";
    while (mkey.length()<16)
    {
        mkey+=String.valueOf(keyval.charAt(0));
    }
    while (miv.length()<16)
    {
        miv+=String.valueOf(keyval.charAt(0));
    }
    aesKey=new SecretKeySpec(mkey.getBytes("UTF-8"),"AES");
    aesIv=new IvParameterSpec(miv.getBytes("UTF-8"));
  }


  // maps a server seat to the local seat
  final int localSeat(int seat){
    // Rotates server seats so this client lands at 0: for n players, local = (seat − mySeat + n)
    // mod n. Example: with four players and mySeat 1, server seat 0 becomes 3, 2 becomes 1, and 3
    // becomes 2. The own seat and any unlisted pair fall through to 0. With mySeat 0 the numbering
    // is unchanged.
    if(mySeat==0)return seat;
    switch(getPlayerCount()){
      case 2:return seat!=0?0:1;
      case 3:switch(mySeat){
          case 1:
            switch(seat){
              case 0:return 2;
              case 2:return 1;
            }
            break;
          case 2:switch(seat){
              case 0:return 1;
              case 1:return 2;
            }
            break;
        }
        break;
      case 4:switch(mySeat){
          case 1:switch(seat){
              case 0:return 3;
              case 2:return 1;
              case 3:return 2;
            }
            break;
          case 2:switch(seat){
              case 0:return 2;
              case 1:return 3;
              case 3:return 1;
            }
            break;
          case 3:switch(seat){
              case 0:return 1;
              case 1:return 2;
              case 2:return 3;
            }
            break;
        }
        break;
    }
    return 0;
  }

  // maps a local seat back to the server seat
  private int serverSeat(int seat){
    // Inverse rotation: server = (seat + mySeat) mod n. Example: with four players and mySeat 2,
    // local 1 becomes 3, 2 becomes 0, and 3 becomes 1. Local 0 and unlisted pairs return mySeat.
    if(mySeat==0)return seat;
    switch(getPlayerCount()){
      case 2:return seat!=0?0:1;
      case 3:switch(mySeat){
          case 1:
            switch(seat){
              case 1:return 2;
              case 2:return 0;
            }
            break;
          case 2:switch(seat){
              case 1:return 0;
              case 2:return 1;
            }
            break;
        }
        break;
      case 4:switch(mySeat){
          case 1:switch(seat){
              case 1:return 2;
              case 2:return 3;
              case 3:return 0;
            }
            break;
          case 2:switch(seat){
              case 1:return 3;
              case 2:return 0;
              case 3:return 1;
            }
            break;
          case 3:switch(seat){
              case 1:return 0;
              case 2:return 1;
              case 3:return 2;
            }
            break;
        }
        break;
    }
    return mySeat;
  }

  /**
   * RC4. The key schedule permutes 0 to 255 using the salt's code points. Each character of text
   * is then XORed with the next keystream byte, so the same call with the same salt turns
   * ciphertext back into text.
   */
  public String rc4Crypt(String salt,String text){
    int s[] = new int[256];
    for (int i=0;i<256;i++){
        s[i] = i;
    }
    for (int i=0,y=0,temp;i<256;i++){
        y = (y+s[i]+salt.codePointAt(i%salt.length()))%256;
        temp = s[i];
        s[i] = s[y];
        s[y] = temp;
    }
    String ret="";
    int j=0,temp;
    for (int y,z=0,itr=0;itr<text.length();itr++){
        z = (z+1)%256;
        j = (j+s[z])%256;
        temp = s[z];
        s[z] = s[j];
        s[j] = temp;
        y = (s[z]+s[j])%256;
        ret += Character.toString((char)(text.codePointAt(itr)^s[y]));
    }
    return ret;
  }

    /**
     * Sets up the online table. The game closes when there are no extras, no "server" extra, or a
     * "table" value below -1. The Handler is bound to the calling thread's looper, so every later
     * post from sockets and worker threads runs there.
     */
    @Override
    protected void resetTable(){
        super.resetTable();
        Bundle bundle=getIntent().getExtras();
        if(bundle==null){
            showToast(getResources().getString(R.string.multi_player_error_connect_to_server));
            closeGame();
            return;
        }

            serverUrl=bundle.getString("server");
            roomId=bundle.getInt("table");

            if(serverUrl==null || roomId<-1){
                showToast(getResources().getString(R.string.multi_player_error_connect_to_server));
                closeGame();
                return;
            }
            showChatMenu();

             handler=new Handler();
            random=new Random();

            final Resources res=getResources();
            final String firstDoubleHint=res.getString(R.string.default_player_message_harus_balak);
            final String gapleDoubleHint=res.getString(R.string.default_player_message_tadi_gaple);
            final String noZeroSixHint=res.getString(R.string.default_player_message_tidak_boleh_0_dan_6);
            final String mustBeDoubleHint=res.getString(R.string.default_player_message_harus_kartu_balak);
            final String noDoubleHint=res.getString(R.string.default_player_message_tidak_boleh_balak);
            final String passText=res.getString(R.string.game_player_pass);
            final String nextRoundMessage=res.getString(R.string.game_popup_next_message);
            final String nextRoundStarsMessage=res.getString(R.string.game_popup_next_message2);
            final String yesText=res.getString(R.string.game_popup_next_yes);
            final String noText=res.getString(R.string.game_popup_next_no);


            // Moves the game reports for any seat are broadcast with codes 0 center, 1 right and 2
            // left, matching moveTask in MoveQueueThread.
            setMoveListener(new MoveListener() {
                @Override
                public void onChatSent(final String message) {
                    closeChatInput();
                    if (Validator.isEmpty(message)) return;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                socket.emit("n",encryptPayload(message));
                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                    });
                }
                @Override
                public void onCardPlacedCenter(int player, Point card) {
                    stopTurnTimer();
                    sendMove(player,0,card.x,card.y);
                }
                @Override
                public void onCardSelected(Point card) {}
                @Override
                public void onCardSwapped(Point left, Point right) {}
                @Override
                public void onCardPlacedRight(int player, Point card) {
                    stopTurnTimer();
                    sendMove(player,1,card.x,card.y);
                }
                @Override
                public void onCardPlacedLeft(int player, Point card) {
                    stopTurnTimer();
                    sendMove(player,2,card.x,card.y);
                }
            });

            cardActions= new CardActionListener() {
                @Override
                public void onDoubleValueRequired(Point card, int suit) {
                    // Picks a random opponent seat to show the rule hint. nextInt gives 0 to n−1
                    // and 0 is remapped to n−1, so with four players seat 3 shows the hint half
                    // the time.
                    int hintSeat=random.nextInt(getPlayerCount());
                    if(hintSeat==0)hintSeat=getPlayerCount()-1;
                    else if(hintSeat==getPlayerCount())hintSeat=getPlayerCount()-1;
                    // Round one uses firstDoubleHint and later rounds use gapleDoubleHint, each
                    // with [NUM] replaced by the suit.
                    if(getRound()==1){
                        sendMessageThen(hintSeat,firstDoubleHint.replace(
                                "[NUM]",
                                String.valueOf(suit)),
                                null);
                    }
                    else {
                        sendMessageThen(hintSeat,gapleDoubleHint.replace(
                                "[NUM]",
                                String.valueOf(suit)),
                                null);
                    }
                }
                @Override
                public void onDoubleZeroSixForbidden(Point card) {
                    int hintSeat=random.nextInt(getPlayerCount());
                    if(hintSeat==0)hintSeat=getPlayerCount()-1;
                    else if(hintSeat==getPlayerCount())hintSeat=getPlayerCount()-1;
                    sendMessageThen(hintSeat,noZeroSixHint,null);
                }
                @Override
                public void onDoubleRequired(Point card) {
                    int hintSeat=random.nextInt(getPlayerCount());
                    if(hintSeat==0)hintSeat=getPlayerCount()-1;
                    else if(hintSeat==getPlayerCount())hintSeat=getPlayerCount()-1;
                    sendMessageThen(hintSeat,mustBeDoubleHint,null);
                }
                @Override
                public void onDoubleForbidden(Point card) {
                    int hintSeat=random.nextInt(getPlayerCount());
                    if(hintSeat==0)hintSeat=getPlayerCount()-1;
                    else if(hintSeat==getPlayerCount())hintSeat=getPlayerCount()-1;
                    sendMessageThen(hintSeat,noDoubleHint,null);
                }
                @Override
                public void onCardAddedCenter(Point card) {
                    stopTurnTimer();
                        // The local tile is broadcast only if the game accepted it, and the turn
                        // advances before the move is sent.
                        if(playCenterCard(0,card,false)){
                            processTurn();
                            sendMove(0,0,card.x,card.y);
                        }
                }
                @Override
                public void onCardAddedRight(Point card) {
                    stopTurnTimer();
                        if(playRightCard(0,card,false)){
                            processTurn();
                            sendMove(0,1,card.x,card.y);
                        }
                }
                @Override
                public void onCardAddedLeft(Point card) {
                    stopTurnTimer();
                        if(playLeftCard(0,card,false)){
                            processTurn();
                            sendMove(0,2,card.x,card.y);
                        }
                }
            };
            
            setGameEventListener( new GameEventListener(){
                // The endedRound fields carry onRoundEnd's values to settleTask, which runs 3 s
                // later, and on to onRoundSettled.
                private Runnable computerMoveTask=new Runnable(){
                    @Override
                    public void run(){
                        playComputerMove(18);
                    }
                };
                private Runnable processTurnTask=new Runnable(){
                    @Override
                    public void run(){
                        processTurn();
                    }
                };
                private int endedRoundTotalScore=0;
                private int endedRoundLeaveIndex=-1;
                private int endedRoundSecondIndex=-1;
                private Runnable settleTask=new Runnable(){
                    @Override
                    public void run(){
                        settleRound(endedRoundTotalScore,endedRoundSecondIndex);
                    }
                };

                // Tells the server this client is ready for the next round.
                private Runnable readyTask=new Runnable(){
                    @Override
                    public void run(){
                        if(socket!=null)
                            socket.emit("p");
                    }
                };
                // Shared by the dialog buttons and the countdown runnable, so the countdown stops
                // once the player answers.
                private boolean answered=false;

                private View.OnClickListener yesClick= new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        answered=true;
                        dismissGameDialog();
                        trimChatLog();
                        executor.execute(readyTask);
                    }
                };

                private int secondsLeft=5;
                private View.OnClickListener noClick= new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        closeGame();
                    }
                };

                @Override
                public void onRoundStart() {
                    // Uses the deck received from the host; the round stays busy until
                    // onDealFinished.
                    ready=true;
                    betweenRounds=false;
                    busy=true;
                    SessionManager.saveSession(PlayOnlineActivity.this, getPlayerInfo(0));
                    enableIdleCheck();
                    if(setDeck(deck))
                        startFirstTurn();
                    else showToast("Gagal setup kartu");
                }

                @Override
                public void onDealFinished(int round) {
                    ready=true;
                    busy=false;
                    startPlay();
                }

                @Override
                public void onRoundEnd(int totalScore,int leaveIndex,int secondIndex) {
                    // Stops the timer and the idle check and settles after 3000 ms. The leave
                    // index is kept to choose the path in onRoundSettled.
                    busy=true;
                    disableIdleCheck();
                    stopTurnTimer();
                    endedRoundTotalScore=totalScore;
                    endedRoundLeaveIndex=leaveIndex;
                    endedRoundSecondIndex=secondIndex;
                    handler.postDelayed(settleTask,3000);
                }

                @Override
                public void onCardDealt(int player, Point card) {}

                @Override
                public void onRoundSettled(int winner,int runnerUp,int round,int forcedValue,int totalScore,RoomInfo[] players,ArrayList<String> eliminatedSeats) {
                        busy=false;
                        betweenRounds=true;
                        enableIdleCheck();
                        stopTurnTimer();
                        RoomInfo localPlayer=getPlayerInfo(0);
                        int points=0;
                        // Experience gained is 3 for a win when forcedValue is -1, 4 for any other
                        // win, 1 for runner-up, and otherwise 0. The amount also picks the dialog
                        // text below.
                        if(winner==0){
                            if(forcedValue==-1){
                                points=3;
                                localPlayer.exp+=points;
                                setLocalPlayerScore(
                                    localPlayer.level,
                                    localPlayer.exp
                                );
                            }
                            else {
                                points=4;
                                localPlayer.exp+=points;
                                setLocalPlayerScore(
                                    localPlayer.level,
                                    localPlayer.exp
                                );
                            }
                        }
                        else if(runnerUp==0){
                            points=1;
                            localPlayer.exp+=points;
                            setLocalPlayerScore(
                                localPlayer.level,
                                localPlayer.exp
                            );
                        }
                        // update score
                        SessionManager.saveSession(PlayOnlineActivity.this, localPlayer);
                        // If the local seat is in the eliminated list, the game closes after 3 s.
                        if(eliminatedSeats.indexOf(String.valueOf(0))!=-1){
                            handler.postDelayed(new Runnable(){
                                @Override
                                public void run(){
                                    closeGame();
                                }
                            },3000);
                            return;
                        }
                        // Normal round end. Seats whose players left are cleared first, and if any
                        // were cleared, ready is sent at once without asking.
                        if(eliminatedSeats.size()==0 && endedRoundLeaveIndex==-1){
                            boolean seatsCleared=false;
                            for(int i=0;i<seatLeft.length;i++){
                                    if(seatLeft[i]){
                                        seatsCleared=true;
                                        clearPlayerSeat(i+1);
                                        seatLeft[i]=false;
                                    }
                                }
                                if(seatsCleared){
                                    executor.execute(readyTask);
                                    return;
                                }


                            // Host passes back to server seat 0 for the next deal.
                            isHost=mySeat==0;

                            answered=false;
                            secondsLeft=5;
                            // Countdown for the dialog. The loop sleeps 10 ms and updates the yes
                            // label every 100 ticks, about 1 s. After 500 ticks, about 5 s, it
                            // answers yes for the player unless a button was pressed first.
                            executor.execute(new Runnable(){
                                int ticks=0;
                                @Override
                                public void run(){
                                    while(!answered){
                                            if(closed || answered)return;
                                            try{
                                                Thread.sleep(10);
                                            }
                                            catch(Exception e){e.getMessage();}
                                            ticks++;
                                            if(ticks%100==0){
                                                if(secondsLeft>0)secondsLeft--;
                                                handler.post(new Runnable(){
                                                    @Override
                                                    public void run(){
                                                        setDialogYesText(yesText+" ("+secondsLeft+")");
                                                    }
                                                });
                                            }
                                            if(ticks==500 && !answered){
                                                handler.post(new Runnable(){
                                                    @Override
                                                    public void run(){
                                                        if(!answered){
                                                            answered=true;
                                                            dismissGameDialog();
                                                            trimChatLog();
                                                            executor.execute(readyTask);
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                    }
                                }
                            });
                            if(points==0){
                                showConfirmDialog(
                                            nextRoundMessage,
                                            yesText+" ("+secondsLeft+")",
                                            noText,
                                            yesClick,
                                            noClick);
                            }
                            else {
                                // Replaces the [START] marker with the points and a star image.
                                // The getter returns an empty drawable for any other source.
                                Html.ImageGetter imgGetter = new Html.ImageGetter() {
                                    @Override
                                    public Drawable getDrawable(String source) {
                                        LevelListDrawable d=new LevelListDrawable();
                                        Drawable star=null;
                                        if (!Validator.isEmpty(source) && source.equals("bintang.png")) {
                                            star=getResources().getDrawable(R.mipmap.ic_level_small);
                                            if (star != null) {
                                                d.addLevel(0, 0, star);
                                                d.setBounds(0, 0, 20, 20);
                                            }
                                        }
                                        return d;
                                    }
                                };
                                Spanned formattedMessage= Html.fromHtml(nextRoundStarsMessage.replace("[START]", String.valueOf(points)+" <img src=\"bintang.png\">"), imgGetter, null);
                                showSpannedDialog(
                                        formattedMessage,
                                        yesText+" ("+secondsLeft+")",
                                        noText,
                                        yesClick,
                                        noClick);
                            }
                    } else {
                        // After an elimination or a leave, only the winner's bar is shown, at
                        // full.
                        for(int i=0;i<getPlayerCount();i++){
                            if(i==winner)setPlayerProgress(winner,100);
                            else {
                                hidePlayerProgress(i);
                            }
                        }
                    }
                }

                @Override
                public void onDeal(ArrayList<Point> cards) {
                }
                @Override
                public void onTurnChanged(int player) {
                    // Clearing busy lets MoveQueueThread apply the next queued move. The timer
                    // starts only if a move, draw or pass set ready since the last turn change.
                    busy=false;
                        if(ready){
                            startTurnTimer(player);
                            if(player==0)setCardActionListener(cardActions);
                        }
                        // For a seat whose player left, the host plays after tickDelay*30 = 4500
                        // ms.
                        if(player!=0 && isHost && seatLeft[player-1]){
                            handler.postDelayed(computerMoveTask,tickDelay*30);
                        }
                        ready=false;
                }
                @Override
                public void onCardDrawn(int player, Point card) {
                    ready=true;
                    stopTurnTimer();
                }
                @Override
                public void onPass(int player){
                    ready=true;
                    stopTurnTimer();
                    // processTurn runs after the pass message has been shown for messageMillis.
                    sendMessageThen(player,passText,processTurnTask);
                }
            });


            RoomInfo session=SessionManager.getSession(this);
            // A missing session, or fewer coins than the table minimum, closes the game before
            // connecting.
            if(!SessionManager.hasValidSession(this) || session.coins<getMinCoins()){
                showToast(getResources().getString(R.string.multi_player_error_connect_to_server));
                closeGame();
                return;
            }
            seatPlayerWithImage(
                    0,
                    session.playerId,
                    session.displayName,
                    session.avatarUrl,
                    session.level,
                    session.exp,
                    session.coins);

            joinPlayer();
    }
    
    @Override
    public void closeGame(){
        // Setting closed ends both worker loops and the waits inside socket listeners. socket.off
        // runs before disconnect so the disconnect listener does not post a second close.
        if(!closed){
            closed=true;
            if(socket!=null){
                socket.off();
                socket.disconnect();
                socket=null;
            }
        }
        super.closeGame();
    }

    public void closeWithMessage(int messageId){
        String message=getResources().getString(messageId);
        showToast(message);
        closeGame();
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy(){
            // Same socket shutdown as closeGame, run when the activity is destroyed.
            if(!closed){
                closed=true;
                if(socket!=null){
                    socket.off();
                    socket.disconnect();
                    socket=null;
                }
            }
        super.onDestroy();
    }

    @Override
    protected void onPause(){
        // Leaving the screen ends the online game; it is not resumed.
        closeGame();
        super.onPause();
    }

    /**
     * Starts true so MoveQueueThread holds moves until a round begins.
     */
    boolean betweenRounds=true;
    /**
     * Volatile because the socket listeners and both worker threads read these flags while the UI
     * thread writes them.
     */
    volatile boolean busy=false,closed=false;

    private ArrayList<Point> deck=new ArrayList<Point>();
    /**
     * Queue of tagged "m" and "o" strings, filled by socket listeners and drained from the head by
     * MoveQueueThread.
     */
    public ArrayList<String> pendingMessages=new ArrayList<String>();

}
