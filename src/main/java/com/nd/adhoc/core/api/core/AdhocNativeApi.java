/*
 * Declares the JNI entry points of the adhoc_core native library and loads that library when the
 * class is first initialized. The methods are static and package-private, so only code in this
 * package, such as AdhocApi, can call them. Every method except GetInstance and DestroyInstance
 * takes the handle returned by GetInstance as its first argument. Lists, info objects and
 * callbacks are typed Object, so the native side decides how to read them.
 */
package com.nd.adhoc.core.api.core;

public class AdhocNativeApi {
    static {
        // Runs once, on the class's first use, so the library is loaded before any native method
        // here is linked. If loading fails, class initialization fails with the error from
        // System.loadLibrary.
        JNIInit();
    }

    private static void JNIInit() {
        // The short name is mapped to a platform file name, for example libadhoc_core.so on Linux
        // or Android, and searched for on the library path.
        System.loadLibrary("adhoc_core");
    }

    static native int Native_AdhocCoreAddConfig(long cppPointer, String jConfig);
    static native String Native_AdhocCoreGetLanInfo(long cppPointer);
    static native void Native_AdhocCoreUpdateLanInfo(long cppPointer, String jLanInfo);

    /**
     * Returns the handle that AdhocApi stores once and passes to every later call; AdhocApi passes
     * null as coreLibpath.
     */
    static native long Native_AdhocCoreGetInstance(String coreLibpath);
    static native boolean Native_AdhocCoreDestroyInstance(String iD);
    static native int Native_AdhocCoreInitModuleJNI(long cppPointer, int moduleId, long modulePointer,
                                                    Object androidObject);
    static native int Native_AdhocCoreStartLogger(long cppPointer, int level, String logPath);
    static native int Native_AdhocCoreSetLogLevel(long cppPointer, int level);
    static native int Native_AdhocCoreStopLogger(long cppPointer);
    static native int Native_AdhocCoreSetMasterInfo(long cppPointer, String key, String value);
    static native int Native_AdhocCoreStartMaster(long cppPointer);
    static native int Native_AdhocCoreStopMaster(long cppPointer);
    static native int Native_AdhocCoreStartServant(long cppPointer);
    static native int Native_AdhocCoreStopServant(long cppPointer);
    static native int Native_AdhocCoreServantConnect(long cppPointer, String masterUUID,
                                                     String wanSessionId);
    static native int Native_AdhocCoreEnableAutoConnect(long cppPointer, int masterType);
    static native int Native_AdhocCoreServantClose(long cppPointer);
    static native int Native_AdhocCoreStop(long cppPointer);
    static native long Native_AdhocCoreCreateSessionID(long cppPointer);
    static native int Native_AdhocCoreSetLanBroadcastPort(long cppPointer, int port);
    static native int Native_AdhocCoreSetWanId(long cppPointer, String wanId);
    static native int Native_AdhocCoreSetRegion(long cppPointer, int region);
    static native long Native_AdhocCoreGetCurrentMilliSeconds(long cppPointer);
    /**
     * commandID receives AdhocApi.SendCmd's sessionId. The String array holds the target servant
     * UUIDs, and commandBody holds the raw payload bytes.
     */
    static native long Native_AdhocCoreSendCmd(long cppPointer, long commandID,
                                               String[] targetServantUUIDs, byte[] commandBody,
                                               int priority);
    static native String Native_AdhocCoreGetMasterUUID(long cppPointer);
    static native void Native_AdhocCoreDecodeMasterAddr(long cppPointer, String MasterAddr,
                                                        Object HostList, Object videoPortlist,
                                                        Object ControlPortlist);
    static native int Native_AdhocCoreKickServant(long cppPointer, String servantUUID,
                                                  int reasonCode);

    static native int Native_AdhocCoreGetSelfMasterInfo(long cppPointer, Object masterInfo);
    static native int Native_AdhocCoreGetAvailableMasterInfos(long cppPointer, Object masterInfos);
    static native int Native_AdhocCoreGetConnectionInfo(long cppPointer, String servantUUID,
                                                        Object connectionInfo);
    static native int Native_AdhocCoreGetConnectionInfos(long cppPointer, Object connectionInfo);
    static native boolean Native_AdhocCoreIsSameSubnetWithMaster(long cppPointer);

    /**
     * Receives AdhocApi's internal adapter objects, not the callbacks that users supply.
     */
    static native int Native_AdhocCoreSetMasterCallback(long cppPointer, Object callback);

    static native int Native_AdhocCoreSetServantCallback(long cppPointer, Object callback);

    static native int Native_AdhocCoreCheckMDNSService(long cppPointer, String MDNSService);

    static native int Native_AdhocCoreGetChannelAbility(long cppPointer, String ChannelName);
}
