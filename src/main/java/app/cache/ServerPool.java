/*
 * Keeps a process-wide list of API hosts with their last measured delay, and builds request URLs
 * from the host at a rotating index. PingTask times one request per host, stores the result
 * through recordPing and re-sorts the list, so reachable, faster hosts move toward index 0. Every
 * access to servers and currentIndex here holds the ServerPool.class lock. The methods call one
 * another while holding it, which works because Java monitors are reentrant.
 */
package app.cache;

import android.text.TextUtils;

import com.syterex.secure.vpn.secure.utils.net.HttpClients;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 服务器池：挑选合适的服务器与保存连接时延
 */
public class ServerPool {
    /********************************** 服务器连接检测 ************************************/
    public static volatile List<ServerEntry> servers = new ArrayList<>();
    public static int currentIndex = -1;

    public static class ServerEntry implements Comparable {
        public String host;
        public long pingMs;
        public Exception error;

        public ServerEntry(String host, long pingMs, Exception error) {
            this.host = host;
            this.pingMs = pingMs;
            this.error = error;
        }

        @Override
        public int compareTo(Object another) {
            ServerEntry entry = (ServerEntry) another;
            // Reachable entries (positive ping) sort before failed ones (negative ping). Example:
            // 120, -1 with a timeout, 80 and -1 with another error sort as 80, 120, the other
            // error, then the timeout. A ping of exactly 0 reaches the final return and compares
            // equal to any entry.
            if (pingMs > 0 && entry.pingMs < 0) return -1;
            else if (pingMs < 0 && entry.pingMs > 0) return 1;
            else if (pingMs > 0 && entry.pingMs > 0) {
                // Equal pings compare as 0.
                return Long.compare(pingMs, entry.pingMs);
            } else {
                if (pingMs < 0 && entry.pingMs < 0) {
                    // Among failed entries, one with no error sorts ahead, then one with an error
                    // that is not a timeout; the same kind compares as 0.
                    return Integer.compare(failureRank(error), failureRank(entry.error));
                }
            }
            return 0;
        }

        private static int failureRank(Exception error) {
            return error == null ? 0 : error instanceof SocketTimeoutException ? 2 : 1;
        }
    }

    public static class PingTask implements Runnable {
        public String host;

        public PingTask(String host) {
            this.host = host;
        }

        @Override
        public void run() {
            // Stays -1 when the request throws, which marks the entry as failed. The exception is
            // kept as its error, including the one thrown when httpClient is unset.
            long pingMs = -1;
            Exception error = null;
            try {
                long curTimeMs = System.currentTimeMillis();
                // The host must end with a slash because the file name is appended directly. The
                // delay is wall-clock time around one GET.
                httpClient.get(host + "hello.txt", null);
                pingMs = (System.currentTimeMillis() - curTimeMs);
            } catch (Exception e) {
                error = e;
            }
            try {
                recordPing(host, pingMs, error);
                // Sorting takes the same class lock as the readers, and anything thrown while
                // recording or sorting is discarded.
                synchronized (ServerPool.class) {
                    if (servers.size() > 0) {
                        Collections.sort(servers);
                    }
                }
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Created by ConnectionInitializer with a 6000 ms timeout before the first pings are
     * submitted.
     */
    public static HttpClients httpClient;

    /**
     * Returns the first entry whose host matches, or null for an empty host, an empty list or no
     * match.
     */
    public static ServerEntry findServer(String host) {
        synchronized (ServerPool.class) {
            if (!TextUtils.isEmpty(host) && servers.size() > 0) {
                for (ServerEntry entry : servers) {
                    if (TextUtils.equals(entry.host, host)) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 向前循环移动
     */
    public static void advanceIndex() {
        synchronized (ServerPool.class) {
            // Wraps past the end: with three hosts, index 2 becomes 0. With no hosts, -1 becomes
            // 0.
            currentIndex = currentIndex + 1;
            if (currentIndex >= servers.size()) {
                currentIndex = 0;
            }
        }
    }

    /**
     * 记录ping值
     */
    public static void recordPing(String host, long ping, Exception error) {
        synchronized (ServerPool.class) {
            if (!TextUtils.isEmpty(host)) {
                // Looking up before adding keeps one entry per host, and a repeated host
                // overwrites ping and error in place. Empty or null hosts are ignored.
                ServerEntry server = findServer(host);
                if (null == server) {
                    ServerEntry serverEntry = new ServerEntry(host, ping, error);
                    servers.add(serverEntry);
                } else {
                    server.host = host;
                    server.pingMs = ping;
                    server.error = error;
                }
            }
        }
    }

    /**
     * 当前可用的url服务器
     */
    public static String currentBaseUrl() {
        String host = "";
        synchronized (ServerPool.class) {
            if (servers.size() <= 0) {
                host = "https://s1.api-host.example/";
            } else {
                if (currentIndex == -1) {
                    currentIndex = 0;
                }
                // An out-of-range index is reset and stored, e.g. index 4 with two hosts becomes
                // 0. An empty list instead returns the default base and leaves the index alone.
                if (currentIndex >= servers.size()) {
                    currentIndex = 0;
                }
                host = servers.get(currentIndex).host;
            }
        }
        return host;
    }

    /********************************** 创建url地址 ************************************/
    public enum ApiEndpoint {
        Activited,
        Servers,
        Invite,
        Feedback,   //反馈
        Updates,    //升级
        Scan,
        Vip,
        VipStatus,
        Stat_Connection
    }

    /**
     * Appends the endpoint's path to the current base URL; every ApiEndpoint value has a branch.
     * Example: Servers with a base ending in a slash gives that base plus v2/server/.
     */
    public static String buildUrl(ApiEndpoint endpoint) {
        StringBuilder url = new StringBuilder();
        synchronized (ServerPool.class) {
            String base = ServerPool.currentBaseUrl();
            url.append(TextUtils.isEmpty(base) ? "https://s1.api-host.example/" : base);
            if (endpoint == ApiEndpoint.Activited) {
                url.append("v2/device/");
            } else if (endpoint == ApiEndpoint.Servers) {
                url.append("v2/server/");
            } else if (endpoint == ApiEndpoint.Invite) {
                url.append("v2/invite/");
            } else if (endpoint == ApiEndpoint.Feedback) {
                url.append("v2/feedback/");
            } else if (endpoint == ApiEndpoint.Updates) {
                url.append("v2/version/");
            } else if (endpoint == ApiEndpoint.Scan) {
                url.append("v2/scan/");
            } else if (endpoint == ApiEndpoint.Stat_Connection) {
                url.append("v2/connection/");
            } else if (endpoint == ApiEndpoint.Vip) {
                url.append("vip/v2/purchase/");
            } else if (endpoint == ApiEndpoint.VipStatus) {
                url.append("vip/v2/status/");
            }
        }
        return url.toString();
    }
}
