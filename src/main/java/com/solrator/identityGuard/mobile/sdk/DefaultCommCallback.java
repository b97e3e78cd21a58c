package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;

import com.solrator.identityGuard.mobile.sdk.exception.BadServerResponseException;
import com.solrator.identityGuard.mobile.sdk.exception.ConnectionFailedException;
import com.solrator.identityGuard.mobile.sdk.exception.IdentityGuardMobileException;
import com.solrator.identityGuard.mobile.sdk.exception.MaxSizeReachedException;
import com.solrator.identityGuard.mobile.sdk.exception.NoNetworkAvailableException;
import com.solrator.identityGuard.mobile.sdk.exception.ServerSSLException;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import encoding.TlsSocketFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Enumeration;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * DefaultCommCallback which will send an HTTP GET or POST request to the provided URL. This implementation of {@link CommCallback}
 * will attempt to send the request and read the response.
 */
public class DefaultCommCallback implements CommCallback {
    /**
     * LOG_COMPONENT.
     */
    public static final String LOG_COMPONENT = "DefaultCommCallback";
    /**
     * byte array for response data.
     */
    private byte[] responseData;
    /**
     * HTTP status code of the last response.
     */
    private int statusCode;
    /**
     * Maximum size set by the caller for the response body.
     */
    private int maxResponseSize;
    /**
     * Static reference to the singleton instance of this class.
     */
    private static DefaultCommCallback instance;
    /**
     * Will be required so we know if we are connected to a network while we are in the Comm callback.
     */
    private Context context = null;

    /**
     * Constructor, stores the context used to check network availability.
     */
    private DefaultCommCallback(final Context context) {
        this.context = context;

    }

    /**
     * Sends the HTTP request, either GET or POST depending on the boolean parameter.
     *
     * @param request   The {@link CommRequest} object for this request, contains the URL and request body
     * @param isForPost Parameter to indicate whether or not the request is for HTTP POST
     * @return CommResult Object returned by this method which contains the HTTP status code and response data
     * @throws IdentityGuardMobileException If the request could not be sent or the response could not be read.
     */
    private synchronized CommResult sendRequest(final CommRequest request, final boolean isForPost) throws IdentityGuardMobileException {

        CommResult result = new CommResult();

        InputStream stream = null;
        HttpURLConnection connection = null;

        // Network availability is checked first, so an invalid URL on an offline device reports
        // NoNetworkAvailableException.
        if (!isNetworkAvailable(context)) {
            Logger.error(LOG_COMPONENT, "This device does not have network access.");
            throw new NoNetworkAvailableException();
        }

        // A null request is rejected here, before any of its fields are used.
        if (request == null || request.getURL() == null || !Patterns.WEB_URL.matcher(request.getURL()).matches()) {
            Logger.error(LOG_COMPONENT, "The URL provided is invalid: {}", request == null ? null : request.getURL());
            throw new IdentityGuardMobileException("The provided URL is invalid");
        }

        // Kept in a field because readResponse reads the limit from there. It is overwritten on
        // every call to this shared instance; sendRequest is synchronized, so concurrent calls
        // don't mix their limit, status code or body.
        maxResponseSize = request.getMaximumResponseSize();

        //send the request and receive the response
        try {
            URL serviceURL = new URL(request.getURL());

            // Only URLs starting with lowercase "https" get the TlsSocketFactory. The cast to
            // HttpsURLConnection depends on that scheme.
            if (request.getURL().startsWith("https")) {
                HttpsURLConnection sslConnection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(serviceURL.openConnection());
                connection = sslConnection;
                // The socket factory has to be set before the connection is opened at connect() or
                // getResponseCode().
                sslConnection.setSSLSocketFactory(new TlsSocketFactory());
            } else {
                connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(serviceURL.openConnection());
            }

            //time out connection and read
            int readTimeout = 10000;
            // Each limit is 10 seconds. The read timeout applies to each read, and an expiry
            // surfaces as the SocketTimeoutException handled below.
            int connectTimeout = 10000;

            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);

            //send the request
            connection.setDoInput(true);
            // Output is enabled only for POST, because HttpURLConnection turns a GET with output
            // enabled into a POST.
            connection.setDoOutput(isForPost);

            //connect and send request
            if (isForPost) {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                // A POST with no parameters sends no body. The connection is then opened
                // implicitly by getResponseCode().
                if (request.getParameters() != null && request.getParameters().size() > 0) {
                    BufferedOutputStream os = null;
                    try {
                        Enumeration<String> paramNames = request.getParameters().keys();
                        Uri.Builder builder = new Uri.Builder();
                        while (paramNames.hasMoreElements()) {
                            String paramName = paramNames.nextElement();
                            builder.appendQueryParameter(paramName, (String) request.getParameters().get(paramName));
                        }
                        Uri postParameters = builder.build();

                        // The fixed length must be set before connect() and must equal the bytes
                        // written below. The encoded query is percent-encoded ASCII, so its byte
                        // count equals its character count: "a=1&b=x y" is sent as "a=1&b=x%20y",
                        // 11 bytes.
                        connection.setFixedLengthStreamingMode(postParameters.getEncodedQuery().getBytes().length);
                        connection.connect();
                        os = new BufferedOutputStream(connection.getOutputStream());
                        os.write(postParameters.getEncodedQuery().getBytes());
                        os.flush();
                    } finally {
                        // A failure while closing is logged and not thrown, so the response is
                        // still read.
                        try {
                            if (os != null) {
                                os.close();
                            }
                        } catch (Exception e) {
                            Logger.error(LOG_COMPONENT, "Error while closing output stream: {}", e.getMessage(), e);
                        }
                    }
                }
            } else {
                connection.setRequestMethod("GET");
                connection.connect();
            }

            //read the response
            statusCode = connection.getResponseCode();
            // Any status other than 200 or 400 is rejected here, before headers or body are read.
            // A 400 is returned to the caller as a normal result.
            if (statusCode == HttpURLConnection.HTTP_OK || statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                result.setResponseCode(statusCode);
            } else {
                Logger.error(LOG_COMPONENT, "HTTP response code from {} had an unsupported value of {}.", request.getURL(), statusCode);
                throw new BadServerResponseException("The remote server returned an unexpected HTTP " + statusCode + " response code.");
            }

            // Headers are copied for both 200 and 400 responses.
            result.setHeaderFields(connection.getHeaderFields());

            //check response code from open connection to determine where to get data from.
            if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) { //received an error from the server
                // An error response without a body has no error stream.
                stream = connection.getErrorStream() == null ? null : new BufferedInputStream(connection.getErrorStream());
            } else {
                stream = new BufferedInputStream(connection.getInputStream());
            }

