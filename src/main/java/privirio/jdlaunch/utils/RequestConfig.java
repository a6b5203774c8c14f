package privirio.jdlaunch.utils;

/**
 * Represents request configuration.
 * Holds key and channel which is used for the requests.
 * Credentials will be set apart from key and channel, as they will be retrieved apart from
 * other configuration settings.
 */
public class RequestConfig {
    /**
     * Lazily created shared instance; all fields stay null until set. recordTimeStamp sets
     * credentials and key only after a successful decode.
     */
    private static RequestConfig instance;

    private String apiKey;
    private String apiChannel;

    private Credentials credentials;

    /**
     * Singleton pattern
     * @return RequestConfig
     */
    public static RequestConfig getInstance() {
        if(instance == null)
            instance = new RequestConfig();
        return instance;
    }

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public String getApiChannel() {
        return apiChannel;
    }

    public void setApiChannel(String apiChannel) {
        this.apiChannel = apiChannel;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }
}
