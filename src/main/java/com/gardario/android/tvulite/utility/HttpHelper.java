/*
 * Sends HTTP and HTTPS requests whose parameters come as a flat name, value, name, value list.
 * httpConnection encodes that list and puts it in the URL for GET or in the body for POST. It then
 * applies the tvu.server override and returns a connection that is already connected.
 * openHttpConnection adds a status check and returns null unless the status is 200.
 * requestHttpContent reads the body into one string, and httpPing keeps only whether the status
 * was 200; both disconnect in finally, while callers of the other two must disconnect themselves.
 */
package com.gardario.android.tvulite.utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * HTTP request helpers.
 */
final public class HttpHelper
{
    final public static String TAG = HttpHelper.class.getSimpleName();

    // Delegates to the platform's default hostname verification
    static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session)
        {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Returns the body of a 200 response, or null on any other status or any IOException,
     * including setup failures that openHttpConnection wraps. The stack trace is printed and the
     * caller sees only null; timeOut is the connect timeout in milliseconds.
     */
    public static String requestHttpContent(String url, String method,
            Integer timeOut, String... params)
    {
        HttpURLConnection conn = null;
        try
        {
            conn = openHttpConnection(url, method, timeOut, params);
            // null when the server did not answer with HTTP 200
            if (null == conn)
            {
                return null;
            }

            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    in));
            StringBuffer sb = new StringBuffer();
            String tempStr = null;
            while ((tempStr = reader.readLine()) != null)
            {
                // readLine strips line terminators and nothing is added back, so a body of the two
                // lines <A> and <B> comes back as <A><B>.
                sb.append(tempStr);
            }
            return sb.toString();
        } catch (IOException e)
        {
            e.printStackTrace();
            return null;
        } finally
        {
            if (null != conn)
            {
                conn.disconnect();
            }
        }
    }

    /**
     * Precondition: params holds names at even indices and values at odd ones. method is used both
     * to pick GET or POST handling and as the request method. The returned connection is
     * connected, and for POST its body has already been sent.
     */
    public static HttpURLConnection httpConnection(String urlString,
            String method, Integer timeOut, String... params) throws IOException
    {

        String queryStr = composeQueryString(params);

        if (!StringUtil.isNullEmpTrim(queryStr) && Constants.HTTP_GET.equals(method))
        {
            StringBuffer sb = new StringBuffer(urlString);
            if (!urlString.contains("?"))
            {
                sb.append('?');
            }
            if (!(sb.charAt(sb.length() - 1) == '?')
                    && !(urlString.endsWith("&")))
            {
                sb.append('&');
            }
            sb.append(queryStr);
            urlString = sb.toString();

        }

        // Setting: the system property tvu.server (e.g. "http://127.0.0.1:8765") replaces the
        // scheme, host and port of every request URL; unset, URLs are used as written.
        String server = System.getProperty("tvu.server");
        if (server != null)
        {
            // server is used as a regex replacement string, so a '$' or '\' in it is treated
            // specially rather than copied literally.
            urlString = urlString.replaceFirst("^[A-Za-z]+://[^/]*", server);
        }

        Log.d(TAG, "URL: " + urlString);
        URL url = new URL(urlString);

        HttpURLConnection conn;

        String protocol = url.getProtocol();
        if (protocol.toLowerCase().equals("https"))
        {
            conn = (HttpsURLConnection) url.openConnection();
        } else
        {
            conn = (HttpURLConnection) url.openConnection();
        }
        if (!(conn instanceof HttpURLConnection))
        {
            throw new IOException("Not an HTTP connection");
        }
        try
        {
            // Only the connect timeout is set. A null, zero or negative value keeps the platform
            // default, and no read timeout is set here.
            if (null != timeOut && timeOut > 0)
            {
                conn.setConnectTimeout(timeOut);
            }
            conn.setAllowUserInteraction(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod(method);
            // setDoOutput must come before connect(), otherwise getOutputStream below fails. Only
            // POST writes a body: output on a GET would turn it into a POST.
            if (null != params && params.length > 0 && Constants.HTTP_POST.equals(method))
            {
                conn.setDoOutput(true);
            }
            conn.connect();

            if (!StringUtil.isNullEmpTrim(queryStr) && Constants.HTTP_POST.equals(method))
            {
                OutputStream os = conn.getOutputStream();
                PrintWriter wr = new PrintWriter(os);
                Log.d(TAG, "POST DATA: " + queryStr.length() + " chars");
                wr.write(queryStr);
                wr.flush();
                wr.close();
            }
        } catch (Exception ex)
        {
            throw new IOException("Error connecting: " + ex.getMessage(), ex);
        }

        return conn;
    }

    /**
     * Joins params into name=value& pairs, e.g. {"xmltext", "<A/>"} gives xmltext=%3CA%2F%3E&.
     * Values are URL-encoded but names are appended as given. An odd count ends in a bare name=,
     * and a null or empty array yields null.
     */
    private static String composeQueryString(String[] params)
    {
        String queryStr = null;
        if (null != params && params.length > 0)
        {

            StringBuffer sb = new StringBuffer();
            for (int k = 0; k < params.length; k++)
            {
                if (k % 2 == 0)
                    sb.append(params[k] + "=");
                else
                {
                    try
                    {
                        // Every Java platform must support UTF-8, so this catch is not reached in
                        // practice.
                        sb.append(URLEncoder.encode(params[k], "UTF-8") + "&");
                    } catch (UnsupportedEncodingException e)
                    {
                    }
                }
            }
            queryStr = sb.toString();
        }

        return queryStr;
    }

    public static boolean httpPing(String urlString, String method,
            Integer timeOut, String... params)
    {
        HttpURLConnection conn = null;
        boolean result = false;
        try
        {
            conn = httpConnection(urlString, method, timeOut, params);
            Log.v(TAG, "RESPONSE CODE: " + conn.getResponseCode());
            int retCode = conn.getResponseCode();
            if (HttpURLConnection.HTTP_OK == retCode)
            {
                result = true;
            } else
            {
                result = false;
            }
        } catch (IOException e)
        {
            result = false;
        } finally
        {
            if (null != conn)
            {
                conn.disconnect();
            }
        }

        return result;
    }

    public static HttpURLConnection openHttpConnection(String urlString,
            String method, Integer timeOut, String... params) throws IOException
    {
        HttpURLConnection httpConn = null;
        try
        {
            httpConn = httpConnection(urlString, method, timeOut, params);

            int responseCode = httpConn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                Log.w(TAG, "RESPONSE CODE: " + responseCode);
                // Disconnecting before dropping the reference releases the non-200 response,
                // because the caller only receives null and cannot close it.
                httpConn.disconnect();
                httpConn = null;
            }

        } catch (Exception ex)
        {
            // Every failure, including non-IO ones, is rethrown as an IOException with its cause,
            // after the connection that was opened is released.
            if (null != httpConn)
            {
                httpConn.disconnect();
            }
            throw new IOException("Error connecting: " + ex.getMessage(), ex);
        }

        return httpConn;
    }

}
