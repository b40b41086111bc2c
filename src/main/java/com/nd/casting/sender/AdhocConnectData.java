/*
 * Mutable holder for a connection id, current uuid and client name, with plain getters and setters
 * and no validation; each field is null until set.
 */
package com.nd.casting.sender;

class AdhocConnectData {

	private String connectId;

	private String currentUuid;

	private String clientName;

	public String getConnectId() {
		return connectId;
	}

	public void setConnectId(String connectId) {
		this.connectId = connectId;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getCurrentUuid() {
		return currentUuid;
	}

	public void setCurrentUuid(String currentUuid) {
		this.currentUuid = currentUuid;
	}

}
