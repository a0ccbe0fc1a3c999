/*
 * Sends HTTP and HTTPS requests on a background AsyncTask and reports the outcome through an
 * MCMResponseCallback. Each verb method builds a single-use HttpRequestTask and starts it.
 * doInBackground picks the HTTPS or plain path by the URL prefix. That path opens a connection
 * with the shared timeouts, writes any body and reads the status and body into an MCMResponse. If
 * no status could be read, it maps the exception to a code from 9994 to 9999 with a null body,
 * then hands the response to the callback on the worker thread.
 */
package com.alnolix.mpos.sdk.utils;

import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolix.mpos.sdk.callbacks.MCMResponseCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;

public class URLConnectionImpl implements MCMRequestDelegate
{

    private static final String TAG = URLConnectionImpl.class.getSimpleName();

    private static int HTTP_OK = 200;
    /**
     * Codes stored in the response-code slot when no HTTP status was obtained; each is paired with
     * a null body, whereas a real status is paired with a string that may be empty.
     */
    private static int ERROR_GENERIC = 9994;
    private static int ERROR_IO = 9995;
    private static int ERROR_PROTOCOL = 9996;
    private static int ERROR_SSL = 9997;
    private static int ERROR_MALFORMED_URL = 9998;
    private static int ERROR_TIMEOUT = 9999;

    // Accepts a host whose name contains the service domain and matches the certificate presented for it
    private final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return hostname.toLowerCase().contains("mcm-service.example")
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * Milliseconds, so 60 * 1000 gives 60 seconds; openConnection applies both values to every
     * connection when the task runs.
     */
    private int connectTimeout = 60 * 1000;
    private int readTimeout = 60 * 1000;

    @Override
    public void get(String url, HashMap<String, String> headers, MCMResponseCallback callback) {
        // A null body makes TextUtils.isEmpty true, so GET and DELETE never open the output
        // stream.
        new HttpRequestTask("GET", url, headers, null, callback).start();
    }

    @Override
    public void post(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback) {
        new HttpRequestTask("POST", url, headers, body, callback).start();
    }

    @Override
    public void put(String url, HashMap<String, String> headers, String body, MCMResponseCallback callback) {
        new HttpRequestTask("PUT", url, headers, body, callback).start();
    }

    @Override
    public void delete(String url, HashMap<String, String> headers, MCMResponseCallback callback) {
        new HttpRequestTask("DELETE", url, headers, null, callback).start();
    }

    ////////////////////////////////////
    // Helper HttpRequestTask asyncTask
    ////////////////////////////////////
    private final class HttpRequestTask extends AsyncTask
    {
        /**
         * Request parameters captured at construction; an AsyncTask can be executed only once, so
         * every call builds a new task.
         */
        private String httpMethod;
        private String url;
        private HashMap<String, String> headers;
        private MCMResponseCallback callback;
        private String body;

        HttpRequestTask(String httpMethod, String url, HashMap<String, String> headers, String body, MCMResponseCallback callback){
            this.httpMethod = httpMethod;
            this.url = url;
            this.headers = headers;
            this.callback = callback;
            this.body = body;
        }

        ////////////////////////////////////
        // Private methods
        ////////////////////////////////////
        private URLConnection openConnection() throws MalformedURLException, IOException {
            // An unparsable string throws MalformedURLException here, which both request paths
            // turn into ERROR_MALFORMED_URL.
            java.net.URL url = new java.net.URL(this.url);
            URLConnection connection  = url.openConnection();
            connection.setUseCaches(false);
            // The defaults are set before the caller's headers, and setRequestProperty replaces an
            // existing value, so a caller header with the same name wins.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);

            // headers must not be null; a null map throws NullPointerException, which falls to the
            // generic catch and yields ERROR_GENERIC.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }

            return connection;
        }

        private String readStream(InputStream inputStream) throws IOException {
            // readLine drops line terminators, so a body of "a\nb" is returned as "ab"; bytes are
            // decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder responseBuilder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line);
            }
            return responseBuilder.toString();
        }

