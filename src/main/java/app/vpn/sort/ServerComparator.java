package app.vpn.sort;

import app.ads.NetUtils;
import app.vpn.model.ServerInfo;

import java.util.Comparator;

/**
 * Orders servers by NetUtils.computeScore of their score and loss rate, best (lowest) first. The
 * elapsed time weighs the loss rate; without one, the time since install is used.
 */
public class ServerComparator implements Comparator<ServerInfo> {
    public long timeelapse;

    public ServerComparator() {
        // The elapsed seconds are read once here, so every comparison made through this instance
        // uses the same weight.
        this(NetUtils.getElapsedSeconds());
    }

    public ServerComparator(long timeelapse) {
        this.timeelapse = timeelapse;
    }

    @Override
    public int compare(ServerInfo s1, ServerInfo s2) {
        return Float.compare(NetUtils.computeScore(s1.signal, s1.tier, timeelapse),
                NetUtils.computeScore(s2.signal, s2.tier, timeelapse));
    }
}
