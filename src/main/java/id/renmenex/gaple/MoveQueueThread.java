/*
 * Drains the activity's pendingMessages queue on a background thread, taking the head message once
 * per tickDelay ms. Messages tagged "m" carry a relayed move. A move from another client is
 * replayed on the UI thread through moveTask while this thread waits on done. A move this client
 * sent only advances the turn timer. Messages tagged "o" report a player leaving and are handled
 * on the UI thread. A message that cannot be handled yet stays at the head and is retried on the
 * next tick, and one that throws is dropped.
 */
package id.renmenex.gaple;

import id.renmenex.gaple.game.Point;
import org.json.JSONObject;

class MoveQueueThread implements Runnable {
  /**
   * Set by moveTask on the UI thread and polled by run, hence volatile; run clears it before each
   * post.
   */
  volatile boolean done;
  /**
   * Filled by run from a relayed move before moveTask is posted. pendingSeat is a local seat, and
   * pendingAction is 0, 1 or 2 for center, right or left, the same codes sendMove writes.
   */
  int pendingSeat,pendingAction;
  Point pendingMove;
  final PlayOnlineActivity activity;

  MoveQueueThread(PlayOnlineActivity a){
    activity=a;
    done=false;
    pendingSeat=0;
    pendingAction=0;
    pendingMove=null;
  }

  /**
   * Runs on the UI thread. Setting busy stops run from starting another move until the game's turn
   * change clears it, and setting ready lets that turn change start the timer. An action code
   * other than 0 to 2 plays nothing but still sets done.
   */
  private Runnable moveTask=new Runnable()
   {
    @Override
    public void run(){
      activity.busy=true;
      activity.ready=true;
      switch(pendingAction){
        case 0:
          activity.stopTurnTimer();
          activity.playCenterCard(pendingSeat,pendingMove,true);
          break;
        case 1:
          activity.stopTurnTimer();
          activity.playRightCard(pendingSeat,pendingMove,true);
          break;
        case 2:
          activity.stopTurnTimer();
          activity.playLeftCard(pendingSeat,pendingMove,true);
          break;
      }

      // Releases the wait loop in run; without it the worker spins until the activity closes.
      done=true;
    }
  };
@Override
public void run(){
    // Ends once closeGame or onDestroy sets closed.
    while(!activity.closed){
      try{
        Thread.sleep(activity.tickDelay);
      }
      catch(Exception e){e.getMessage();}
      if(activity.pendingMessages.size()>0){
        // Anything that throws while handling the head message lands in the outer catch, which
        // drops that message so it cannot block the queue.
        try{
          String message=activity.pendingMessages.get(0);
        // After the tag comes one digit for the sender's server seat, followed by the move JSON
        // with fields m, t, b and o.
        if(message.startsWith("m")){
          // While no round is running or a move is still being played, the message is left at the
          // head and tried again on the next tick.
          if(!activity.betweenRounds && !activity.busy){
            message=message.replaceFirst("m","");
            int seat=Integer.parseInt(String.valueOf(message.charAt(0)));
            JSONObject json=new JSONObject(message.replaceFirst(String.valueOf(seat),""));

            // The move is in another player's seat. If its "o" field is not this client's seat,
            // another client sent it, so it is replayed here.
            if(activity.mySeat!=seat){
              pendingSeat=activity.localSeat(seat);
              if(activity.mySeat!=json.getInt("o")){
                pendingAction=json.getInt("m");
                pendingMove=new Point();
                pendingMove.x=json.getInt("t");
                pendingMove.y=json.getInt("b");
                done=false;
                // Blocks this worker until the UI thread has played the tile, so moves are applied
                // one at a time in queue order.
                activity.handler.post(moveTask);
                while(!done){
                  if(activity.closed)return;
                  try{Thread.sleep(10);}
                  catch(Exception e){e.getMessage();}
                }
              }
              else {
                int currentPlayer=activity.localSeat(seat);
                // The next seat wraps around the table. With four players, local seat 3 is
                // followed by 0 clockwise, and seat 0 is followed by 3 counter-clockwise.
                if(activity.isClockwise()){
                  if(++currentPlayer>=activity.getPlayerCount())currentPlayer=0;
                }
                else if(--currentPlayer<0)currentPlayer=activity.getPlayerCount()-1;
                if(!activity.betweenRounds){
                  activity.startTurnTimer(currentPlayer);
                  // When the turn comes back to the local player, card input is enabled on the UI
                  // thread.
                  if(currentPlayer==0)activity.handler.post(new Runnable(){
                    @Override
                    public void run(){
                      activity.setCardActionListener(activity.cardActions);
                    }
                  });
                }
              }
            }
            else { // on mine
              // A move in this client's own seat is not replayed; only the timer advances to the
              // following seat.
              int currentPlayer=activity.localSeat(seat);
              if(activity.isClockwise()){
                if(++currentPlayer>=activity.getPlayerCount())currentPlayer=0;
              }
              else if(--currentPlayer<0)currentPlayer=activity.getPlayerCount()-1;
              if(!activity.betweenRounds)activity.startTurnTimer(currentPlayer);
            }
            // Removed only after handling, so the deferred cases above stay queued.
            activity.pendingMessages.remove(0);
        } }
        else if(message.startsWith("o")){
          // Leave notices also wait while a move is in progress. After the tag come one digit for
          // the host's server seat, one digit for the leaver's local seat, and then the leaver's
          // uid, as packed by the activity's "t" listener.
          if(activity.busy)continue;
          try{
            message=message.replaceFirst("o","");
            int hostSeat=Integer.parseInt(String.valueOf(message.charAt(0)));
            message=message.replaceFirst(String.valueOf(hostSeat),"");
            final int leaverSeat=Integer.parseInt(String.valueOf(message.charAt(0)));
            final String leaverUid=message.replaceFirst(String.valueOf(leaverSeat),"");
            // The host role follows the seat named in the notice, so this client may become host
            // here.
            activity.isHost=activity.mySeat==hostSeat;

            // Between rounds the seat is freed outright and all queued messages are discarded.
            // During a round the seat is only flagged in seatLeft so it keeps playing.
            if(activity.betweenRounds){
              activity.handler.post(new Runnable(){
                @Override
                public void run(){
                  activity.seatLeft[leaverSeat-1]=false;
                  activity.pendingMessages.clear();
                  activity.betweenRounds=true;
                  activity.busy=false;
                  activity.setCardActionListener(null);
                  activity.stopTurnTimer();
                  activity.removePlayer(leaverUid);
                  for(int i=0;i<activity.getPlayerCount();i++)activity.hidePlayerProgress(i);
                }
              });
            }
            else {
              activity.handler.post(new Runnable(){
                @Override
                public void run(){
                  // seatLeft is indexed by local seat minus one. Only the host plays for the
                  // leaver, and it does so immediately only when the leaver already has the turn;
                  // later turns are scheduled from onTurnChanged.
                  activity.seatLeft[leaverSeat-1]=true;
                  activity.sendMessageThen(leaverSeat,"OUT - Digantikan AI",null);
                  if(activity.isHost && activity.getCurrentPlayer()==leaverSeat && activity.getCurrentPlayer()!=0)activity.playComputerMove(18);
                }
              });
              }
          }
          catch(Exception e){e.getMessage();}
          activity.pendingMessages.remove(0);
        }
      }
      catch(Exception e){if(activity.pendingMessages.size()>0)activity.pendingMessages.remove(0);}
      }

    }

  }
}
