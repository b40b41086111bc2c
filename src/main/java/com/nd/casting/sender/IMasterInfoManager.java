/*
 * Contract for the panel cache: replace the whole list, notify a callback of the change, and look
 * an entry up by connection id.
 */
package com.nd.casting.sender;

import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.casting.sender.bean.MasterInfo;

import java.util.List;

/**
 * MasterInfo 管理接口
 */
interface IMasterInfoManager  {
     void init();
     void release();
     void  setMasterInfoCallback(MasterInfoCallback  callback);
     void  setMasterInfoList(List<AdhocMasterInfo> infoList);
     MasterInfo getMasterInfo(String  connectionID);
}
