/*
 * Adhoc-based IConnectManager for the casting sender. init adds an AdhocConnectCallback as a
 * sub-callback of a ServantConnectCallback and can start the Adhoc logger. servantStart installs
 * that callback with AdhocApi, starts the servant and loads the remote screen module. Connecting,
 * disconnecting and sending commands all go through AdhocApi, and commands are addressed to its
 * current master uuid.
 */
package com.nd.casting.sender;

import android.os.Environment;
import android.text.TextUtils;

import com.nd.adhoc.core.api.core.AdhocApi;
import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.api.remotescreen.AdhocRemoteScreenApi;
import com.nd.adhoc.core.types.AdhocLogLevel;
import com.nd.adhoc.core.types.AdhocRegion;
import com.nd.casting.sender.cmd.CMDFactory;
import com.nd.casting.sender.log.LogUtils;
import com.nd.casting.sender.util.Constants;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class AdhocConnectManager implements IConnectManager {
	/**
	 * 日志Tag
	 */
	public static final String TAG = "AdhocConnectManager";

	private ServantConnectCallback mServantCallback = new ServantConnectCallback();

	private AdhocServantCallback mAdhocConnectCallback;

	/**
	 * Starts true, so release before init also calls StopLogger.
	 */
	private boolean mOutputLog = true;

	@Override
	public void init() {
		init(true);
	}

	@Override
	public void init(boolean outputLog) {
		// Each call creates and adds another AdhocConnectCallback.
		mAdhocConnectCallback = new AdhocConnectCallback();

		mServantCallback.addSubCallback(mAdhocConnectCallback);

		mOutputLog = outputLog;
		if (outputLog) {
			// The log directory is external storage, or the download cache directory if that is
			// null, plus ndcast/sender/adhoc. A failed mkdirs is only logged, and StartLogger is
			// tried anyway.
			File file = Environment.getExternalStorageDirectory();
			if (file == null) {
				file = Environment.getDownloadCacheDirectory();
			}
			if (file != null) {
				File logFile = new File(file, "ndcast/sender/adhoc");
				if (!logFile.exists()) {
					boolean created = logFile.mkdirs();
					LogUtils.d(TAG, "mkdirs '" + logFile.getPath()
							+ " success:" + created);
				}

				// A negative StartLogger result triggers one retry at the fixed /sdcard path; the
				// retry's result is not checked.
				if (AdhocApi.getInstance().StartLogger(AdhocLogLevel.LOG_INFO, logFile.getPath()) < 0) {
					logFile = new File("/sdcard/ndcast/sender/adhoc");
					if (!logFile.exists()) {
						boolean created = logFile.mkdirs();
						LogUtils.d(TAG, "mkdirs '" + logFile.getPath()
								+ " success:" + created);
					}

					AdhocApi.getInstance().StartLogger(AdhocLogLevel.LOG_INFO, logFile.getPath());
				}
			}
		}

	}

	@Override
	public void addServantCallback(AdhocServantCallback callback) {
		mServantCallback.addSubCallback(callback);
	}

	@Override
	public void removeServantCallback(AdhocServantCallback callback) {
		mServantCallback.removeSubCallback(callback);
	}

	@Override
	public void clearServantCallback() {
		mServantCallback.clearSubCallback();
	}

	@Override
	public void servantStart() {
		servantStart(Constants.BROADCAST_PORT, Constants.REGION);

	}

	@Override
	public void servantStart(int lan_broadcast_port, AdhocRegion region) {
		// The callback is installed before StartServant, so it is in place for events from then
		// on; the remote screen module is loaded only after the servant starts.
		AdhocApi.getInstance().setServantCallback(mServantCallback);

		AdhocApi.getInstance().SetLanBroadcastPort(lan_broadcast_port);
		AdhocApi.getInstance().SetRegion(region);
		AdhocApi.getInstance().StartServant();
		AdhocApi.getInstance().LoadModule(AdhocRemoteScreenApi.getInstance());
	}

	@Override
	public void servantStop() {
		AdhocApi.getInstance().StopServant();
		// The callback is detached only after StopServant returns.
		AdhocApi.getInstance().setServantCallback(null);

	}

	@Override
	public int setWanId(String wanId) {
		return AdhocApi.getInstance().SetWanId(wanId);
	}

	@Override
	public int servantConnect(String panelId, String clientName) {

		LogUtils.d(TAG, "servantConnect, panelId=" + panelId + ", clientName="
				+ clientName);

		// An empty or null clientName returns -1 without calling AdhocApi; otherwise
		// ServantConnect's result is returned as is.
		if (TextUtils.isEmpty(clientName)) {
			LogUtils.eLocal(TAG, "servantConnect failed for clientName is empty");
			return -1;
		}

		// panelId is prefixed with "TURNID:", and a null panelId becomes "TURNID:null".
		String masterUUID = "TURNID:" + panelId;

		// Example: panelId "42" and clientName "Tab" connect to "TURNID:42" with base info
		// {"clientName":"Tab"}.
		JSONObject baseInfoObj = new JSONObject();
		try {
			baseInfoObj.put("clientName", clientName);
		} catch (JSONException e1) {
			LogUtils.e(TAG, e1.getLocalizedMessage(), e1);
		}

		return AdhocApi.getInstance().ServantConnect(masterUUID,
				baseInfoObj.toString());
	}

	@Override
	public int servantDisconnect() {

		return AdhocApi.getInstance().ServantClose();
	}

	@Override
	public long sendCmdToMaster(String cmd, JSONObject data) {

		// Builds the command like the login in AdhocConnectCallback but without clientGuid, and
		// returns SendCmd's result.
		long sessionId = AdhocApi.getInstance().CreateSessionID();
		int time = (int) (AdhocApi.getInstance()
				.GetCurrentMilliSeconds() / 1000);

		String tmpCmd = CMDFactory.getInstance().createCmd(sessionId, cmd,
				data, time);
		String masterUUID = AdhocApi.getInstance().GetMasterUUID();
		String[] target_uuids = { masterUUID };
		return AdhocApi.getInstance().SendCmd(sessionId, target_uuids,
				tmpCmd.getBytes(), time);
	}

	@Override
	public void release() {
		// Clears every sub-callback, including the AdhocConnectCallback that init added.
		clearServantCallback();
		
		// 停止日志输出
		if (mOutputLog) {
		    AdhocApi.getInstance().StopLogger();
		}
	}

	@Override
	public void setTouchBackEnable(boolean enable) {
	}

}
