/*
 * Network helpers that check whether a URL answers with HTTP 200 and read its body as text.
 * URLObjectExists sends a HEAD request and only reports true or false. getURLObject performs the
 * request and returns the still-open connection, and readURLContent builds on that to read the
 * text and disconnect. Each request relaxes the StrictMode policy of the calling thread so that
 * network access is allowed there.
 */
package com.pelsavia.FnPS;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class URL_helper
{



    /**
     * Returns false on any exception, on a non-200 status, or when a redirect leads to a different
     * host.
     */
    public static boolean URLObjectExists(String url) {
        boolean result = false;

        try
        {
            FnPLog.v("URLObjectExists", ">URLObjectExists: " + url.toString());
            // This setter is static, so from now on it applies to every HttpURLConnection in the
            // process, not just this one.
            HttpURLConnection.setFollowRedirects(true);
            enableStrictMode();
            URL u = new URL(url);

            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) u.openConnection();

                con.setConnectTimeout(10 * 1000);		// ms How long to block for TCP connection
                con.setReadTimeout(20 * 1000);          // ms How long to block for the read operation to complete

                // HEAD fetches the headers only, so no body is downloaded.
                con.setRequestMethod("HEAD");

                try {
                    // Closing the input stream forces the request to run. After redirects, getURL
                    // reports the final location, and if its host differs from the requested host
                    // the result stays false even when the status is 200.
                    con.getInputStream().close ();			// This should only throw error (IOException) if the URL can not be read/found / network error.
                    if (u.getHost().equals(con.getURL().getHost()))
                        result = (con.getResponseCode() == HttpURLConnection.HTTP_OK); // 200
                } catch (Exception e) {
                    result = false;
                    FnPLog.e("URLObjectExists", "Exception while reading " + url.toString());
                    FnPLog.e("URLObjectExists", "Exception type: " + e.getClass().getCanonicalName());
                    FnPLog.e("URLObjectExists", "Exception message: " + e.getMessage());
                    e.printStackTrace();
                }
            } finally {
                // Runs in finally so the socket is released on both success and failure.
                if (con != null) // Have to disconnect to free up sockets.
                {
                    con.disconnect();
                }
            }

            FnPLog.v("URLObjectExists", ">URLObjectExists: " + url.toString() + ": " + (result ? "True" : "False"));
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the calling thread's policy with one that permits everything, and the change lasts
     * on that thread after this method returns.
     */
    private static void enableStrictMode()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }



    /**
     * On HTTP 200 the connection is returned still open, and the caller must disconnect it. Any
     * other status, or any exception, gives null.
     */
    public static URLConnection getURLObject(String TAG, String cdnUrl)
    {
        URL url = null ;
        boolean result = false ;
        int responseCode = -1 ;
        URLConnection conn = null ;
        try
        {
            url = new URL(cdnUrl) ;
            FnPLog.v(TAG, "Checking CDN for data") ;
            // Check if either https or http
            if( url.getProtocol().equals( "https" ) ) {
                conn = url.openConnection();
                FnPLog.v(TAG, "Connecting to CDN");
                enableStrictMode(); // Allow network access on this thread
                ((HttpsURLConnection) conn).connect();
                result = (((HttpsURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK );
                FnPLog.v(TAG, "CDN response code");
                responseCode = (((HttpsURLConnection) conn).getResponseCode()) ;
                FnPLog.v(TAG, "CDN disconnection");
            }
            else {
                conn = url.openConnection();
                FnPLog.v(TAG, "Connecting to CDN");
                enableStrictMode(); // Allow network access on this thread
                ((HttpURLConnection) conn).connect();
                result = (((HttpURLConnection) conn).getResponseCode() == HttpURLConnection.HTTP_OK );
                FnPLog.v(TAG, "CDN response code");
                responseCode = (((HttpURLConnection) conn).getResponseCode()) ;
                FnPLog.v(TAG, "CDN disconnection");
            }

        }
        catch (Exception ex)
        {
            FnPLog.e(TAG, "Exception checking CDN for url " + cdnUrl) ;
            FnPLog.e(TAG, "Exception type: "+ ex.getClass().getCanonicalName());
            FnPLog.e(TAG, "Exception message: " + ex.getMessage());
            ex.printStackTrace() ;
        }
        FnPLog.v(TAG, "CDN pinged") ;

        // If the URL constructor threw, url is still null and the log line prints it as null.
        if (!result)
        {
            FnPLog.e(TAG, "Not found on CDN " + url + " response code " + responseCode) ;

            if (conn != null) {
                ((HttpURLConnection) conn).disconnect();
            }
            conn = null ;
        }
        else
        {
            FnPLog.v(TAG, "Found on CDN" ) ;
        }

        return conn ;
    }


    /**
     * Returns the body text, an empty string for an empty body, or null when the lookup fails or
     * reading throws.
     */
    public static String readURLContent(String TAG, String cdnUrl)
    {
        String retContentStr = null ;
        String line = null ;
        URLConnection urlConn = getURLObject(TAG, cdnUrl) ;

        if (urlConn != null)
        {
            retContentStr = "";
            try
            {
                BufferedReader rd = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
                while ((line = rd.readLine()) != null)
                {
                    // Every line gets "\n" whatever its original terminator was, so a body of
                    // "a\r\nb" becomes "a\nb\n".
                    retContentStr = retContentStr + line + "\n" ;
                }
                rd.close();
                urlConn.getInputStream().close() ;
            }
            catch (IOException e) {
                // Content that was already read is discarded; the finally block still disconnects.
                retContentStr = null ;
            }
            finally {
                ((HttpURLConnection) urlConn).disconnect();
            }
        }

        return retContentStr ;
    }

}
