package id.renmenex.gaple.game;

/**
 * Plain data holder for one player; fields are public and unchecked.
 */
public class RoomInfo {
    public String playerId;
    public String displayName;
    public String avatarUrl;
    public int level;
    public int exp;
    public int coins;
}