            //read response, enforcing the maximum response size
            readResponse(stream);
            result.setData(responseData);

        } catch (SSLException se) {
            Logger.error(se, LOG_COMPONENT, "SSL connection error");
            throw new ServerSSLException();
        } catch (MalformedURLException mue) {
            Logger.error(mue, LOG_COMPONENT, "The provided URL is invalid.");
            throw new IdentityGuardMobileException("The provided URL is invalid.");
        } catch (MaxSizeReachedException e) {
            Logger.error(e, LOG_COMPONENT, "Maximum response size reached.");
            throw e;
        } catch (SocketTimeoutException ste) {
            Logger.error(ste, LOG_COMPONENT, "Timeout occurred while waiting for data to be returned from the server.");
            throw new IdentityGuardMobileException("SocketTimeout waiting for data from the server.");
        } catch (IOException ie) {
            Logger.error(ie, LOG_COMPONENT, "Error retrieving response.");
            throw new ConnectionFailedException();
        } finally {
            // Cleanup failures are only logged, so they never replace an exception already being
            // thrown. The stream is closed before the connection is disconnected.
            try {
                //close the input stream
                if (stream != null) {
                    stream.close();
                }
                //disconnect from the server
                if (connection != null) {
                    connection.disconnect();
                }
            } catch (Exception e) {
                Logger.error(LOG_COMPONENT, "Error while disconnecting or closing the connection: {}", e.getMessage(), e);
            }
        }

        return result;
    }

    private boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] nis = connectivityManager.getAllNetworkInfo();
        for (int i = 0; i < nis.length; i++) {
            // One network that is both available and connected is enough.
            if (nis[i].isAvailable() && nis[i].isConnected()) {
                return true;
            }

        }
        return false;
    }

    /**
     * Reads from an input stream and checks byte[] limit size is not exceeded.
     *
     * @param inputStream   Inputstream to read from
     * @return              True if the stream was read and the HTTP status code is 200.
     * @throws IOException  If reading from the stream fails.
     *
     * @see MaxSizeReachedException
     */
    private boolean readResponse(final InputStream inputStream) throws MaxSizeReachedException, IOException {
        if (inputStream == null) {
            // No body: the result gets empty data, not the previous call's body.
            responseData = new byte[0];
            return false;
        }

        //read data from the input stream and buffer the results
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] byteBuffer = new byte[1024];
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(byteBuffer)) != -1) {
            buffer.write(byteBuffer, 0, bytesRead);
            //check for max size being reached
            if (maxResponseSize >= 0 && buffer.size() > maxResponseSize) {
                throw new MaxSizeReachedException();
            }
        }
        // The body is stored in a field and copied into the result by sendRequest, replacing the body from
        // the previous call.
        responseData = buffer.toByteArray();
        return statusCode == HttpsURLConnection.HTTP_OK;
    }

    /**
     * This method allows the CommCallback to be used as a Singleton pattern so that the SDK has access to the same callback object.
     * If you did not provide your own CommCallback then this will be used by default.
     *
     * @param context The current context.
     * @return The default instance of the CommCallback({@link DefaultCommCallback}.
     */
    public static synchronized DefaultCommCallback getInstance(final Context context) {
        // The instance is created once and keeps the context of the first caller. Contexts passed
        // on later calls are ignored.
        if (instance == null) {
            instance = new DefaultCommCallback(context);
        }

        return instance;
    }

    /**
     * Sends an HTTP GET request to the url provided. Only HTTP 200 and HTTP 400 responses are accepted; any other response code
     * results in a {@link BadServerResponseException}.
     *
     * @param request The {@link CommRequest} object for this request, contains the URL and request body
     * @return CommResult Object returned by this method which contains the HTTP status code and response data
     * @throws IdentityGuardMobileException If the request could not be sent or the response could not be read.
     * @see com.solrator.identityGuard.mobile.sdk.CommCallback#post(CommRequest)
     */
    @Override
    public CommResult get(CommRequest request) throws IdentityGuardMobileException {
        return sendRequest(request, false);
    }

    /**
     * Sends an HTTP POST request to the url provided. Only HTTP 200 and HTTP 400 responses are accepted; any other response code
     * results in a {@link BadServerResponseException}.
     *
     * @param request The {@link CommRequest} object for this request, contains the URL and request body
     * @return CommResult Object returned by this method which contains the HTTP status code and response data
     * @throws IdentityGuardMobileException If the request could not be sent or the response could not be read.
     * @see com.solrator.identityGuard.mobile.sdk.CommCallback#get(CommRequest)
     */
    @Override
    public CommResult post(CommRequest request) throws IdentityGuardMobileException {
        return sendRequest(request, true);
    }
}
