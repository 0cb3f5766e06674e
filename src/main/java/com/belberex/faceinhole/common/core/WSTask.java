/*
 * Runs one HTTP request on a background thread and hands the result to a listener. A caller must
 * call setEntry before the task runs. run builds an OkHttp client with a 30-second read timeout
 * and sends the entry's URL, gzip-compressing any JSON body for POST and PUT. It writes the status
 * code and the response text, or a WSManager marker, back into the QueueEntry. The listener is
 * held weakly, so no callback happens once it has been collected, and the thread field names the
 * executing thread only while run is active.
 */
package com.belberex.faceinhole.common.core;

import android.util.Log;

import com.belberex.utils.MyLog;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WSTask implements Runnable {
    /**
     * Created by setEntry and then changed in place by run: the URL is trimmed and responseCode
     * and response are filled in before the listener receives it.
     */
    private QueueEntry entry;

    /**
     * Content type given to every request body built in run, including the empty body sent when
     * there is no JSON.
     */
    private static final MediaType jsonMediaType = MediaType
            .parse("application/json; charset=utf-8");

    /**
     * Non-static inner class holding one request's inputs and its outcome. After run, response
     * holds the body text or one of the WSManager markers ERROR, NORESULTS or TIMEOUT.
     */
    public class QueueEntry {

        private int httpMethod;
        private int method;
        private int responseCode;
        private String request;
        private String requestBody;
        private String response;
        private boolean useSession = false;
        private Object tag; // Allow to tag the entry for a later use of the
        // data

        QueueEntry(int httpMethod, int method, String request, String requestBody, boolean useSession, Object tag) {
            this.httpMethod = httpMethod;
            this.method = method;
            this.request = request;
            this.requestBody = requestBody;
            this.useSession = useSession;
            this.tag = tag;
        }

        public int getHttpMethod() {
            return httpMethod;
        }

        public int getMethod() {
            return method;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public String getRequest() {
            return request;
        }

        public String getRequestBody() {
            return requestBody;
        }

        public String getResponse() {
            return response;
        }

        public boolean isUseSession() {
            return useSession;
        }

        public Object getTag() {
            return tag;
        }
    }

    /**
     * Encodes the text as UTF-8 and passes it through a GZIPOutputStream. The stream must be
     * closed before toByteArray, because closing writes the remaining deflated data and the gzip
     * trailer; reading the buffer earlier would give a truncated archive.
     */
    private static byte[] gzipCompress(String uncompressedStr) throws IOException {
        byte[] bytes = uncompressedStr.getBytes("UTF-8");

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        OutputStream gos = new GZIPOutputStream(os);
        gos.write(bytes);
        gos.close();

        return os.toByteArray();
    }

    /**
     * Reads the text line by line and appends "\n" after each line, so "a\r\nb" comes back as
     * "a\nb\n" and any non-empty result ends in a newline. On an IOException it returns what was
     * read so far, and it always closes the input stream.
     */
    private static String readStream(InputStream comp) {

        BufferedReader buffreader = new BufferedReader(new InputStreamReader(comp));
        String line;
        StringBuilder resp = new StringBuilder();
        try {
            while ((line = buffreader.readLine()) != null) {
                resp.append(line + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                comp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return resp.toString();
    }

    /**
     * Weak, so a pending task does not keep the listener (and whatever owns it) alive.
     */
    private WeakReference<WSManager.WSServerListener> listenerRef; // WeakReference
    // of
    // the
    // interface
    Thread thread;

    /**
     * Must be called before run; calling it again replaces the entry and the listener.
     */
    void setEntry(int httpMethod, int method, String request, String requestBody, boolean useSession, Object tag, WSManager.WSServerListener listener) {
        entry = new QueueEntry(httpMethod, method, request, requestBody, useSession, tag);
        listenerRef = new WeakReference<WSManager.WSServerListener>(listener);
    }

    @Override
    public void run() {
        // One-element array, so the response is visible to the finally block that closes it.
        final Response[] res = {null};

        MyLog.d(MyLog.logName, "Manager add entry request: " + entry.request);

        MyLog.d(MyLog.logName, "Manager add entry body: " + entry.requestBody);

        // Recorded so other code can find and interrupt the running thread; the outer finally sets
        // it back to null.
        thread = Thread.currentThread();

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        try {
            // Thread interrupted
            if (Thread.interrupted())
                throw new InterruptedException();

            OkHttpClient httpClient;
            httpClient = new OkHttpClient().newBuilder()
                    .readTimeout(30, TimeUnit.SECONDS)
                    .build();

            try {

                // Trimmed in place, so the listener sees the trimmed URL.
                entry.request = entry.request.trim();
                if (entry.httpMethod == WSManager.METHOD_POST) {
                    // Starts as an empty body; the gzip Content-Encoding header is sent whether or
                    // not the body is replaced.
                    RequestBody body = RequestBody.create(jsonMediaType, "");

                    // Only a non-null, non-empty body is compressed.
                    if (entry.requestBody != null && !entry.requestBody.equals(""))
                        body = RequestBody.create(jsonMediaType, gzipCompress(entry.requestBody));

                    res[0] = httpClient.newCall(new Request.Builder()
                            .url(entry.request)
                            .post(body)
                            .addHeader("Content-Encoding", "gzip")
                            .addHeader("Accept-Encoding", "gzip")
                            .addHeader("Content-type", "application/json")
                            .addHeader("secret", WSManager.S)
                            .addHeader("DEVICE", WSManager.DEVICE)
                            .addHeader("LANG", WSManager.LANG)
                            .addHeader("PLATFORM", WSManager.PLATFORM)
                            .build()).execute();

                } else if (entry.httpMethod == WSManager.METHOD_GET) {
                    res[0] = httpClient.newCall(new Request.Builder()
                            .url(entry.request)
                            .get()
                            .addHeader("Content-Encoding", "gzip")
                            .addHeader("Accept-Encoding", "gzip")
                            .addHeader("Content-type", "application/json")
                            .addHeader("secret", WSManager.S)
                            .addHeader("DEVICE", WSManager.DEVICE)
                            .addHeader("LANG", WSManager.LANG)
                            .addHeader("PLATFORM", WSManager.PLATFORM)
                            .build()).execute();

                } else if (entry.httpMethod == WSManager.METHOD_PUT) {
                    RequestBody body = RequestBody.create(jsonMediaType, "");

                    if (entry.requestBody != null && !entry.requestBody.equals(""))
                        body = RequestBody.create(jsonMediaType, gzipCompress(entry.requestBody));

                    res[0] = httpClient.newCall(new Request.Builder()
                            .url(entry.request)
                            .put(body)
                            .addHeader("Content-Encoding", "gzip")
                            .addHeader("Content-type", "application/json")
                            .addHeader("Accept-Encoding", "gzip")
                            .addHeader("secret", WSManager.S)
                            .addHeader("DEVICE", WSManager.DEVICE)
                            .addHeader("LANG", WSManager.LANG)
                            .addHeader("PLATFORM", WSManager.PLATFORM)
                            .build()).execute();
                } else if (entry.httpMethod == WSManager.METHOD_DELETE) {
                    res[0] = httpClient.newCall(new Request.Builder()
                            .url(entry.request)
                            .delete()
                            .addHeader("Content-Encoding", "gzip")
                            .addHeader("Content-type", "application/json")
                            .addHeader("Accept-Encoding", "gzip")
                            .addHeader("secret", WSManager.S)
                            .addHeader("DEVICE", WSManager.DEVICE)
                            .addHeader("LANG", WSManager.LANG)
                            .addHeader("PLATFORM", WSManager.PLATFORM)
                            .build()).execute();
                } else {
                    // Any other httpMethod value sends a HEAD request, with the WSManager.S value
                    // under an APP_KEY header instead of secret.
                    res[0] = httpClient.newCall(new Request.Builder()
                            .url(entry.request)
                            .head()
                            .addHeader("Content-Encoding", "gzip")
                            .addHeader("Content-type", "application/json")
                            .addHeader("Accept-Encoding", "gzip")
                            .addHeader("APP_KEY", WSManager.S)
                            .addHeader("DEVICE", WSManager.DEVICE)
                            .addHeader("LANG", WSManager.LANG)
                            .addHeader("PLATFORM", WSManager.PLATFORM)
                            .build()).execute();
                }

                // The status code is stored for failed responses too, so a listener can tell an
                // ERROR marker's cause apart.
                entry.responseCode = res[0].code();

                // For a non-2xx status the body is never read and the response is just the ERROR
                // marker.
                if (!res[0].isSuccessful()) {
                    entry.response = WSManager.ERROR;
                } else {

                    entry.response = WSManager.OK;

                    String resString;
                    // Because an Accept-Encoding header is set explicitly, OkHttp does not
                    // decompress transparently, so a gzip response is inflated here from the raw
                    // bytes.
                    if (res[0].header("Content-Encoding") != null && res[0].header("Content-Encoding").equalsIgnoreCase("gzip"))
                        resString = readStream(new GZIPInputStream(new ByteArrayInputStream(res[0].body().bytes())));
                    else
                        resString = res[0].body().string();

                    // An empty body becomes NORESULTS; in practice the OK marker set above is
                    // always overwritten.
                    if (resString.equals(""))
                        entry.response = WSManager.NORESULTS; // No response
                    else
                        entry.response = resString;
                }

                MyLog.d(MyLog.logName, entry.response);

            } catch (IOException e) {
                if (MyLog.LEVEL == Log.DEBUG)
                    e.printStackTrace();

                // Any IOException, including a timeout, a network failure or a corrupt gzip
                // stream, ends up reported as TIMEOUT, and the listener is still notified.
                entry.response = WSManager.TIMEOUT;
            } finally {
                // Closing releases the connection, whichever branch ran and whether or not an
                // exception was thrown.
                if (res[0] != null)
                    res[0].close();
            }

            // The callback runs on this worker thread, once per request that got past the
            // interrupt check.
            WSManager.WSServerListener listener = this.listenerRef.get();
            if (listener != null)
                listener.ServerEvent(entry);

        } catch (InterruptedException e) {
        } finally {
            // Clear the running thread
            thread = null;
            // Clean interrupted status
            Thread.interrupted();
        }

    }


}
