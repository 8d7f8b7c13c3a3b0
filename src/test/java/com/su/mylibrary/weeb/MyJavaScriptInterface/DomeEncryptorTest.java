/*
 * Checks that get_msg posts a sealed envelope and returns the server's reply, which EchoServer
 * makes equal to the posted body. It also checks that de_json cannot open that envelope, and that
 * each method returns fixed error text on bad input or when the network fails.
 */
package com.su.mylibrary.weeb.MyJavaScriptInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.hutool.core.codec.Base64;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.su.mylibrary.EchoServer;

import org.junit.Test;

import java.net.ServerSocket;

public class DomeEncryptorTest {

    @Test
    public void getMsgPostsASealedEnvelopeThatNoPublicKeyOpens() throws Exception {
        try (EchoServer server = new EchoServer()) {
            String sent = DomeEncryptor.get_msg(server.url(), "{\"code\":200,\"data\":\"x\"}");
            assertEquals("POST", server.method);
            assertEquals(server.body, sent);

            // The envelope is Base64 of a JSON object holding Base64 fields a and b and an integer
            // c.
            JSONObject envelope = JSONUtil.parseObj(Base64.decodeStr(sent));
            assertTrue(Base64.decode(envelope.getStr("a")).length > 0);
            assertTrue(Base64.decode(envelope.getStr("b")).length > 0);
            // c minus 657281 must lie between 1 and 5.
            int c = envelope.getInt("c") - 657281;
            assertTrue("key number " + c, c >= 1 && c <= 5);

            assertEquals("解密失败", DomeEncryptor.de_json(sent));
        }
    }

    @Test
    public void getMsgErrorPaths() throws Exception {
        try (EchoServer server = new EchoServer()) {
            // Without a code field, get_msg returns the parameter error before any request is
            // made, so method stays null.
            assertEquals("参数异常", DomeEncryptor.get_msg(server.url(), "{\"data\":\"x\"}"));
            assertNull("nothing is posted", server.method);
        }
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals("网络请求失败", DomeEncryptor.get_msg("http://127.0.0.1:" + closedPort + "/", "{\"code\":200}"));
    }

    @Test
    public void deJsonErrorPaths() {
        // Valid Base64 that is not a JSON envelope gives the parameter error.
        assertEquals("参数异常", DomeEncryptor.de_json(Base64.encode("not an envelope")));
        // b does not open, and a happens to unpad under the key derived from that failure
        String envelope = "{\"a\":\"k9nY+dBeXmjcecKSBsodeA==\",\"b\":\"AAAA\",\"c\":657282}";
        assertEquals("解密失败", DomeEncryptor.de_json(Base64.encode(envelope)));
    }
}