        /**
         * Only reached for URLs not starting with "https"; a scheme such as ftp gives a non-HTTP
         * connection, so the cast throws ClassCastException and the result is ERROR_GENERIC.
         */
        private MCMResponse performHttpRequest() {

            MCMResponseBuilder builder = new MCMResponseBuilder();
            HttpURLConnection connection = null;

            try {
                connection = (HttpURLConnection) openConnection();
                // An unsupported method name throws ProtocolException here, which this path
                // reports as ERROR_PROTOCOL.
                connection.setRequestMethod(httpMethod);

                // Write body, if any
                if (!TextUtils.isEmpty(body)) {
                    // Output must be enabled before getOutputStream; the body is encoded with the
                    // platform default charset.
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(body.getBytes());
                    outputStream.flush();
                }

                int responseCode = connection.getResponseCode();
                // A status below 400 reads the normal stream, any other the error stream, which is
                // null when the server sent no body.
                InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream(): connection.getErrorStream();

                builder.setResponseCode(responseCode);
                builder.setResponse(is != null ? readStream(is) : "");
            }catch (MalformedURLException e) {
                builder.setResponseCode(ERROR_MALFORMED_URL);
                builder.setResponse(null);
            }
            catch (SocketTimeoutException e ) {
                builder.setResponseCode(ERROR_TIMEOUT);
                builder.setResponse(null);
            }
            catch (ProtocolException e) {
                builder.setResponseCode(ERROR_PROTOCOL);
                builder.setResponse(null);
            }
            catch (IOException e) {
                builder.setResponseCode(ERROR_IO);
                builder.setResponse(null);
            }
            catch (Exception e) {
                builder.setResponseCode(ERROR_GENERIC);
                builder.setResponse(null);
            }
            finally {
                // connection is still null when openConnection or the cast threw, so disconnect
                // runs only for a connection that was actually opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return builder.createServerResponse();
        }

        private MCMResponse performHttpsRequest() {

            MCMResponseBuilder builder = new MCMResponseBuilder();
            HttpsURLConnection connection = null;

            try {
                connection = (HttpsURLConnection) openConnection();

                // The verifier must be set before the connection is made; the handshake then
                // accepts a host only if it passes both checks in hostnameVerifier.
                connection.setHostnameVerifier(hostnameVerifier);

                connection.setRequestMethod(httpMethod);

                // Write body, if any
                if (!TextUtils.isEmpty(body)) {
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(body.getBytes());
                    outputStream.flush();
                }

                int responseCode;
                try {
                    // Retry reading the response code once if the first attempt fails.
                    responseCode = connection.getResponseCode(); //Blocks until trying to get the response for this request
                } catch (IOException e) {
                    // A second failure is not caught here but propagates to the outer handlers; a
                    // timeout on both attempts, for example, ends as ERROR_TIMEOUT.
                    responseCode = connection.getResponseCode();
                }

                InputStream is = responseCode < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream(): connection.getErrorStream();

                builder.setResponseCode(responseCode);
                builder.setResponse(is != null ? readStream(is) : "");
            }catch (MalformedURLException e) {
                builder.setResponseCode(ERROR_MALFORMED_URL);
                builder.setResponse(null);
            }
            catch (SocketTimeoutException e ) {
                builder.setResponseCode(ERROR_TIMEOUT);
                builder.setResponse(null);
            }
            catch (SSLHandshakeException e) {
                builder.setResponseCode(ERROR_SSL);
                builder.setResponse(null);
            }
            catch (IOException e) {
                builder.setResponseCode(ERROR_IO);
                builder.setResponse(null);
            }
            catch (IllegalStateException e) {
                builder.setResponseCode(ERROR_GENERIC);
                builder.setResponse(null);
            }
            catch (Exception e) {
                builder.setResponseCode(ERROR_GENERIC);
                builder.setResponse(null);
            }
            finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return builder.createServerResponse();
        }

        ////////////////////////////////////
        // Async methods
        ////////////////////////////////////
        public final void start()
        {
            // From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor
            // is named to let requests run in parallel.
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            MCMResponse response = url.toLowerCase().startsWith("https") ? performHttpsRequest() : performHttpRequest();
            // The callback runs on the worker thread, not the main thread.
            callback.done(response);
            return null;
        }
    }
}
