/*
 * Runs a small HTTP server on a local socket that serves the joined media of a file read through
 * SplittenFileInputStream. init binds to a free port on the given address. start sets the running
 * flag and runs the accept loop on a new thread, and each accepted connection is served on its own
 * thread. getFileUrl builds the address to hand to the player, and stop clears the flag and closes
 * the socket, which ends the loop. The running flag is shared between the caller and these
 * threads, and init must succeed before start, getFileUrl and stop, which all use serverSocket.
 */
package com.pelsavia.FnPS.mediaplayer;

import android.net.Uri;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves the media of a split or scrambled file over HTTP, for MediaPlayer on SDKs without MediaDataSource.
 * Every request gets the media, from the byte a "Range: bytes=N-" header asks for or from its start.
 */
public class LocalFileStreamingServer implements Runnable
{
    public static final String TAG = "LFSS";

    private String filePath;
    private String name;
    private ServerSocket serverSocket = null;
    private volatile boolean running = false;

    public LocalFileStreamingServer(String filePath, String name)
    {
        this.filePath = filePath;
        this.name = name;
    }

    public void init(String ip)
    {
        try {
            // Port 0 lets the system pick any free port, and backlog 0 means the default. On
            // failure serverSocket stays null.
            serverSocket = new ServerSocket(0, 0, InetAddress.getByName(ip));
        } catch (IOException e) {
            FnPLog.e(TAG, "init() " + e.toString());
        }
    }

    public boolean isRunning() { return running; }

    public void start()
    {
        running = true;
        new Thread(this).start();
    }

    public void stop()
    {
        running = false;
        try {
            // Closing the socket makes the blocked accept() in run throw, which ends the accept
            // loop.
            serverSocket.close();
        } catch (IOException e) {
            FnPLog.v(TAG, "stop() " + e.toString());
        }
    }

    public String getFileUrl()
    {
        return "http://" + serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort() + Uri.encode(name, "/");
    }

    @Override
    public void run()
    {
        while (running) {
            try {
                final Socket client = serverSocket.accept();
                // stop may run while accept() is waiting; a connection accepted just then is
                // dropped.
                if (!running) {
                    client.close();   // stopped while accepting
                    break;
                }
                new Thread(new Runnable() {
                    public void run() {
                        serve(client);
                    }
                }).start();
            } catch (IOException e) {
                // Any accept failure, including the one stop causes by closing the socket, ends
                // the loop.
                running = false;
            }
        }
    }

    private void serve(Socket client)
    {
        // Each client opens its own stream on the file with its header read, so concurrent clients
        // share no read position. Try-with-resources closes both the stream and the socket.
        try (Socket socket = client; SplittenFileInputStream input = new SplittenFileInputStream(filePath, 0, 0, true)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            long from = 0;
            for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                if (line.toLowerCase().startsWith("range: bytes=")) {
                    // "Range: bytes=1000-" gives from = 1000. Any end after '-' is ignored, so
                    // "bytes=1000-1999" is also served to the end of the media.
                    from = Long.parseLong(line.substring(13, line.indexOf('-')).trim());
                }
            }
            long size = input.mediaLength();
            // With size 5000 and from 1000 the status is "206 Partial Content" with
            // "Content-Range: bytes 1000-4999/5000", and Content-Length is 4000.
            String status = (from == 0) ? "200 OK" : "206 Partial Content\r\nContent-Range: bytes " + from + "-" + (size - 1) + "/" + size;
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + (size - from) + "\r\nAccept-Ranges: bytes\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
            byte[] buffer = new byte[65536];
            // read returns -1 past the end of the media, which ends the loop; from advances by
            // each chunk written.
            for (int count; (count = input.read(from, buffer, 0, buffer.length)) > 0; from += count) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            FnPLog.v(TAG, "serve() " + e.toString());
        }
    }
}
