/*
 * Holds what is known about a master device: whether it is the local device, its uuid, IP address,
 * panel id and panel name. Each setter logs the incoming value through LogUtils.i before storing
 * it, so every change is traced to logcat and to the log file. Getters return the stored field
 * with no default, so a value never set reads as null.
 */
package com.nd.casting.sender.bean;

import com.nd.casting.sender.log.LogUtils;

/**
 *        描述：Master设备信息
 */

public class MasterInfo {
    private static final String TAG = "MasterInfo";
    private boolean mSelf;
    private String mUuid;
    private String mIpAddress;
    private String mPanelId;
    private String mPanelName;

    public void setSelf(boolean isSelf) {
        LogUtils.i(TAG, "setSelf : self = " + isSelf);
        mSelf = isSelf;
    }

    public boolean isSelf() {
        return mSelf;
    }

    public void setUuid(String uuid) {
        LogUtils.i(TAG, "setUuid : uuid = " + uuid);
        mUuid = uuid;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setIpAddress(String ipAddress) {
        LogUtils.i(TAG, "setIpAddress : ipAddress = " + ipAddress);
        mIpAddress = ipAddress;
    }

    public String getIpAddress() {
        return mIpAddress;
    }

    public void setPanelId(String panelId) {
        LogUtils.i(TAG, "setPanelId : panelId = " + panelId);
        mPanelId = panelId;
    }

    public String getPanelId() {
        return mPanelId;
    }

    public void setPanelName(String panelName) {
        LogUtils.i(TAG, "setPanelId : panelName = " + panelName);
        mPanelName = panelName;
    }

    public String getPanelName() {
        return mPanelName;
    }

    @Override
    public String toString() {
        // Each string field is wrapped in single quotes, so an unset field prints as 'null' and an
        // empty one as ''.
        return "MasterInfo{" +
                "mSelf=" + mSelf +
                ", mUuid='" + mUuid + '\'' +
                ", mIpAddress='" + mIpAddress + '\'' +
                ", mPanelId='" + mPanelId + '\'' +
                ", mPanelName='" + mPanelName + '\'' +
                '}';
    }
}
