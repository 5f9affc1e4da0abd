package app.vpn.sort;

import app.vpn.model.ServerItem;

import java.util.Comparator;

/**
 * Servers with a measured delay come first, fastest first; the rest follow in ServerComparator's
 * order.
 */
public class ItemComparator implements Comparator<ServerItem> {
    @Override
    public int compare(ServerItem i1, ServerItem i2) {
        int d1 = i1.info.delay;
        int d2 = i2.info.delay;
        // A delay of 0 counts as unmeasured, like a negative one.
        if (d1 > 0 && d2 > 0) {
            return Integer.compare(d1, d2);
        } else if (d1 > 0 || d2 > 0) {
            // A measured server sorts before an unmeasured one.
            return d1 > 0 ? -1 : 1;
        }
        // A new ServerComparator on each call, so the elapsed time is read again for every pair.
        return new ServerComparator().compare(i1.info, i2.info);
    }
}
