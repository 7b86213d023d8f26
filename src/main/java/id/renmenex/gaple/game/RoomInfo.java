package id.renmenex.gaple.game;

/**
 * Plain data holder for one room; fields are public and unchecked.
 */
public class RoomInfo {
    public String roomId;
    public String hostName;
    public String roomCode;
    public int maxPlayers;
    public int currentPlayers;
    public int status;
}
