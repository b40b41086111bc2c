package com.nd.adhoc.core.types;

/**
 * 主控端(Master)资料信息, filled by the native core (GetSelfMasterInfo, GetAvailableMasterInfos).
 */
public class AdhocMasterInfo {

    /**
     * Plain holder with no validation: strings stay null until their setters run.
     */
    private String uuid;
    private String addr;
    /**
     * JSON text of the master's key/value info, e.g. {"panelId":"...","panelName":"..."}.
     */
    private String masterInfo;
    private boolean self;

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public String getAddr() {
        return addr;
    }
    public void setAddr(String addr) {
        this.addr = addr;
    }
    public String getMasterInfo() {
        return masterInfo;
    }
    public void setMasterInfo(String masterInfo) {
        this.masterInfo = masterInfo;
    }
    public boolean isSelf() {
        return self;
    }
    public void setSelf(boolean self) {
        this.self = self;
    }
}
