/*
 * put copies each Set-Cookie and Set-Cookie2 response header into the WebView's CookieManager
 * under the request URL. get reads that manager's cookie string for the URL back as a single
 * Cookie request header. The CookieStore and policy given to the superclass are not used by these
 * two overrides.
 */
package com.TalraDor.securebrowserlibv2;

import java.io.IOException;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * java.net cookie handler that keeps its cookies in the WebView's android.webkit.CookieManager, so
 * HTTP requests made with java.net and the pages in the browser share one cookie jar.
 */
public class WebkitCookieManagerProxy extends java.net.CookieManager {
    private final android.webkit.CookieManager webkitCookieManager = android.webkit.CookieManager.getInstance();

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(store, cookiePolicy);
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        if (uri == null || responseHeaders == null) return;
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String key = header.getKey();
            // Names are compared ignoring case. The null key is HttpURLConnection's status line
            // and is skipped.
            if (key != null && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : header.getValue()) {
                    webkitCookieManager.setCookie(url, cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        if (uri == null || requestHeaders == null) throw new IllegalArgumentException("Argument is null");
        Map<String, List<String>> res = new HashMap<String, List<String>>();
        String cookie = webkitCookieManager.getCookie(uri.toString());
        // getCookie gives null when no cookie matches; the map then stays empty and no Cookie
        // header is sent.
        if (cookie != null) res.put("Cookie", Collections.singletonList(cookie));
        return res;
    }

}
