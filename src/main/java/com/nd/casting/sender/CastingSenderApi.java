/*
 * Single entry point of the casting sender. init builds the connect, master-info and screen
 * managers and a background handler thread, and most public methods then delegate to them, so init
 * must run first. Connection details (connect id, client name, uuid) live in one AdhocConnectData,
 * and the connect id stored by setWanId is what getMasterInfo uses to pick a panel. Screen
 * rotations reach registered ComponentCallbacks, are debounced on the handler thread and go to the
 * master as a screenOrientationChanged command. release tears all of this down and leaves the
 * singleton null.
 */
package com.nd.casting.sender;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;

import com.torbemex.innercaller.ScreenUtil;
import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenCallback;
import com.nd.adhoc.core.api.remotescreen.api.IStreamServiceCallback;
import com.nd.adhoc.core.api.remotescreen.api.ScreenMonitorCallbackManager;
import com.nd.adhoc.core.api.remotescreen.types.ServantAudioCapType;
import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.adhoc.core.types.AdhocRegion;
import com.nd.casting.sender.bean.MasterInfo;
import com.nd.casting.sender.log.LogUtils;
import com.nd.casting.sender.util.BasicConfig;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CastingSender api  相关的类
 */
public  class CastingSenderApi {
    private static final  String  TAG="CastingSenderApi";
    /**
     * The instance is created eagerly at class load, and release sets it to null, so getInstance
     * returns null after release.
     */
    private static CastingSenderApi sInstance = new CastingSenderApi();
    /**
     * This field is static and only assigned at the end of init, so it reads as the empty string
     * until init completes.
     */
    private static String clientGuid = "";
    private IConnectManager  mConnectManager;
    private IMasterInfoManager mMasterInfoManager;
    private IScreenManager  mScreenManager;

    private volatile boolean isUserLoggedIn = false;

    private volatile AdhocConnectData  mAdhocConnectData;
    /**
     * The value -1 matches no Configuration orientation and means not registered;
     * registerScreenOrientation replaces it with the real value.
     */
    private  volatile  int mCurScreenOrientation=-1;
    /**
     * Holds the last orientation actually sent to the master; starting at -1, the first debounced
     * task sends whatever orientation the screen has.
     */
    private  volatile  int mCurCastingOrientation =-1;
    /**
     * Debounce window in milliseconds given to postDelayed; rotations closer together than this
     * collapse into one command.
     */
    private  volatile  long mSendOriChangedDelay=1000;
    private volatile Handler mProcessOrientationHandler=null;

    private Context  mContext;
    private CastingSenderApi() {
    }

