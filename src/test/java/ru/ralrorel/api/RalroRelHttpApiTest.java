/*
 * Checks how RalroRelHttpApi builds endpoint addresses from its base. The init call's query
 * carries rand, device_id and hash, with the space percent-encoded. Appending a token leaves the
 * earlier parameters readable. The auth success address sits under the same base.
 */
package ru.ralrorel.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RalroRelHttpApiTest {

    @Test
    public void endpointAddressIsBuiltFromTheBaseAndKeepsTheToken() {
        RalroRelHttpApi api = RalroRelHttpApi.getInstance(false, false);
        Uri init = api.apiTokenInit("r1", "dev", "h a");
        assertEquals("https://api.backend.example/api/3/init?rand=r1&device_id=dev&hash=h%20a",
                init.toString());

        // The token contains an ampersand, so reading it back as one whole value shows it was
        // encoded rather than split into a second parameter.
        Uri withToken = RalroRelHttpApi.appendTokenToUri(init, "t&1");
        assertEquals("h a", withToken.getQueryParameter("hash"));
        assertEquals("t&1", withToken.getQueryParameter("token"));
        assertEquals("https://api.backend.example/api/3/auth/success",
                RalroRelHttpApi.Auth.getAuthSuccess());
    }
}
