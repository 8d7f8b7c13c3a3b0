/*
 * Static helpers for an Android client: synchronous HTTP GET and POST through Hutool, WebView
 * cookie handling, the default WebView user agent and the screen size. Get and Post follow the
 * same path: they parse the headers argument as a JSON object into a map, build the request,
 * attach the cookie only when it is non-empty, copy the headers, execute, and return the response
 * body as text. No state is kept between calls, but the cookie methods act on the process-wide
 * CookieManager.
 */
package com.su.mylibrary.en;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.util.Map;
import java.util.Objects;

public class ena {
    public static String Post(String url, String data, String headers, String cookie) {
        System.out.println("Result: " +url);
        System.out.println("Result: " +headers);
        // 使用parseObj方法将JSON字符串转换为JSONObject
        JSONObject jsonObject = JSONUtil.parseObj(headers);
        // 从JSONObject中获取键值对的Map
        Map<String, String> header  = jsonObject.toBean(Map.class);
        // 构造POST请求
        HttpRequest request;
        // Only an exact empty string skips the Cookie header; a null cookie is not equal to "" and
        // so reaches the else branch.
        if (Objects.equals(cookie, "")) {
            request = HttpUtil.createPost(url).body(data);
        } else {
            request = HttpUtil.createPost(url).body(data).cookie(cookie);
        }

        // 添加请求头
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Map.forEach is only available from API 24, so on older devices the request goes out
            // without the custom headers from the JSON.
            header.forEach(request::header);
        }
        // 发送请求并获取响应
        return request.execute().body();
    }

    public static String Get(String url,String headers,String cookie) {
        System.out.println("Result: " +url);
        System.out.println("Result: " +headers);
        // 使用parseObj方法将JSON字符串转换为JSONObject
        JSONObject jsonObject = JSONUtil.parseObj(headers);
        // 从JSONObject中获取键值对的Map
        Map<String, String> header  = jsonObject.toBean(Map.class);
        HttpRequest request;
        if (Objects.equals(cookie, "")) {
            // A GET carries no body, so any query data must already be in the url.
            request = HttpUtil.createGet(url);
        } else {
            request = HttpUtil.createGet(url).cookie(cookie);
        }
        // 添加请求头
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            header.forEach(request::header);
        }
        // 发送请求并获取响应
        return request.execute().body();
    }

    public static String Get_ua(Context context) {

        // Returns the same user agent string a WebView on this device would send, so it can be
        // placed into the headers JSON for Get or Post.
        return WebSettings.getDefaultUserAgent(context);
    }

    public static void setCookie(String domain, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(domain, cookie);
    }

    public static String getScreenResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Width comes first, e.g. 1080 by 2340 pixels gives "1080*2340".
        return screenWidth + "*" + screenHeight;
    }

    public static void removeAllCookie(){
        // Clears every cookie in the shared store, including those added through setCookie.
        CookieManager.getInstance().removeAllCookie();
    }
}
