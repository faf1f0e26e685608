/*
 * Gson target for the rand reply; rand is null when the reply lacks it.
 */
package ru.ralrorel.parsers;

/**
 * Reply of GET rand, the first step of the token handshake: {"err":0,"rand":"..."}.
 */
public class TokenRandResponse extends AbstractParser {

    private String rand;

    public String getRand() {
        return rand;
    }
}
