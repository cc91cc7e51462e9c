/*
 * Stand-in for TrueTime (com.instacart.library.truetime), which no registry serves. It asks an
 * NTP server for the time with one SNTP request. The server is taken from the system property
 * "truetime.ntp.host" (host or host:port) when set, else the host the code names; port 123 by
 * default. When no answer comes, initialize() throws, isInitialized() stays false and the caller
 * keeps the device time.
 */
package com.instacart.library.truetime;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    // seconds from 1900 (NTP) to 1970 (Unix)
    private static final long NTP_EPOCH_OFFSET = 2208988800L;

    private String ntpHost = "1.us.pool.ntp.org";
    private boolean loggingEnabled;
    private int connectionTimeoutMillis = 30000;

    // the server time at cachedElapsed, once an answer came
    private long cachedServerTime;
    private long cachedElapsed = -1;

    public static TrueTime build() {
        return INSTANCE;
    }

    public static boolean isInitialized() {
        synchronized (INSTANCE) {
            return INSTANCE.cachedElapsed >= 0;
        }
    }

    /** The server time now; only after an answer came (isInitialized). */
    public static Date now() {
        synchronized (INSTANCE) {
            if (INSTANCE.cachedElapsed < 0) throw new IllegalStateException("You need to call init() on TrueTime at least once.");
            return new Date(INSTANCE.cachedServerTime + (SystemClock.elapsedRealtime() - INSTANCE.cachedElapsed));
        }
    }

    public synchronized TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public synchronized TrueTime withLoggingEnabled(boolean isLoggingEnabled) {
        this.loggingEnabled = isLoggingEnabled;
        return this;
    }

    public synchronized TrueTime withConnectionTimeout(int timeoutInMillis) {
        this.connectionTimeoutMillis = timeoutInMillis;
        return this;
    }

    public void initialize() throws IOException {
        String server = System.getProperty("truetime.ntp.host", ntpHost);
        int port = 123;
        int colon = server.lastIndexOf(':');
        if (colon > 0) {
            port = Integer.parseInt(server.substring(colon + 1));
            server = server.substring(0, colon);
        }
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(connectionTimeoutMillis);
            byte[] buffer = new byte[48];
            buffer[0] = 0x1b; // no leap warning, version 3, client mode
            long requestTime = System.currentTimeMillis();
            long requestElapsed = SystemClock.elapsedRealtime();
            writeTimestamp(buffer, 40, requestTime);
            socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(server), port));

            DatagramPacket response = new DatagramPacket(buffer, buffer.length);
            socket.receive(response);
            long responseElapsed = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseElapsed - requestElapsed);

            long originateTime = readTimestamp(buffer, 24);
            long receiveTime = readTimestamp(buffer, 32);
            long transmitTime = readTimestamp(buffer, 40);
            // clock offset = ((T2 - T1) + (T3 - T4)) / 2
            long clockOffset = ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
            synchronized (this) {
                cachedServerTime = responseTime + clockOffset;
                cachedElapsed = responseElapsed;
            }
            if (loggingEnabled) Log.d("TrueTime", "offset from " + server + ": " + clockOffset + " ms");
        }
    }

    private static long readTimestamp(byte[] buffer, int offset) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buffer[offset + i] & 0xff);
            fraction = (fraction << 8) | (buffer[offset + 4 + i] & 0xff);
        }
        return (seconds - NTP_EPOCH_OFFSET) * 1000 + fraction * 1000L / 0x100000000L;
    }

    private static void writeTimestamp(byte[] buffer, int offset, long time) {
        long seconds = time / 1000 + NTP_EPOCH_OFFSET;
        long fraction = (time % 1000) * 0x100000000L / 1000;
        for (int i = 3; i >= 0; i--) {
            buffer[offset + i] = (byte) seconds;
            buffer[offset + 4 + i] = (byte) fraction;
            seconds >>= 8;
            fraction >>= 8;
        }
    }
}
