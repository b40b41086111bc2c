/*
 * Mutable holder for details of one nearby connected device: its uuid, IP and free-form info,
 * flags for the local device and the master, and integer codes for connection type, OS type and OS
 * version. It has no logic beyond getters and setters.
 */
package com.nd.adhoc.core.types;

/**
 * 周围连接设备资料信息
 */
public class AdhocConnectionInfo {

    private String uuid;
    private String ip;
    private String info;
    private boolean self;
    private boolean master;
    /**
     * Holds an AdhocConnectionType code; AdhocConnectionType.valueOf reads 1 as LAN, 2 as WAN, and
     * any other value as LAN.
     */
    private int connectionType;
    /**
     * Holds an AdhocOSType code (1 to 4); no range check is made here.
     */
    private int OSType;
    private int OSVer;

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public String getInfo() {
        return info;
    }
    public void setInfo(String info) {
        this.info = info;
    }
    public boolean isSelf() {
        return self;
    }
    public void setSelf(boolean self) {
        this.self = self;
    }
    public boolean isMaster() {
        return master;
    }
    public void setMaster(boolean master) {
        this.master = master;
    }
    public int getConnectionType() {
        return connectionType;
    }
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }
    /**
     * 操作系统类型，为OSType类型
     */
    public int getOSType() {
        return OSType;
    }
    public void setOSType(int oSType) {
        OSType = oSType;
    }
    public int getOSVer() {
        return OSVer;
    }
    public void setOSVer(int oSVer) {
        OSVer = oSVer;
    }
}
