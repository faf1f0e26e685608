/*
 * Checks Security.getHash against fixed expected hex strings for a handshake-style input and a
 * sign-in-style input, so any change to its output breaks these assertions.
 */
package ru.ralrorel.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The handshake hash (installation id + rand) and the SMS sign-in hash (token + phone + code) are
 * the SHA-256 hex of the UTF-8 text, which the server checks (7004 otherwise).
 */
public class SecurityTest {

    @Test
    public void handshakeHashIsSha256HexOfTheUtf8Text() {
        assertEquals("3fc87eac6ceb5db20d211f49417451f0cf55eb06f7d36df50f51f22b965be845",
                Security.getHash("d5f0c7e2-1b7a-4f3e-9c1d-2a6b8e4f0a11" + "r42"));
        // This input has non-ASCII letters, so only this case distinguishes one character encoding
        // from another.
        assertEquals("e7b614f1195e0b2e345b1fe4a22877ff6b6a3c08bba7980f130d100a6875b22a",
                Security.getHash("токен+79001234567"));
    }
}
