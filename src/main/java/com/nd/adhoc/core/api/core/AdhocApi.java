/*
 * Wraps one native ad hoc core instance behind a Java singleton. The constructor gets a native
 * handle once, and each public method passes that handle and its converted arguments to a matching
 * static native in AdhocNativeApi, returning the native result unchanged. Enum arguments become
 * ints through getIntValue before the call, so a null enum throws NullPointerException before any
 * native code runs. Callbacks are registered by giving native code a fixed internal adapter object
 * and then handing the caller's callback to that adapter.
 */
package com.nd.adhoc.core.api.core;

import com.nd.adhoc.core.apiimpl.AdhocApiMasterCallback;
import com.nd.adhoc.core.apiimpl.AdhocApiServantCallback;
import com.nd.adhoc.core.types.AdhocConnectionInfo;
import com.nd.adhoc.core.types.AdhocError;
import com.nd.adhoc.core.types.AdhocLogLevel;
import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.adhoc.core.types.AdhocMasterType;
import com.nd.adhoc.core.types.AdhocRegion;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class AdhocApi {

    /**
     * Created with the instance and never reassigned, so each setMasterCallback call registers
     * this same object with native code.
     */
    private final AdhocApiMasterCallback masterCallback = new AdhocApiMasterCallback();
    private final AdhocApiServantCallback servantCallback = new AdhocApiServantCallback();

    private static AdhocApi instance;

    /**
     * Native handle from Native_AdhocCoreGetInstance, set once in the constructor and passed as
     * the first argument of every native call in this class.
     */
    private long cppPointer;

    /**
     * Private, so instances come only through getInstance, and null is passed for the library
     * path. Referencing AdhocNativeApi here runs its static initializer, which loads the native
     * library before this first native call.
     */
    private AdhocApi() {
        cppPointer = AdhocNativeApi.Native_AdhocCoreGetInstance(null);
    }

    /**
     * Lazy singleton, synchronized so that concurrent first calls create only one instance and one
     * native handle.
     */
    public static synchronized AdhocApi getInstance() {
        if (instance == null) {
            instance = new AdhocApi();
        }
        return instance;
    }

    /**
     * Reads the module's native pointer and id by reflection, so the module needs public
     * no-argument getCppPointer and getModuleID methods returning long and int values. A missing
     * or inaccessible method, or an exception thrown inside either getter, yields
     * ADHOC_NOT_IMPLEMENT's int value. A null module, a null getter result or a wrong return type
     * throws an exception that is not caught here.
     */
    public int LoadModule(Object module) {
        try {
            Method getCppPointer = module.getClass().getMethod("getCppPointer");
            Method getModuleID = module.getClass().getMethod("getModuleID");
            long modulePointer = (Long) getCppPointer.invoke(module);
            int moduleId = (Integer) getModuleID.invoke(module);

            return AdhocNativeApi.Native_AdhocCoreInitModuleJNI(cppPointer, moduleId, modulePointer, module);
        } catch (NoSuchMethodException e) {
            return AdhocError.ADHOC_NOT_IMPLEMENT.getIntValue();
        } catch (IllegalAccessException e) {
            return AdhocError.ADHOC_NOT_IMPLEMENT.getIntValue();
        } catch (InvocationTargetException e) {
            // Falls through to the final return, so a getter that throws gives the same code as a
            // missing getter, plus a printed stack trace.
            e.printStackTrace();
        }
        return AdhocError.ADHOC_NOT_IMPLEMENT.getIntValue();
    }

    public int StartLogger(AdhocLogLevel loglevel, String logPath) {
        return AdhocNativeApi.Native_AdhocCoreStartLogger(cppPointer, loglevel.getIntValue(), logPath);
    }

    public int SetLogLevel(AdhocLogLevel logLevel) {
        return AdhocNativeApi.Native_AdhocCoreSetLogLevel(cppPointer, logLevel.getIntValue());
    }

    public int StopLogger() {
        return AdhocNativeApi.Native_AdhocCoreStopLogger(cppPointer);
    }

    public int SetMasterInfo(String key, String value) {
        return AdhocNativeApi.Native_AdhocCoreSetMasterInfo(cppPointer, key, value);
    }

    public int AddConfig(String config) {
        return AdhocNativeApi.Native_AdhocCoreAddConfig(cppPointer, config);
    }
    public String GetLanInfo() {
        return AdhocNativeApi.Native_AdhocCoreGetLanInfo(cppPointer);
    }
    public void AdhocCoreUpdateLanInfo(String lanInfo) {
        AdhocNativeApi.Native_AdhocCoreUpdateLanInfo(cppPointer, lanInfo);
    }

    public int StartMaster() {
        return AdhocNativeApi.Native_AdhocCoreStartMaster(cppPointer);
    }
    public int StopMaster() {
        return AdhocNativeApi.Native_AdhocCoreStopMaster(cppPointer);
    }

    public int StartServant() {
        return AdhocNativeApi.Native_AdhocCoreStartServant(cppPointer);
    }

    public int StopServant() {
        return AdhocNativeApi.Native_AdhocCoreStopServant(cppPointer);
    }

    public int ServantConnect(String masterUUID, String wanSessionId) {
        return AdhocNativeApi.Native_AdhocCoreServantConnect(cppPointer, masterUUID, wanSessionId);
    }

    public int EnableAutoConnect(AdhocMasterType master) {
        return AdhocNativeApi.Native_AdhocCoreEnableAutoConnect(cppPointer, master.getIntValue());
    }
    public int ServantClose() {
        return AdhocNativeApi.Native_AdhocCoreServantClose(cppPointer);
    }
    public int Stop() {
        return AdhocNativeApi.Native_AdhocCoreStop(cppPointer);
    }

    public long CreateSessionID() {
        return AdhocNativeApi.Native_AdhocCoreCreateSessionID(cppPointer);
    }

    public int SetLanBroadcastPort(int port) {
        return AdhocNativeApi.Native_AdhocCoreSetLanBroadcastPort(cppPointer, port);
    }

    public int SetWanId(String wanID) {
        return AdhocNativeApi.Native_AdhocCoreSetWanId(cppPointer, wanID);
    }

    /**
     * The raw int is passed through unchecked; the AdhocRegion overload below converts an enum to
     * the same int form.
     */
    public int SetRegion(int region) {
        return AdhocNativeApi.Native_AdhocCoreSetRegion(cppPointer, region);
    }

    public int SetRegion(AdhocRegion region) {
        return AdhocNativeApi.Native_AdhocCoreSetRegion(cppPointer, region.getIntValue());
    }

    public long GetCurrentMilliSeconds() {
        return AdhocNativeApi.Native_AdhocCoreGetCurrentMilliSeconds(cppPointer);
    }

    public long SendCmd(long sessionId, String[] target, byte[] data, int priority) {
        return AdhocNativeApi.Native_AdhocCoreSendCmd(cppPointer, sessionId, target, data, priority);
    }

    public String GetMasterUUID() {
        return AdhocNativeApi.Native_AdhocCoreGetMasterUUID(cppPointer);
    }

    /**
     * Returns nothing itself; the caller's three lists go to native code as plain Objects, so
     * decoded values can only come back through them.
     */
    public void DecodeMasterAddr(String masterAddr, List<String> hostList, List<Integer> videoPortList, List<Integer> controlPortList) {
        AdhocNativeApi.Native_AdhocCoreDecodeMasterAddr(cppPointer, masterAddr, hostList, videoPortList, controlPortList);
    }

    public int KickServant(String uuid, int errorCode) {
        return AdhocNativeApi.Native_AdhocCoreKickServant(cppPointer, uuid, errorCode);
    }

    /**
     * The caller owns info and passes it to native code to fill, and the int is the native status.
     * The master-info and connection-info methods below follow the same out-parameter pattern.
     */
    public int GetSelfMasterInfo(AdhocMasterInfo info) {
        return AdhocNativeApi.Native_AdhocCoreGetSelfMasterInfo(cppPointer, info);
    }

    public int GetAvailableMasterInfos(ArrayList<AdhocMasterInfo> infos) {
        return AdhocNativeApi.Native_AdhocCoreGetAvailableMasterInfos(cppPointer, infos);
    }

    public int GetConnectionInfo(String ip, AdhocConnectionInfo info) {
        return AdhocNativeApi.Native_AdhocCoreGetConnectionInfo(cppPointer, ip, info);
    }

    public int GetConnectionInfos(ArrayList<AdhocConnectionInfo> infos) {
        return AdhocNativeApi.Native_AdhocCoreGetConnectionInfos(cppPointer, infos);
    }


    public int CheckMDNSService(String mdnsService) { return AdhocNativeApi.Native_AdhocCoreCheckMDNSService(cppPointer, mdnsService); }

    public int GetChannelAbility(String channel) { return AdhocNativeApi.Native_AdhocCoreGetChannelAbility(cppPointer, channel); }

    public boolean IsSameSubnetWithMaster() { return AdhocNativeApi.Native_AdhocCoreIsSameSubnetWithMaster(cppPointer); }

    /**
     * Order matters here: the internal adapter is registered with native code first, then given
     * the caller's callback. The caller's object itself never reaches native code.
     */
    public void setMasterCallback(AdhocMasterCallback callback) {
        AdhocNativeApi.Native_AdhocCoreSetMasterCallback(cppPointer, masterCallback);
        masterCallback.setMasterCallback(callback);
    }

    /**
     * Same order as setMasterCallback, using the servant adapter.
     */
    public void setServantCallback(AdhocServantCallback callback) {
        AdhocNativeApi.Native_AdhocCoreSetServantCallback(cppPointer, servantCallback);
        servantCallback.setServantCallback(callback);
    }
}
