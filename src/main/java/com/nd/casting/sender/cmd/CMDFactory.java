/*
 * Builds the JSON messages the sender transmits. createCmd wraps a payload object together with a
 * session id, command name and timestamp and returns the serialized string. createLoginCmdData
 * builds one such payload from device facts read through SystemUtil using BasicConfig's
 * application context, plus the client name from CastingSenderApi. Both methods catch
 * JSONException, log it and return what was built so far instead of failing.
 */
package com.nd.casting.sender.cmd;

import com.nd.casting.sender.CastingSenderApi;
import com.nd.casting.sender.log.LogUtils;
import com.nd.casting.sender.util.BasicConfig;
import com.nd.casting.sender.util.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *        描述：发送命令Cmd 指令生成器类
 */
public class CMDFactory {
    private static final String TAG = CMDFactory.class.getSimpleName();

    private static CMDFactory sInstance;

    private static final String SESSION_ID = "sessionid";  //会话ID
    private static final String CMD = "cmd";               //命令
    private static final String DATA = "data";             //数据
    private static final String TIMESTAMP = "timestamp";   //时间戳

    // login cmd data
    private static final String MAC = "mac";
    private static final String TYPE = "type";
    private static final String OSTYPE = "ostype";
    private static final String MOBILE_SUBTYPE = "mobileSubtype";
    private static final String WIDTH = "width";
    private static final String HEIGHT = "height";
    private static final String VERSION_NAME = "versionname";
    private static final String VERSION_CODE = "versioncode";
    private static final String CLIENT_NAME = "clientName";
    private static final String TOUCHBACK_STATE = "touchbackState";
    private CMDFactory() {
    }

    /**
     * Locks the class on every call, not only the first, and creates the single instance lazily.
     */
    public static CMDFactory getInstance() {
        synchronized (CMDFactory.class) {
            if (sInstance == null) {
                sInstance = new CMDFactory();
            }
        }
        return sInstance;
    }

    /**
     * 创建指令
     *
     * @param sessionid 会话id
     * @param cmd       指令
     * @param data      数据
     * @param timeStamp 时间戳
     * @return 返回执行指令的JSON字符
     */
    public String createCmd(long sessionid, String cmd, JSONObject data, long timeStamp) {
        // With org.json, putting a null data value removes the key, so a null payload yields a
        // message without a data field.
        JSONObject cmdJson = new JSONObject();
        try {
            cmdJson.put(SESSION_ID, sessionid);
            cmdJson.put(CMD, cmd);
            cmdJson.put(DATA, data);
            cmdJson.put(TIMESTAMP, timeStamp);
        } catch (JSONException e) {
            // The partly filled object is still serialized and returned, so a failed put produces
            // a message missing later keys rather than an exception.
            LogUtils.e(TAG, e.getLocalizedMessage(), e);
        }
        return cmdJson.toString();
    }

    /**
     * 创建登录 指令 Json 数据
     *
     * @return Data Json Object
     */
    public JSONObject createLoginCmdData(boolean isUserLoggedIn) {
        JSONObject data = new JSONObject();
        try {
            // Needs BasicConfig to hold a context already, set by setAppContext or setCurActivity
            // before this runs.
            String mac = SystemUtil.getWifiMac(BasicConfig.getInstance().getAppContext());
            String netMac = SystemUtil.getNetMac();
            // 优先使用网卡MAC，其次WiFi MAC
            if(netMac != null){
                mac = netMac;
            } else if(mac == null){
                mac = "";
            }
            data.put(MAC, mac);
            data.put(TYPE, 1);
            data.put(OSTYPE, "android");
            data.put(MOBILE_SUBTYPE, SystemUtil.isPad(BasicConfig.getInstance().getAppContext()) ? "tablet" : "phone");
            data.put(WIDTH, SystemUtil.getRealScreenWidth(BasicConfig.getInstance().getAppContext()));
            data.put(HEIGHT, SystemUtil.getRealScreenHeight(BasicConfig.getInstance().getAppContext()));
            data.put(VERSION_NAME, SystemUtil.getVersionName(BasicConfig.getInstance().getAppContext()));
            data.put(VERSION_CODE, SystemUtil.getVersionCode(BasicConfig.getInstance().getAppContext()));
            data.put(CLIENT_NAME, CastingSenderApi.getInstance().getClientName());
            data.put(TOUCHBACK_STATE, 0);

            // The flag is the inverse of the argument: a logged-in user sends broadcast=false,
            // otherwise true.
            data.put("broadcast", !isUserLoggedIn );
        } catch (JSONException e) {
            LogUtils.e(TAG, e.getLocalizedMessage(), e);
        }
        return data;
    }
}
