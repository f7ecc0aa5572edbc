/*
 * Wraps a pooled Apache HttpClient that keeps one cookie store across requests and resolves
 * request paths against a chosen server base URL. init fills the static server list and creates
 * the shared instance, picking the previously used server when it is still listed and otherwise
 * the first one, which is then saved in settings. The static helpers all go through that shared
 * instance, so they share one connection pool and one set of cookies, while a separately
 * constructed instance, as in PingTask, has its own. Requests are built by buildGet or buildPost,
 * optionally flagged for gzip and run by executeRequest; readGzipText decodes compressed bodies
 * and applyCookies copies session cookies onto plain HttpURLConnection requests.
 */
package com.example.ZxswDroidAlpha;

import android.text.TextUtils;
import android.util.Log;

import com.example.ZxswDroidAlpha.session.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * HttpCLient简单处理
 *
 */
public class HttpHelper {
    /**
     * Pairs a display name with a base URL; buildGet and buildPost concatenate the url directly
     * with the path, adding no separator.
     */
    public static class Server {
        public String name;
        public String url;

        public Server(String name, String url) {
            this.name = name;
            this.url = url;
        }
    }

    private static final String TAG = HttpHelper.class.getName();
    /**
     * Replaced by a new object when init runs with reload, so cookies collected by the old
     * instance are not carried over.
     */
    private static HttpHelper instance = null;
    private HttpClient httpClient = null;
    private HttpContext httpContext = null;
    private CookieStore cookieStore = null;
    public String baseUrl = "";
    /**
     * Filled by initServers; entry 0 is the default, so its order matters to init and getInstance.
     */
    public static Server[] servers;

    public static void init(boolean reload) {
        // With reload false an existing instance is kept and the server list is not rebuilt;
        // reload true always rebuilds both.
        if (instance == null || reload) {
            Log.d(TAG, "初始化httpHelper");
            initServers();
            String lastServer = AppSettings.getPrefs().getLastServer();
            int idx = -1;
            if (!TextUtils.isEmpty(lastServer)) {
                // The saved server is matched by exact URL string against the freshly built list,
                // so a saved URL no longer offered, such as a debug-only entry after debug mode is
                // turned off, falls through to the first server.
                for (int i = 0; i < servers.length; i++) {
                    if (servers[i].url.equals(lastServer)) {
                        idx = i; break;
                    }
                }
            }
            if (idx > -1) {
                instance = new HttpHelper(lastServer);
            } else {
                // The fallback is written back to settings so the next init finds it as the last
                // server.
                instance = new HttpHelper(servers[0].url);
                AppSettings.getPrefs().setLastServer(servers[0].url);
            }
        }
    }

    /**
     * Each instance gets its own connection manager, client, context and cookie store; the store
     * is attached to the context passed to every execute call, which is how cookies from one
     * response are sent with later requests of the same instance.
     */
    public HttpHelper(String baseUrl) {
        HttpParams params = new BasicHttpParams();
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        // Ten-second limit on establishing a connection; no read timeout is set here.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        // Up to 20 pooled connections in total, and the same 20 allowed for a single route.
        ConnManagerParams.setMaxTotalConnections(params, 20);
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(20));

        httpClient = new DefaultHttpClient(cm, params);

        httpContext = new BasicHttpContext();
        cookieStore = new BasicCookieStore();
        httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

