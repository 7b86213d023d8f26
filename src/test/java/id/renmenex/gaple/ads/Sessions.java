package id.renmenex.gaple.ads;

import id.renmenex.gaple.game.RoomInfo;

/** Test helper: makes a player the signed-in session, as a finished sign-in leaves it. */
public class Sessions {
    /**
     * Sets the static session directly. Only id, name, avatar, level and coins are filled in;
     * every other field keeps its RoomInfo default.
     */
    public static void signIn(String id, String name, int coin) {
        RoomInfo player = new RoomInfo();
        player.playerId = id;
        player.displayName = name;
        player.avatarUrl = "http://cdn.game.example/" + id + ".png";
        player.level = 1;
        player.coins = coin;
        SessionManager.playerSession = player;
    }
}
