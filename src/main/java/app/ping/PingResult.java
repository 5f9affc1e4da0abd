package app.ping;

/**
 * One ping target (host with a port, or host with an ip) and the delay measured for it; a
 * negative delay means the host did not answer.
 */
public class PingResult {
    public String host;
    public String ip;
    public int port;
    /**
     * Starts at -1, so a target that is never measured counts as not answering.
     */
    public int delay = -1;

    public PingResult(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public PingResult(String host, String ip) {
        this.host = host;
        this.ip = ip;
    }
}
