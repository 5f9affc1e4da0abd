package app.model;

import app.config.ServerConfig;
import app.vpn.model.ServerInfo;

import java.util.List;

/**
 * The VIP group of the server list: its servers, ports and credential.
 */
public class ServerGroup {
    public List<ServerInfo> servers;
    public ServerConfig.PortInfo portInfo;
    /**
     * The same fields as the free part of ServerConfig.
     */
    public String credential;
}
