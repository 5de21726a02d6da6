package sollerix.lib.authentication;

/**
 * Interface used to generate authentication tokens.
 */
public interface TokenProvider {

    /**
     * May throw. getAuthToken catches it and falls back to prompting for credentials.
     */
    String generateToken(String account, String password, String type, String authTokenType);
}
