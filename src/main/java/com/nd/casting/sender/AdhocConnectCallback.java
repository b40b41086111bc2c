/*
 * Servant-side Adhoc event handler that mostly logs and keeps CastingSenderApi's master list and
 * current uuid in step. When this device's own servant connects, it records the master uuid and
 * sends a login command, with clientGuid added, to the master. The current uuid is cleared on any
 * connection close and when the matching servant disconnects.
 */
package com.nd.casting.sender;

import android.text.TextUtils;

import com.nd.adhoc.core.api.core.AdhocApi;
import com.nd.adhoc.core.api.core.AdhocServantCallback;
import com.nd.adhoc.core.types.AdhocConnectionType;
import com.nd.adhoc.core.types.AdhocMasterInfo;
import com.nd.adhoc.core.types.AdhocNetworkStatus;
import com.nd.casting.sender.cmd.CMD;
import com.nd.casting.sender.cmd.CMDFactory;
import com.nd.casting.sender.log.LogUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class AdhocConnectCallback extends AdhocServantCallback {

	private static final String TAG = "AdhocConnectCallback";

	AdhocConnectCallback() {
	}

	@Override
	public void OnAvailableMasterinfoUpdated() {
		LogUtils.i(TAG, "OnAvailableMasterinfoUpdated");
		// A fresh list is filled by GetAvailableMasterInfos and handed over whole.
		ArrayList<AdhocMasterInfo> masterInfos = new ArrayList<AdhocMasterInfo>();
		AdhocApi.getInstance().GetAvailableMasterInfos(masterInfos);
		CastingSenderApi.getInstance().setMasterInfoList(masterInfos);
	}

	@Override
	public void OnCmdArrive(long session_id, String from_uuid, byte[] data) {
		// The payload is decoded with the platform default charset only for logging; arriving
		// commands are not acted on here.
		LogUtils.i(TAG, "OnCmdArrive : from Uid = " + from_uuid + ", cmd = "
				+ new String(data));
	}

	@Override
	public void OnConnectionAvailable(AdhocConnectionType type) {
		LogUtils.i(TAG, "OnConnectionAvailable : type = " + type);
	}

	@Override
	public void OnConnectionClosed(int err_code) {
		LogUtils.i(TAG, "OnConnectionClosed : errorCode = " + err_code);
		// Any closed connection clears the current uuid, whatever its error code.
		CastingSenderApi.getInstance().setCurrentUuid(null);
	}

	@Override
	public void OnConnectionFailed(int err_code) {

		LogUtils.i(TAG, "OnConnectionFailed : errCode = " + err_code);
	}

	@Override
	public void OnConnectionUpdated(AdhocConnectionType type) {
		LogUtils.i(TAG, "OnConnectionUpdated : type = " + type);
	}

	@Override
	public void OnNetworkStatus(AdhocNetworkStatus status) {
		LogUtils.i(TAG, "OnNetworkStatus : status = " + status);
	}

	@Override
	public void OnSelfMasterInfoUpdated() {
		LogUtils.i(TAG, "OnSelfMasterInfoUpdated");

	}

	@Override
	public void OnSendComplete(long session_id, String target_uuid) {
		LogUtils.i(TAG, "OnSendComplete : from Uid = " + target_uuid);
	}

	@Override
	public void OnSendCompleteAll(long session_id, String[] success_uuids,
			String[] failed_uuids) {
		// Only failed uuids are logged; success_uuids is not read.
		for (String uuid : failed_uuids) {
			LogUtils.i(TAG, "OnSendCompleteAll : fail Uid = " + uuid);
		}
	}

	@Override
	public void OnServantConnected(String master_uuid, String current_uuid,
			AdhocConnectionType type, boolean isLocal, boolean isParent) {
		LogUtils.i(TAG, "OnServantConnected : uuid = " + master_uuid
				+ ", type = " + type + ", self = " + isLocal + ", master = "
				+ isParent);

		// Only the event for this device's own servant triggers the login; other servants'
		// connections are just logged.
		if (isLocal) {
			CastingSenderApi.getInstance().setCurrentUuid(master_uuid);

			// The same session id and seconds value go into the command body and into SendCmd; for
			// example 7,999 ms becomes 7.
			long sessionId = AdhocApi.getInstance().CreateSessionID();
			// The time is sent in seconds, as for every other command.
			int time = (int) (AdhocApi.getInstance().GetCurrentMilliSeconds() / 1000);

			String clientGuid = CastingSenderApi.getInstance()
					.getClientGuid();
			boolean isUserLoggedIn = CastingSenderApi.getInstance()
					.isUserLoggedIn();
			String tmpCmd = CMDFactory.getInstance().createCmd(sessionId,
					CMD.CMD_LOGIN,
					CMDFactory.getInstance().createLoginCmdData(isUserLoggedIn),
					time);
			try
            {
                // createCmd returns a JSON string whose "data" object gets clientGuid added. If
                // parsing throws a JSONException, the command is sent unmodified, without
                // clientGuid.
                JSONObject newCMDObject = new JSONObject(tmpCmd);
                JSONObject data = (JSONObject)newCMDObject.get("data");
                data.put("clientGuid", clientGuid);
                newCMDObject.put("data", data);
                tmpCmd = newCMDObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
			// The target is the master uuid reported by AdhocApi, not the master_uuid argument
			// stored above.
			String masterUUID = AdhocApi.getInstance().GetMasterUUID();
			String[] target_uuids = { masterUUID };
			AdhocApi.getInstance().SendCmd(sessionId, target_uuids,
					tmpCmd.getBytes(), time);
		}

	}

	@Override
	public void OnServantConnUpdated(String uuid, AdhocConnectionType type) {
		LogUtils.i(TAG, "OnServantConnUpdated : uuid = " + uuid + ", type = "
				+ type);
	}

	@Override
	public void OnServantDisconnected(String uuid, int err_code) {
		LogUtils.i(TAG, "OnServantDisconnected : uuid = " + uuid
				+ ", reason = " + err_code);
		// Clears only when the disconnected uuid equals the current one; an empty uuid or another
		// servant leaves it unchanged.
		if (!TextUtils.isEmpty(uuid)
				&& uuid.equals(CastingSenderApi.getInstance().getCurrentUuid())) {
			CastingSenderApi.getInstance().setCurrentUuid(null);
		}
	}

}
