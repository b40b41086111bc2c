/*
 * Converts the raw master list reported by the adhoc layer into cached MasterInfo entries and
 * finds one by connection id. setMasterInfoList replaces the whole cache, keeping only entries
 * whose JSON yields a panel id and name, and then notifies the registered MasterInfoCallback.
 * getMasterInfo scans that cache, and release empties it and drops the callback.
 */
package com.nd.casting.sender;

import android.text.TextUtils;

import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.casting.sender.bean.MasterInfo;
import com.nd.casting.sender.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理 MasterInfo 相关的类
 */
class AdhocMasterInfoManager implements IMasterInfoManager{

    private  static  final  String TAG ="AdhocMasterInfoManager";
    private  static final String  PANEL_ID ="panelId";
    private static final String PANEL_NAME = "panelName";
    /**
     * Every entry here has a non-null panel name and a non-empty panel id, so getMasterInfo can
     * call getPanelId without a null check.
     */
    private List<MasterInfo> mMasterInfoList;
    private MasterInfoCallback mOnMasterInfoCallback;

    AdhocMasterInfoManager() {
        mMasterInfoList = new ArrayList<MasterInfo>();
    }
    @Override
    public  void init() {

    }
    @Override
    public void release() {

        mMasterInfoList.clear();
        mOnMasterInfoCallback = null;
    }
    @Override
    public void  setMasterInfoCallback(MasterInfoCallback callback) {
        mOnMasterInfoCallback = callback;
    }
    @Override
    public  void  setMasterInfoList(List<AdhocMasterInfo>  infoList) {
         LogUtils.i(TAG,"setMasterInfoList, infoList.size()="+ infoList.size());
         // The cache is cleared before converting, so a list in which every entry is rejected
         // leaves it empty rather than stale.
         mMasterInfoList.clear();
         for (AdhocMasterInfo info : infoList) {
             MasterInfo  masterInfo =  new MasterInfo();
             masterInfo.setSelf(info.isSelf());
             masterInfo.setUuid(info.getUuid());
             masterInfo.setIpAddress(info.getAddr());

             try {
                 // A parse error or a missing key ends the try block early and leaves panelId or
                 // panelName unset, so the check below drops that entry.
                 JSONObject jsonObject = new JSONObject(info.getMasterInfo());
                 masterInfo.setPanelId(jsonObject.getString(PANEL_ID));
                 masterInfo.setPanelName(jsonObject.getString(PANEL_NAME));
             } catch (JSONException e) {
                 LogUtils.e(TAG, e.getLocalizedMessage(), e);
             }

             if(masterInfo.getPanelName() !=null  && masterInfo.getPanelId() !=null && !masterInfo.getPanelId().isEmpty()) {
                 mMasterInfoList.add(masterInfo);
             }else{
                 LogUtils.wLocal(TAG, "setMasterInfoList error for masterInfo is empty.");
             }
         }

        // The callback is read into a local so that a release nulling the field between the check
        // and the call cannot cause a NullPointerException.
        MasterInfoCallback callback = mOnMasterInfoCallback;
        if( callback != null) {
            callback.onAvailableMasterInfoUpdated();
        }

    }

    @Override
    public MasterInfo getMasterInfo( String connectID) {
        LogUtils.d(TAG, "getMasterInfo, connectID="+connectID);
        MasterInfo ret = null;
        // A null or empty id returns null without scanning. Otherwise the first exact panel-id
        // match wins; for example, "p1" checked against "p0" and "p1" returns the second entry.
        if (!TextUtils.isEmpty(connectID) ) {
            for ( MasterInfo info : mMasterInfoList ) {
                if (info.getPanelId().contentEquals(connectID)) {
                    ret = info;
                    break;
                }

            }
        }
        LogUtils.d(TAG, "getMasterInfo, connectID="+connectID+", masterInfo="+ ret);
        return ret;
    }


}
