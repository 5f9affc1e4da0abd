// Stand-in for the SignalLab VPN engine's SignalHelper: starts and stops the engine service
// (no tunnel is built), reports real byte counts from /proc/net/dev since the start, and pings
// servers by timing real TCP connects.
package com.signallab.lib;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import app.ping.PingResult;
import app.vpn.secure.client.core.config.VpnConfig;

public class SignalHelper {
    private static final String TAG = "SignalHelper";
    private static final String NET_DEV = "/proc/net/dev";
    private static final int CONNECT_TIMEOUT_MS = 1500;
    private static final int MAX_PING_THREADS = 8;

    private static SignalHelper instance;

    private VpnConfig config;
    private Class<? extends SignalService> serviceClass;
    /** {sent, received} at startVpn, or null when it could not be read. */
    private long[] baseline;

    public static synchronized SignalHelper getInstance() {
        if (instance == null) {
            instance = new SignalHelper();
        }
        return instance;
    }

    public void startVpn(Context context, VpnConfig config, Class<? extends SignalService> serviceClass) {
        synchronized (this) {
            this.config = config;
            this.serviceClass = serviceClass;
            this.baseline = readCounters();
        }
        SignalService.setConnected(true);
        Log.i(TAG, "startVpn " + config);
        try {
            context.startService(new Intent(context, serviceClass));
        } catch (Exception e) {
            Log.e(TAG, "could not start " + serviceClass, e);
        }
    }

    public void stopVpn(Context context) {
        SignalService.setConnected(false);
        Class<? extends SignalService> cls;
        synchronized (this) {
            cls = serviceClass;
        }
        Log.i(TAG, "stopVpn");
        if (cls == null || context == null) {
            return;
        }
        try {
            context.stopService(new Intent(context, cls));
        } catch (Exception e) {
            Log.e(TAG, "could not stop " + cls, e);
        }
    }

    /**
     * {bytes sent, bytes received, time read in ms}: the bytes since startVpn, summed over the
     * machine's interfaces in /proc/net/dev; zero bytes when the engine is not running or the
     * counters cannot be read.
     */
    public long[] getStat() {
        long[] base;
        synchronized (this) {
            base = baseline;
        }
        long[] now = !SignalService.isConnected() || base == null ? null : readCounters();
        if (now == null) {
            return new long[] {0, 0, System.currentTimeMillis()};
        }
        return new long[] {Math.max(0, now[0] - base[0]), Math.max(0, now[1] - base[1]), System.currentTimeMillis()};
    }

    /**
     * Times a TCP connect to each result's ip (or host) at its port (or the first of ports), up
     * to tries times, and stores the best time in ms in delay (-1 when every attempt failed).
     * Blocks until every result is done; the results are pinged concurrently.
     */
    public void testPing(List<PingResult> results, final int[] ports, final int tries) {
        if (results == null || results.isEmpty()) {
            return;
        }
        List<Callable<Void>> jobs = new ArrayList<>();
        for (final PingResult result : results) {
            if (result == null) {
                continue;
            }
            jobs.add(new Callable<Void>() {
                @Override
                public Void call() {
                    result.delay = ping(result, ports, tries);
                    return null;
                }
            });
        }
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.max(1, Math.min(MAX_PING_THREADS, jobs.size())), new ThreadFactory() {
                    private final AtomicInteger count = new AtomicInteger();

                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "signal-ping-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                });
        try {
            pool.invokeAll(jobs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdownNow();
        }
    }

    private static int ping(PingResult result, int[] ports, int tries) {
        String target = !TextUtils.isEmpty(result.ip) ? result.ip : result.host;
        int port = result.port > 0 ? result.port : (ports != null && ports.length > 0 ? ports[0] : 0);
        if (TextUtils.isEmpty(target) || port <= 0 || port > 65535) {
            return -1;
        }
        // Resolve once, outside the timed part, so only the TCP handshake is measured.
        InetSocketAddress address = new InetSocketAddress(target, port);
        if (address.isUnresolved()) {
            return -1;
        }
        long best = -1;
        for (int i = 0; i < Math.max(1, tries); i++) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }
            Socket socket = new Socket();
            try {
                long start = System.nanoTime();
                socket.connect(address, CONNECT_TIMEOUT_MS);
                long ms = Math.max(1, (System.nanoTime() - start) / 1_000_000L);
                if (best < 0 || ms < best) {
                    best = ms;
                }
            } catch (IOException e) {
                // This attempt failed; try again.
            } finally {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }
        return (int) best;
    }

    /** {transmitted, received} bytes summed over all interfaces, or null if unreadable. */
    private static long[] readCounters() {
        try (BufferedReader reader = new BufferedReader(new FileReader(NET_DEV))) {
            long sent = 0;
            long received = 0;
            boolean any = false;
            String line;
            while ((line = reader.readLine()) != null) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue; // header lines
                }
                String[] fields = line.substring(colon + 1).trim().split("\\s+");
                if (fields.length < 9) {
                    continue;
                }
                try {
                    received += Long.parseLong(fields[0]);
                    sent += Long.parseLong(fields[8]);
                    any = true;
                } catch (NumberFormatException ignored) {
                }
            }
            return any ? new long[] {sent, received} : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
