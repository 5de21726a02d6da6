/*
 * Makes each token a random UUID string and ignores all four arguments.
 */
package sollerix.lib.authentication;

import java.util.UUID;

public class RandomTokenProvider implements TokenProvider {

    @Override
    public String generateToken(String accountMail, String password, String type, String authTokenType) {

        return UUID.randomUUID().toString();
    }
}
