/*
 * Downloads a URL on a background thread, either into memory as text or straight to a file, and
 * reports the outcome to native code through the ByteBuffer passed in at construction. A
 * startDownloading overload fills a callable with the URL, flags, context and optional
 * destination, then submits it to this fetcher's own pool. The callable checks the connection
 * against the flags before reading. Results and errors are stored in the public content and error
 * fields before the matching native report method runs, so native code can read them from its
 * callback. The future field is cleared when the task ends or is cancelled.
 */
package com.pelsavia.FnPS;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class HTTP_fetcher {
    public String content = null;
    /**
     * Volatile because the worker thread sets it to null at the end of call while the calling
     * thread reads and clears it in cancelDownloading.
     */
    public volatile Future<String> future = null;
    public String error = "";
    private final ExecutorService pool;
    private static ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private static String TAG = "HTTP_fetcher";

    class HTTP_fetcher_callable implements Callable<String> {
        public URL url;
        public HTTP_fetcher fetcher = null;
        public String destination = null;
        public int flags = 0;
        public Context theContext = null;

        private HTTP_fetcher_callable() {}

        /**
         * Each failure is logged, stored in error and reported before being rethrown. On a
         * connection that does not match the flags, it reports network unavailable and then an
         * error, and returns an empty string without opening the URL.
         */
        public String call_real() throws IOException {
            try {
                FnPLog.d(TAG, "Checking connection with for flags: " + Integer.toString(flags));
                if (!NetworkConnectivity.isConnectionMatching(theContext, flags)) {
                    fetcher.reportNetworkUnavailable();
                    fetcher.error = "No authorized connection";
                    fetcher.reportError();
                    return "";
                }
            } catch (Exception e) {
                fetcher.error = e.toString();
                StackTraceElement[] stackTrace;
                stackTrace = e.getStackTrace();
                FnPLog.v("Error", fetcher.error);
                for (int i = 0; i < stackTrace.length; ++i)
                    FnPLog.v("Error", stackTrace[i].toString());
                fetcher.reportError();
                throw e;
            }

            if (destination == null) {
                try (InputStream stream = url.openStream();
                     BufferedReader r = new BufferedReader(new InputStreamReader(stream))) {
                    // Every line, the last included, gets a trailing "\n", so a body of "a\r\nb"
                    // is stored as "a\nb\n".
                    StringBuilder total = new StringBuilder();
                    String line;
                    while ((line = r.readLine()) != null) {
                        total.append(line);
                        total.append("\n");
                    }
                    // Content is assigned before the completion report so that the native callback
                    // finds it already set.
                    fetcher.content = total.toString();
                    fetcher.reportDownloadCompleted();
                    return fetcher.content;
                } catch (Exception e) {
                    fetcher.error = e.toString();
                    StackTraceElement[] stackTrace;
                    stackTrace = e.getStackTrace();
                    FnPLog.v(TAG, "Error: " + fetcher.error);
                    for (int i = 0; i < stackTrace.length; ++i)
                        FnPLog.v(TAG, "Error: " + stackTrace[i].toString());
                    fetcher.reportError();
                    throw e;
                }
            } else {
                try {
                    HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
                    urlConnection.setDoInput(true);

                    try (BufferedInputStream bis = new BufferedInputStream( urlConnection.getInputStream() );
                         FileOutputStream fos = new FileOutputStream(destination);
                         BufferedOutputStream bos = new BufferedOutputStream( fos, 1024 )) {
                        byte[] buffer = new byte[1024];
                        int read;

                        int total_read = 0;
                        // getContentLength returns -1 when the server sends no usable length.
                        int content_length = urlConnection.getContentLength();
                        FnPLog.d(TAG, "Content length: " + content_length);
                        // An unknown content length (-1) means reading until end of stream
                        while( (read = bis.read( buffer, 0, 1024 )) >= 0 && (content_length < 0 || total_read < content_length) ) {
                            bos.write( buffer, 0, read );
                            total_read += read;
                        }
                        FnPLog.d(TAG, "Downloaded length: " + total_read);
                        // Closed explicitly so the buffered bytes are flushed to the file before
                        // native code is told the download completed.
                        bos.close();
                        fos.close();
                        fetcher.reportDownloadCompleted();
                        // In file mode the result is the file itself, so the returned string is
                        // empty.
                        return "";
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (Exception e) {
                    fetcher.error = e.toString();
                    StackTraceElement[] stackTrace;
                    stackTrace = e.getStackTrace();
                    FnPLog.v(TAG, "Error: " + fetcher.error);
                    for (int i = 0; i < stackTrace.length; ++i)
                        FnPLog.v(TAG, "Error: " + stackTrace[i].toString());
                    fetcher.reportError();
                    throw e;
                }
            }
        }

        /**
         * Exceptions are swallowed here because call_real has already recorded and reported them.
         * Clearing future marks the fetcher idle after both success and failure.
         */
        @Override
        public String call() {
            String result = "";
            try {
                result = call_real();
            } catch (Exception e) {
                result = "";
            }
            fetcher.future = null;
            return result;
        }
    }

    private Context theContext;
    public ByteBuffer c_data;

    public HTTP_fetcher(ByteBuffer c_data, Context theContext) {
        // One thread a fetcher, ended when idle
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // With one thread and an unbounded queue, a second download submitted before the first
        // finishes waits behind it and does not run in parallel.
        executor.allowCoreThreadTimeOut(true);
        this.pool = executor;
        // The duplicate gives this fetcher its own position and limit over the same bytes. Each
        // native report receives this buffer.
        this.c_data = c_data.duplicate();
        this.theContext = theContext;
    }

    public static HTTP_fetcher create(ByteBuffer c_data, Context theContext) {
        return new HTTP_fetcher(c_data, theContext);
    }

    public void cancelDownloading() {
        // Read into a local because the worker may set the field to null between the check and the
        // cancel. cancel(true) interrupts the worker thread if the task is running.
        Future<String> running = future;
        if (running != null) {
            running.cancel(true);
            future = null;
        }
        error = "";
    }

    /**
     * Resets the previous result before starting. A malformed URL throws in the URL constructor
     * and is reported right away on the caller's thread, and no task is submitted.
     */
    public void startDownloading(String url, int flags) {
        content = null;
        future = null;
        error = "";
        try {
            HTTP_fetcher_callable newcallable = new HTTP_fetcher_callable();
            newcallable.fetcher = this;
            newcallable.url = new URL(url);
            newcallable.flags = flags;
            newcallable.theContext = theContext;
            future = pool.submit(newcallable);
        } catch (Exception e) {
            error = e.toString();
            FnPLog.v("Error", error);
            reportError();
        }
    }

    /**
     * Like the overload above, but the callable writes the body to the destination path and leaves
     * content null.
     */
    public void startDownloading(String url, String destination, int flags) {
        content = null;
        future = null;
        error = "";
        try {
            FnPLog.d(TAG, url + " -> " + destination);
            HTTP_fetcher_callable newcallable = new HTTP_fetcher_callable();
            newcallable.fetcher = this;
            newcallable.url = new URL(url);
            newcallable.destination = destination;
            newcallable.flags = flags;
            newcallable.theContext = theContext;
            future = pool.submit(newcallable);
        } catch (Exception e) {
            error = e.toString();
            FnPLog.v(TAG, "Error: " + error);
            reportError();
        }
    }

    /**
     * The three report methods forward the stored buffer to native code and ignore the boolean it
     * returns.
     */
    public void reportDownloadCompleted() {
        nativeHTTPFetcherReportDownloadCompleted(c_data);
    }

    public void reportError() {
        nativeHTTPFetcherReportError(c_data);
    }

    public void reportNetworkUnavailable() {
        nativeHTTPFetcherReportNetworkUnavailable(c_data);
    }

    public native boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer c_data);

    public native boolean nativeHTTPFetcherReportError(ByteBuffer c_data);

    public native boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer c_data);
}
