package de.dorvavan.java.services;

import de.dorvavan.message.Gateway;

/**
 * Hears how writing a gateway's settings ended.
 */
public interface GatewaySettingCallback {

	void onSuccess(Gateway gateway);

	void onAuthError(String macAddress);

	void onError();
}
