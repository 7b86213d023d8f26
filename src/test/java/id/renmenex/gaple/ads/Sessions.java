package id.renmenex.gaple.ads;

import id.renmenex.gaple.game.RoomInfo;

/** Test helper: makes a player the signed-in session, as a finished sign-in leaves it. */
public class Sessions {
    public static void signIn(String id, String name, int coin) {
        RoomInfo player = new RoomInfo();
        player.roomId = id;
        player.hostName = name;
        player.roomCode = "http://cdn.game.example/" + id + ".png";
        player.maxPlayers = 1;
        player.status = coin;
        SessionManager.playerSession = player;
    }
}
