/*
 * Sends GET and form-encoded POST requests with Apache HttpClient and returns the raw response. On
 * API level 11 and above, each request first tries a client that trusts a bundled certificate for
 * matching https hosts. It retries once with the platform's default socket factory if that attempt
 * throws SSLException, and it uses only the default factory on older devices. Every attempt
 * escapes spaces, builds a fresh client through initHttpClient, applies the system proxy on mobile
 * networks, sets timeouts and turns off redirects before executing. Calls share nothing but the
 * constants.
 */
package com.garvotor.insdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;

import com.qihoo.gamecenter.sdk.common.CommonConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpUtils {

  // 超时时间
  private static final int SO_TIMEOUT = 20 * 1000;
  /**
   * Connect timeout in milliseconds, 15 * 1000 = 15000.
   */
  private static final int CONN_TIMEOUT = 15 * 1000;

  // user agent
  private static final String HTTP_CONTENT_USER_AGENT = "Qhopensdk-HttpUtils";

  /**
   * Only an SSLException from the first attempt triggers the retry. Any other IOException from
   * that attempt propagates straight to the caller.
   */
  public static HttpResponse get(Context context, String url) throws IOException {

    HttpResponse response = null;

    // Starts true so the default-factory attempt runs whenever the first attempt is skipped or
    // throws SSLException.
    boolean httpsFailed = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      try {
        response = get(context, url, true);
        // Reached only after execute returns, so a successful first response is kept and no retry
        // happens.
        httpsFailed = false;
      } catch (SSLException e) {
        e.printStackTrace();
      }
    }

    if (httpsFailed) {
      response = get(context, url, false);
    }

    return response;
  }

  /**
   * ifUseHttps only matters for https URLs, where it lets initHttpClient load the bundled
   * certificate.
   */
  private static HttpResponse get(Context context, String url, boolean ifUseHttps) throws IOException {
    //解决空格编码问题
    url = url.replaceAll(" ", "%20");

    HttpClient client = initHttpClient(context, url, ifUseHttps);

    // Must follow client creation because the proxy is written into this client's own params.
    setProxyIfNecessary(context, client);

    HttpParams httpParams = client.getParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
    // With redirects off, a 3xx response is returned to the caller instead of being followed.
    HttpClientParams.setRedirecting(httpParams, false);

    HttpGet get = new HttpGet(url);

    get.setHeader("Content-Type", "application/x-www-form-urlencoded");
    get.setHeader("Charset", "UTF-8");
    get.setHeader("User-Agent", HTTP_CONTENT_USER_AGENT);

    return client.execute(get);
  }


  /**
   * 初始化http客户端
   * 访问 .360.cn 的 https 地址时使用内置证书
   * @param context: Application
   * @param spec: url
   * @param ifUseHttps: 是否使用内置证书
   * @return initialized HttpClient, or null on failure
   */
  private static HttpClient initHttpClient(Context context, String spec,boolean ifUseHttps){
    HttpClient client = null;

    try {
      // Only https URLs get a custom scheme registry. Other URLs get a plain DefaultHttpClient.
      if (spec.startsWith("https://")) {
        // Borrows the connection manager of a throwaway client so its scheme registry can be
        // overridden below.
        ClientConnectionManager ccm = new DefaultHttpClient().getConnectionManager();

        SSLSocketFactory _sslSocketFactory = null;
        if (ifUseHttps) {
          String host = Uri.parse(spec).getHost();
          // Matching hosts trust only the single certificate loaded below, while other hosts keep
          // the platform default factory.
          if (host.contains(".360.cn")) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final InputStream caInput = new ByteArrayInputStream(CommonConstants.QH_HTTPS_CER_BYTES);
            final Certificate ca = cf.generateCertificate(caInput);
            // An empty in-memory PKCS12 store from the "BC" provider, loaded with a null stream
            // and password, that holds one entry under the alias "trust".
            final KeyStore trustedCertificateKeyStore = KeyStore.getInstance("PKCS12", "BC");
            trustedCertificateKeyStore.load(null, null); // You don't need the KeyStore instance to come from a file.
            trustedCertificateKeyStore.setCertificateEntry("trust", ca);
            _sslSocketFactory = new SSLSocketFactory(trustedCertificateKeyStore);
          } else {
            _sslSocketFactory =SSLSocketFactory.getSocketFactory();
          }

        } else {
          _sslSocketFactory =SSLSocketFactory.getSocketFactory();
        }

        // Registering "https" on port 443 replaces the registry's existing https entry with the
        // chosen factory.
        Scheme sch = new Scheme("https", _sslSocketFactory, 443);
        ccm.getSchemeRegistry().register(sch);

        HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONN_TIMEOUT);
        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, SO_TIMEOUT);
        client = new DefaultHttpClient(ccm, httpParams);

      } else {
        client = new DefaultHttpClient();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return client;
  }

  /**
   * Same two-attempt flow as get, with the form data passed to both attempts.
   */
  public static HttpResponse post(Context context, String url, ArrayList<NameValuePair> postData) throws IOException {

    HttpResponse response = null;

    boolean httpsFailed = true;

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      //try https
      try {
        response = post(context, url, postData, true);
        httpsFailed = false;
      } catch (SSLException e) {
        e.printStackTrace();
      }
    }

    //if https failed, retry without the bundled certificate
    if(httpsFailed){
      response = post(context, url, postData, false);
    }
    return  response;
  }
  private static HttpResponse post(Context context, String url, ArrayList<NameValuePair> postData, boolean ifUseHttps) throws IOException {

    // A null postData still sends a POST, just with no body.
    boolean isPost = (postData != null);

    //解决空格编码问题
    url = url.replaceAll(" ", "%20");

    HttpClient client = initHttpClient(context, url, ifUseHttps);

    setProxyIfNecessary(context, client);

    HttpParams httpParams = client.getParams();
    HttpConnectionParams.setConnectionTimeout(httpParams, CONN_TIMEOUT);
    HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
    HttpClientParams.setRedirecting(httpParams, false);

    HttpPost post = new HttpPost(url);

    post.setHeader("Content-Type", "application/x-www-form-urlencoded");
    post.setHeader("Charset", "UTF-8");
    post.setHeader("User-Agent", HTTP_CONTENT_USER_AGENT);

    if (isPost) {
      // Pairs are URL-encoded as UTF-8. For example, (a, "1 2") and (b, "x") become a=1+2&b=x.
      post.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
    }

    return client.execute(post);
  }

  /**
   *
   * Description: set the system proxy to http client when on a mobile network.
   *
   * @param context: Application
   * @param httpClient: Http client
   *
   */
  private static void setProxyIfNecessary(Context context, HttpClient httpClient) {
    ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = conman.getActiveNetworkInfo();

    // The proxy is applied only when the active network is available and mobile. Wi-Fi and other
    // types connect directly.
    if (networkInfo != null && networkInfo.isAvailable()) {
      if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
        // 移动网络下使用系统默认代理
        String host = Proxy.getDefaultHost();
        int port = Proxy.getDefaultPort();
        // Proxy.getDefaultPort returns -1 when no proxy is configured, so this check leaves the
        // route unchanged in that case.
        if (host != null && port >= 0) {
          final HttpHost proxy = new HttpHost(host, port);
          httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
        }
      }
    }
  }

}
