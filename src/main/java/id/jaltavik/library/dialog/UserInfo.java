package id.jaltavik.library.dialog;

/**
 * Result of a social sign-in: provider (1 Facebook, 2 Google), account id, photo URL, name, email and
 * the provider's extra value (a token or a phone number).
 */
public class UserInfo {
    private int provider;
    private String id;
    private String photoUrl;
    private String name;
    private String email;
    /**
     * The meaning of this value depends on the provider: the class holds either a token or a phone
     * number here.
     */
    private String token;

    /**
     * Values are stored as given, with no null checks and no check that provider is 1 or 2.
     */
    public UserInfo(int provider, String id, String photoUrl, String name, String email, String token) {
        this.provider = provider;
        this.id = id;
        this.photoUrl = photoUrl;
        this.name = name;
        this.email = email;
        this.token = token;
    }

    public int getProvider() {
        return provider;
    }

    public String getId() {
        return id;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getToken() {
        return token;
    }
}
