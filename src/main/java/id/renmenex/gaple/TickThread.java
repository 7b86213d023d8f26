/*
 * Drives the periodic table updates. Every tickDelay ms it posts tickTask to the activity's
 * handler and waits until that task has run, so ticks never pile up on the UI thread. Each tick
 * counts down the turn timer and shows it as the current seat's progress, and it ages chat
 * bubbles.
 */
package id.renmenex.gaple;

class TickThread implements Runnable {

  volatile boolean tickDone;
  final PlayOnlineActivity activity;
  TickThread(PlayOnlineActivity a){
    activity=a;
    tickDone=false;
  }
  private Runnable tickTask=new Runnable()
   {
    @Override
    public void run(){
      if(activity.turnTimerActive){
        for(int i=0;i<activity.getPlayerCount();i++){
          if(i==activity.currentTurn){
            activity.setPlayerProgress(activity.currentTurn,activity.turnCountdown);
          }
          else {
            activity.hidePlayerProgress(i);
          }
        }
        
        if(activity.turnCountdown>=0){
          activity.turnCountdown--;
          // Starting from 100, the countdown reaches -1 on the 101st tick, about 15 s at 150 ms.
          // The local seat then gets an automatic move; another seat gets one only when this
          // client is host and that player has left.
          if(activity.turnCountdown==-1){
            activity.stopTurnTimer();
            int playerSeat=activity.getCurrentPlayer();
            if(playerSeat==0)activity.playComputerMove(0);
            else if(!activity.betweenRounds && activity.isHost && activity.seatLeft[playerSeat-1])activity.playComputerMove(16);
          }
        }
      }
      if(activity.idleCheckEnabled){
        for(int i=0;i<activity.getPlayerCount();i++){
          activity.idleTicks[i]++;
          if(activity.idleTicks[i]>activity.messageMillis/activity.tickDelay){
            activity.clearPlayerMessage(i);
          }
        }
      }
      tickDone=true;
    }
  };

  @Override
  public void run(){
    while(!activity.closed){
      try{
        Thread.sleep(activity.tickDelay);
      }
      catch(Exception e){e.getMessage();}
      tickDone=false;
      activity.handler.post(tickTask);
      while(!tickDone){
        if(activity.closed)return;
        try{
          Thread.sleep(1);
        }
        catch(Exception e){e.getMessage();}
      }
    }

  }
}