        this.baseUrl = baseUrl;
    }

    /**
     * 初始化或重置服务器地址
     */
    public static void initServers() {
        // A server URL in settings replaces the built-in list entirely and becomes its only entry.
        List<Server> serverList = new ArrayList<Server>();
        String serverUrl = AppSettings.getPrefs().getServerUrl();
        if (!TextUtils.isEmpty(serverUrl)) {
            servers = new Server[] { new Server("服务器", serverUrl) };
            return;
        }
        // Four built-in entries come first, so the first of them becomes the default; debug mode
        // appends five local-network and emulator-host entries after them.
        serverList.add(new Server("服务器(网通1)", "http://203.0.113.132:8001/"));
        serverList.add(new Server("服务器(网通2)", "http://www.server.example:8001/"));
        serverList.add(new Server("服务器(电信1)", "http://203.0.113.117:8001/"));
        serverList.add(new Server("服务器(电信2)", "http://www1.server.example:8001/"));
        if (AppSettings.getPrefs().isDebugMode()) {
            serverList.add(new Server("服务器(内部测试Old)", "http://192.168.0.16/android/"));
            serverList.add(new Server("服务器(内部调试Old2)", "http://192.168.0.16:1814/"));
            serverList.add(new Server("服务器(内部测试New)", "http://192.168.0.115/android/"));
            serverList.add(new Server("服务器(内部调试New2)", "http://192.168.0.115:1814/"));
            serverList.add(new Server("服务器(本机调试)", "http://10.0.2.2:1814/"));
        }
        servers = new Server[serverList.size()];
        serverList.toArray(servers);
    }

    public static HttpHelper getInstance() {
        // Falls back to the first server without saving it; servers must already have been filled
        // by initServers or init.
        if (instance == null)
            instance = new HttpHelper(servers[0].url);
        return instance;
    }

    public static HttpGet getRequest(String path, Map<String, String> paramMap) {
        return getInstance().buildGet(path, paramMap);
    }

    public static HttpPost postRequest(String path, Map<String, String> paramMap) {
        return getInstance().buildPost(path, paramMap);
    }

    public static HttpResponse getResponse(String path, Map<String, String> paramMap) throws IOException {
        return getInstance().fetchGet(path, paramMap);
    }

    public static HttpResponse getResponseWithGzip(String path, Map<String, String> paramMap, boolean gzip) throws IOException {
        return getInstance().fetchGetGzip(path, paramMap, gzip);
    }

    public static HttpResponse execute(HttpUriRequest request) throws IOException {
        return getInstance().executeRequest(request);
    }

    /**
     * 编码参数
     */
    public static String encodeParams(Map<String, String> paramMap) {
        StringBuilder sb = new StringBuilder();
        // Example: {"q": "a b", "n": "1"} gives "q=a+b&n=1" in the map's iteration order, since
        // URLEncoder turns spaces into plus signs; a null or empty map gives "".
        if (paramMap != null && paramMap.size() > 0) {
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                try {
                    sb.append(
                            URLEncoder.encode(entry.getKey(), HTTP.UTF_8)
                    )
                    .append("=")
                    .append(URLEncoder.encode(entry.getValue(), HTTP.UTF_8))
                    .append("&");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Removes the ampersand left after the last pair.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 创建get
     */
    public HttpGet buildGet(String path, Map<String, String> paramMap) {
        StringBuilder sb = new StringBuilder();
        // Base and path are joined as plain strings, so a base ending in a slash plus
        // "Notice.ashx" and top=10 yields the base followed by "Notice.ashx?top=10".
        sb.append(baseUrl).append(path);
        if (paramMap != null && paramMap.size() > 0) {
            sb.append("?");
            sb.append(encodeParams(paramMap));
        }
        return new HttpGet(sb.toString());
    }

    /**
     * 创建post
     */
    public HttpPost buildPost(String path, Map<String, String> paramMap) {
        Log.e("http:" , baseUrl + path);
        // Parameters travel in a UTF-8 form-encoded body, not in the URL; with no parameters the
        // post has no body.
        HttpPost request = new HttpPost(baseUrl + path);
        if (paramMap != null && paramMap.size() > 0) {
            List<NameValuePair> params = new ArrayList<NameValuePair>(paramMap.size());
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                Log.e("httpParams:" , entry.getKey());
            }
            try {
                request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return request;
    }

    public HttpResponse fetchGet(String path, Map<String, String> paramMap) throws IOException {
        return fetchGetGzip(path, paramMap, false);
    }

    public HttpResponse fetchGetGzip(String path, Map<String, String> paramMap, boolean gzip) throws IOException {
        HttpGet request = buildGet(path, paramMap);
        // Only requests compression; the body is not decoded here, so callers check
        // Content-Encoding and call readGzipText themselves.
        if (gzip) {
            request.addHeader("Accept-Encoding", "gzip");
        }
        return executeRequest(request);
    }

    public HttpResponse fetchPost(String path, Map<String, String> paramMap) throws IOException {
        return fetchPostGzip(path,  paramMap, false);
    }

    public HttpResponse fetchPostGzip(String path, Map<String, String> paramMap, boolean gzip) throws IOException {
        HttpPost request = buildPost(path, paramMap);
        if (gzip) {
            request.addHeader("Accept-Encoding", "gzip");
        }
        return executeRequest(request);
    }

    public HttpResponse executeRequest(HttpUriRequest request) throws IOException {
        HttpResponse rp = null;
        Log.d(TAG, "execute start");
        // Blocks the calling thread; the shared context supplies the cookie store, so Set-Cookie
        // headers from this response are kept for later requests. The pooled connection is held
        // until the caller consumes the response entity.
        rp = httpClient.execute(request, httpContext);
        Log.d(TAG, "execute end");
        return rp;
    }

    /**
     * 应用当前的cookies
     */
    public void applyCookies(HttpURLConnection huc) {
        // Copies only cookies whose domain string equals the connection host exactly, joined into
        // a single Cookie header by semicolons, e.g. "a=1;b=2"; nothing is set when the store is
        // empty.
        if (huc != null && cookieStore != null && cookieStore.getCookies().size() > 0) {
            Log.d(TAG, "set cookie");
            URL url = huc.getURL();
            List<String> cookies = new ArrayList<String>();
            for (Cookie c : cookieStore.getCookies()) {
                if (url.getHost().equals(c.getDomain())) {
                    cookies.add(c.getName() + "=" + c.getValue());
                }
            }

            huc.setRequestProperty("Cookie", TextUtils.join(";", cookies));
        }
    }

    /**
     * 读取gzip内容
     */
    public static String readGzipText(InputStream is, String charSet) throws IOException {
        GZIPInputStream gzip = new GZIPInputStream(is);
        InputStreamReader reader = new InputStreamReader(gzip, charSet);
        char[] buffer = new char[256];
        StringBuffer sb = new StringBuffer();
        while (true) {
            // Reads 256 characters at a time until read reports end of stream with -1; a
            // zero-length read also ends the loop.
            int len = reader.read(buffer, 0, buffer.length);
            if (len > 0) {
                sb.append(buffer, 0, len);
            } else {
                break;
            }
        }
        // Closes the decoder chain and the source stream too, so the caller's stream cannot be
        // read again afterwards.
        reader.close();
        gzip.close();
        is.close();
        return sb.toString();
    }
}
