/*
 * Sends one HTTP request built from the method, URL and body given at construction, and returns
 * the response body as a string. sendRequest encodes the body as UTF-8, optionally gzips it for
 * POST, then reads either the success stream or the error stream through readStream. Outcome
 * details are kept in errorCode and errorMessage: 0 after a 200 reply, otherwise a fixed code per
 * failure kind, while the returned string stays null on any failure.
 */
package video.movieous.engine.base.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

public class HttpConnection {
    private final String method;
    private final String url;
    private final String body;
    private String contentType;
    private int errorCode;
    private String errorMessage;

    public HttpConnection(String method, String url, String body) {
        this.method = method;
        this.url = url;
        this.body = body;
    }

    public String sendRequest(boolean isGzip) {
        String result = null;
        try {
            URL url = new URL(this.url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // A null body leaves this empty, so a POST then writes nothing and sends only headers.
            byte[] postBytes = new byte[0];
            if (body != null) {
                postBytes = body.getBytes("UTF-8");
            }
            connection.setRequestMethod(method);
            connection.setUseCaches(false);
            connection.setDoInput(true);

            // A connect or read timeout of 3000 ms lands in the SocketTimeoutException branch.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            // The match is exact and case-sensitive; with any other method the body is never sent.
            boolean isPost = method.equals("POST");
            if (isPost) {
                connection.setDoOutput(true);

                // gzip output length is not known in advance
                if (!isGzip) {
                    connection.setFixedLengthStreamingMode(postBytes.length);
                }
            }

            if (contentType == null) {
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            } else {
                connection.setRequestProperty("Content-Type", contentType);
            }

            if (isPost && postBytes.length > 0) {
                OutputStream out = connection.getOutputStream();

                if (isGzip) {
                    // The body is compressed fully in memory, and gzOutStream must close before
                    // toByteArray so the gzip trailer is included.
                    ByteArrayOutputStream gzipBuffer = new ByteArrayOutputStream();
                    GZIPOutputStream gzOutStream = new GZIPOutputStream(gzipBuffer);
                    gzOutStream.write(postBytes);
                    gzOutStream.close();
                    out.write(gzipBuffer.toByteArray());
                } else {
                    out.write(postBytes);
                }
                out.flush();
                out.close();
            }

            int responseCode = connection.getResponseCode();

            // Only 200 counts as success; 201 or 204 also take the error branch and return null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                errorCode = 0;
                InputStream responseStream = connection.getInputStream();
                result = readStream(responseStream);
                responseStream.close();
            } else {
                InputStream responseStream = connection.getErrorStream();
                String response = readStream(responseStream);
                responseStream.close();
                errorCode = 20106;
                errorMessage = response;
                ULog.e("HttpConnection", "sendHttpMessage: response code = " + responseCode + ", response = " + response);
            }
            connection.disconnect();
        } catch (SocketTimeoutException e) {
            errorCode = 20104;
            errorMessage = e.getMessage();
            ULog.e("HttpConnection", "SocketTimeoutException: " + e.getMessage());
        } catch (IOException e) {
            errorCode = 20105;
            errorMessage = e.getMessage();
            ULog.e("HttpConnection", "IOException: " + e.getMessage());
        }
        return result;
    }

    private String readStream(InputStream stream) {
        // "\\A" matches only the start of input, so the whole stream is read as one token
        Scanner s = new Scanner(stream).useDelimiter("\\A");
        // An empty stream yields "" rather than null.
        return s.hasNext() ? s.next() : "";
    }
}
