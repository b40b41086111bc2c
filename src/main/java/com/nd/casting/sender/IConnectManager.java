/*
 * Contract between CastingSenderApi and the adhoc connection layer, covering lifecycle, servant
 * callback registration, starting and stopping the servant, connecting to a panel and sending
 * commands. CastingSenderApi passes the int and long results straight to its callers and calls the
 * boolean init overload.
 */
package com.nd.casting.sender;

import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.types.AdhocRegion;

import org.json.JSONObject;

/**
 * 连接管理接口
 */
interface IConnectManager  {

     void  init( boolean  outputLog);

     void   init();

     void   release();

     void  addServantCallback( AdhocServantCallback callBack);

     void   removeServantCallback(AdhocServantCallback  callback);

     void clearServantCallback();

     int   setWanId(String  wanId);

     int   servantConnect(String  panelId , String clientName);

     int   servantDisconnect();

     long   sendCmdToMaster(String  cmd  , JSONObject dataJson );

     void  servantStart();

     void  servantStart(int port, AdhocRegion region);

     void  servantStop();

     void  setTouchBackEnable(boolean enable);
}
