/*
 * Checks which base URL APIClient's Retrofit service calls. While no server is stored it uses the
 * built-in hosts address; once the SERVER_URL setting is present it uses that, even on a later
 * call from the same client.
 */
package br.com.torlara.chavevirtual.rest;

import static org.junit.Assert.assertEquals;

import br.com.torlara.chavevirtual.App;

import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {

    @Test
    public void theBaseUrlIsTheDefaultUntilAServerIsStored() throws IOException {
        APIClient client = new APIClient(RuntimeEnvironment.getApplication());
        List<String> urls = new ArrayList<>();
        // Answers in place of the network, so that no host is called.
        client.okHttpClient.interceptors().add(chain -> {
            urls.add(chain.request().urlString());
            return new com.squareup.okhttp.Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200)
                    .body(ResponseBody.create(null, "")).build();
        });

        // With no stored server, the door path is appended to the default base, which itself ends
        // in the hosts path.
        client.getAPIService().openDoorUser("K", 1, 2).execute();
        // The setting is stored after the client was built, so the second call shows the base is
        // read per request and not fixed at construction.
        App.prefs.edit().putString("SERVER_URL", "http://localhost:8765").apply();
        client.getAPIService().openDoorUser("K", 1, 2).execute();

        assertEquals(Arrays.asList("https://portal.vendor.example/api/situator/hosts/virtual-key/K/servers/1/doors/2/open",
                "http://localhost:8765/api/virtual-key/K/servers/1/doors/2/open"), urls);
    }
}