    public static CastingSenderApi getInstance() {
        return sInstance;
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public void setUserLoggedIn(boolean isLoggedIn) {
        LogUtils.d(TAG, "setUserLoggedIn: " + isLoggedIn);
        this.isUserLoggedIn = isLoggedIn;
    }

    public boolean isUserLoggedIn() {
        return isUserLoggedIn;
    }

     public  void  init(Context  context,String clientGuid){

         init(context,true,clientGuid);
     }


     public  void  init(Context  context,boolean isJavaAppLog,String clientGuid){

         LogUtils.d(TAG,"init, outputLog="+isJavaAppLog);


         // The application context is kept instead of the caller's, so this long-lived singleton
         // does not hold on to an Activity.
         mContext = context.getApplicationContext();

         BasicConfig.getInstance().setAppContext(mContext);

         ScreenUtil.getInstance().Init(mContext);

         mConnectManager = new AdhocConnectManager();
         mConnectManager.init(isJavaAppLog);

         mMasterInfoManager= new AdhocMasterInfoManager();
         mMasterInfoManager.init();

         mScreenManager = new AdhocScreenManager();
         mScreenManager.init();

         mAdhocConnectData = new AdhocConnectData();

         // Orientation commands are sent from this thread, not from the caller's, once the
         // debounce delay passes; release quits its looper.
         HandlerThread ht = new HandlerThread("processOriHT");
         ht.start();
         mProcessOrientationHandler = new Handler(ht.getLooper());

         CastingSenderApi.clientGuid = clientGuid;
     }

    public void setScreenCaptureServiceCallback(IStreamServiceCallback screenCallback){
        ScreenMonitorCallbackManager.instance.SetScreenMonitorStreamServiceCallback(screenCallback);
    }

     public  void  setScreenCallback(AdhocRemoteScreenCallback  callback) {
          mScreenManager.setScreenCallback(callback);
     }

     public  void  setMasterInfoCallback( MasterInfoCallback  callback) {
         mMasterInfoManager.setMasterInfoCallback(callback);
     }

     void setMasterInfoList( List<AdhocMasterInfo> infoList) {
          mMasterInfoManager.setMasterInfoList(infoList);
     }

    public  MasterInfo getMasterInfo() {
        // Returns the panel whose panel id equals the connect id last stored through setConnectId,
        // which setWanId calls. It returns null before any id is stored or when no cached entry
        // matches.
        return mMasterInfoManager.getMasterInfo(mAdhocConnectData.getConnectId());
    }

    public  void addServantCallback ( AdhocServantCallback callBack) {
        mConnectManager.addServantCallback(callBack);
    }


     public  void removeServantCallback(AdhocServantCallback  callback) {
         mConnectManager.removeServantCallback(callback);
     }
    void clearServantCallback() {
        mConnectManager.clearServantCallback();
    }
     public  void servantStart() {
         LogUtils.d(TAG,"servantStart" );
         mConnectManager.servantStart();
     }

    public void servantStart(int port, AdhocRegion region) {
        LogUtils.d(TAG,"servantStart, port=" +port + ", region="+region);
        mConnectManager.servantStart(port, region);
    }

    public  void servantStop() {
         LogUtils.d(TAG,"servantStop" );
         mConnectManager.servantStop();
    }

    public void registerScreenOrientation() {
         // Seeding the current orientation here means the first configuration change counts only
         // if it differs from the orientation at registration.
         mCurScreenOrientation = mContext.getResources().getConfiguration().orientation;
        LogUtils.d(TAG,"registerScreenOrientation, mCurScreenOrientation="+ mCurScreenOrientation);

         mContext.registerComponentCallbacks(mComponentCallbacks);
    }

    public void unregisterScreenOrientation() {
         LogUtils.d(TAG,"unregisterScreenOrientation" );
        mContext.unregisterComponentCallbacks(mComponentCallbacks);
        // Reset to -1 so that a later register call starts from the real orientation again.
        mCurScreenOrientation =-1;
    }

    public  int  setWanId(String  wanId) {
        LogUtils.d(TAG,"setWanId, wanId=" +wanId );
        // The connect id is stored before the manager call and is kept whatever code the manager
        // returns.
        setConnectId(wanId);
        return  mConnectManager.setWanId(wanId);

    }

    public int servantConnect(String  panelId , String  clientName) {

        LogUtils.d(TAG,"servantConnect, panelId=" +panelId + ",clientName="+clientName);
        // The client name is stored before connecting and is kept whatever servantConnect returns.
        setClientName(clientName);
        return  mConnectManager.servantConnect(panelId,clientName );
    }
    public int servantDisconnect() {

        LogUtils.d(TAG,"servantDisconnect" );

        return  mConnectManager.servantDisconnect();
    }

    public void setTouchBackEnable(boolean enable) {
        LogUtils.d(TAG,"setTouchBackEnable, enable=" + enable );
        mConnectManager.setTouchBackEnable(enable);
    }


    public String getCurrentUuid() {
        return  mAdhocConnectData.getCurrentUuid() ;
    }
    void setCurrentUuid(String currentUuid) {
        mAdhocConnectData.setCurrentUuid(currentUuid);
    }

    public String getClientName() {
        return  mAdhocConnectData.getClientName() ;
    }

    void setClientName(String clientName) {
        mAdhocConnectData.setClientName(clientName);
    }


    public String getConnectId() {
        return  mAdhocConnectData.getConnectId() ;
    }

    void setConnectId(String connectId) {
        mAdhocConnectData.setConnectId(connectId);
    }


    public  long sendCmdToMaster(String  cmd  , JSONObject dataJson ){
         LogUtils.d(TAG,"sendCmdToMaster, cmd="+cmd + ", dataJson="+dataJson );
         return  mConnectManager.sendCmdToMaster(cmd,dataJson);
    }
    public  void setServantAudioCapType(ServantAudioCapType audioType) {
        LogUtils.d(TAG,"setServantAudioCapType, audioType="+audioType );
        AdhocRemoteScreenApi.getInstance().SetServantAudioCapType(audioType);
    }

    private ComponentCallbacks mComponentCallbacks = new ComponentCallbacks() {
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            LogUtils.d(TAG,"onConfigurationChanged, mCurScreenOrientation="+ mCurScreenOrientation +", newConfig=" + newConfig );
            int newScreenOrientation = newConfig.orientation;
            // Configuration changes for other reasons, such as locale or font scale, also arrive
            // here; an unchanged orientation filters them out.
            if(newScreenOrientation ==  mCurScreenOrientation) {
                LogUtils.i(TAG, "Screen orientation didn't changed");
                return;
            }
            Handler  oriH = mProcessOrientationHandler;
            if(null != oriH){

                LogUtils.i(TAG,"Screen orientation changed(from " + getOriName(mCurScreenOrientation) +" to "+getOriName(newScreenOrientation)+")" );
                // Example with the 1000 ms delay: portrait (1) to landscape (2) at t=0 posts the
                // task for t=1000. Turning back to portrait at t=400 cancels it and reposts for
                // t=1400, when the task sees screen orientation 1 and sends only if that differs
                // from the last sent orientation.
                mCurScreenOrientation =  newScreenOrientation;
                // debounce: only the last change within the delay is sent to the master
                oriH.removeCallbacks(mOrientationChangedTask);
                oriH.postDelayed(mOrientationChangedTask,mSendOriChangedDelay);
            }else {
                LogUtils.eLocal(TAG, "processOriH is null!" );
            }
        }
        @Override
        public void onLowMemory() {

        }
    };

