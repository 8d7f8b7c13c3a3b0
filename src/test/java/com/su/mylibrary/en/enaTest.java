/*
 * Calls ena's GET and POST helpers against a local EchoServer, checking both the returned text and
 * what the server recorded. It also checks the WebView cookie, user-agent and screen-size helpers
 * inside a Robolectric Android environment.
 */
package com.su.mylibrary.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.webkit.CookieManager;

import com.su.mylibrary.EchoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class enaTest {
    /**
     * Headers are passed as a JSON object string, and the tests expect each key to arrive as a
     * request header.
     */
    private static final String HEADERS = "{\"X-App\":\"mylibrary\"}";

    @Test
    public void postSendsBodyHeadersAndCookie() throws Exception {
        try (EchoServer server = new EchoServer()) {
            // The reply equals the sent body because EchoServer echoes any non-empty body.
            assertEquals("{\"code\":200}", ena.Post(server.url(), "{\"code\":200}", HEADERS, "sid=42"));
            assertEquals("POST", server.method);
            assertEquals("{\"code\":200}", server.body);
            assertEquals("mylibrary", server.headers.getFirst("X-App"));
            assertEquals("sid=42", server.headers.getFirst("Cookie"));

            // An empty cookie string must add no Cookie header, and the server fields now hold
            // this second request.
            ena.Post(server.url(), "a=1", HEADERS, "");
            assertNull(server.headers.getFirst("Cookie"));
        }
    }

    @Test
    public void getSendsHeadersAndCookieWithNoBody() throws Exception {
        try (EchoServer server = new EchoServer()) {
            // With no body the server echoes the path and query, so the return value shows the URL
            // arrived unchanged.
            assertEquals("/page?q=1", ena.Get(server.url() + "page?q=1", HEADERS, "sid=42"));
            assertEquals("GET", server.method);
            assertEquals("", server.body);
            assertEquals("mylibrary", server.headers.getFirst("X-App"));
            assertEquals("sid=42", server.headers.getFirst("Cookie"));

            ena.Get(server.url(), HEADERS, "");
            assertNull(server.headers.getFirst("Cookie"));
        }
    }

    @Test
    public void getUaGivesTheWebViewDefault() {
        String ua = ena.Get_ua(RuntimeEnvironment.getApplication());
        // Only non-emptiness is checked, since the exact text comes from Robolectric's WebView.
        assertFalse(ua.isEmpty());
    }

    @Test
    public void setCookieThenRemoveAllCookie() {
        ena.setCookie("https://example.com", "sid=42");
        assertEquals("sid=42", CookieManager.getInstance().getCookie("https://example.com"));

        ena.removeAllCookie();
        // After removal, getCookie gives null rather than an empty string.
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void getScreenResolutionGivesPixels() {
        Context context = RuntimeEnvironment.getApplication();
        // 360dp by 640dp at xhdpi (a factor of 2) gives 720 by 1280 pixels, written as
        // width*height.
        assertEquals("720*1280", ena.getScreenResolution(context));
    }
}
