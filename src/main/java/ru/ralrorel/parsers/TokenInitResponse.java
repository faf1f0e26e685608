/*
 * Gson target for the init reply; token is null when the reply lacks it.
 */
package ru.ralrorel.parsers;

/**
 * Reply of GET init, the second step of the token handshake: {"err":0,"token":"..."}.
 */
public class TokenInitResponse extends AbstractParser {

    private String token;

    public String getToken() {
        return token;
    }
}