    private Runnable mOrientationChangedTask = new Runnable() {

        @Override
        public void run() {
            // Both values are read once into locals because the main thread can change
            // mCurScreenOrientation while this runs on the handler thread.
            int screenOrientation = mCurScreenOrientation;
            int castingOrientation = mCurCastingOrientation;

            LogUtils.d(TAG,"mOrientationChangedTask run, curScreenOri="+screenOrientation +", curCastingOri="+castingOrientation);
            // Suppresses the command when the screen has returned to the orientation already sent,
            // as in a quick rotate-and-back.
            if(screenOrientation == castingOrientation) {
                LogUtils.wLocal(TAG,"Casting Screen orientation didn't changed");
                return;
            }
            JSONObject  jsonObject = new JSONObject();
            // On JSONException the command still goes out, carrying an empty object.
            try {
                jsonObject.put("newScreenOrientation", screenOrientation);
            } catch (JSONException e) {
                LogUtils.e(TAG, e.getLocalizedMessage(), e);
            }
            sendCmdToMaster("screenOrientationChanged",jsonObject);
            // The sent orientation is recorded whatever sendCmdToMaster returns, and the next task
            // compares against this value.
            mCurCastingOrientation = screenOrientation;
        }
    };

    /**
     * Used only for logging; -1 and any other value outside the three Configuration constants map
     * to "unknown".
     */
    private  String getOriName(int ori) {
        String oriName = "unknown";
        switch (ori) {
            case Configuration.ORIENTATION_UNDEFINED:
                oriName = "undefined";
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                oriName = "portrait";
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                oriName = "landscape";
                break;
            default:
                oriName = "unknown";
                break;
        }
        return  oriName;
    }

    public long getSendOriChangedDelay() {
        return mSendOriChangedDelay;
    }

    /**
     * Applies to rotations posted after this call; a task already posted keeps its original delay.
     */
    public void setSendOriChangedDelay(long sendOriChangedDelay) {
        this.mSendOriChangedDelay = sendOriChangedDelay;
    }

    public  void release() {
         LogUtils.d(TAG,"release" );
         // The field is nulled before the looper quits, so a configuration change racing with
         // release reads null and logs instead of posting to a stopped looper.
         Handler oriH=mProcessOrientationHandler;
         mProcessOrientationHandler=null;
        if(null != oriH){
            LogUtils.d(TAG,"processOriH remove the delay task and quit" );
            oriH.removeCallbacks(mOrientationChangedTask);
            oriH.getLooper().quit();
        }

         mConnectManager.release();
         mMasterInfoManager.release();
         mScreenManager.release();

        // After this the instance cannot be reused: the connect-data getters and setters throw
        // NullPointerException. The orientation callbacks are unregistered before the context goes.
        mContext.unregisterComponentCallbacks(mComponentCallbacks);
        mAdhocConnectData = null;
        mContext = null;
        sInstance = null;
     }
}
