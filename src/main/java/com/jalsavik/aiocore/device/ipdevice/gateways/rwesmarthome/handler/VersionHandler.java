/*
 * Sits above SessionHandler and tracks the protocol version string sent with each request,
 * starting from a fixed default. A successful reply with a non-empty version replaces the stored
 * version. A version-mismatch reply stores the server's expected version and throws
 * RWEVersionException, so the caller can simply resend. Update requests pass through untouched.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.handler;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWERequestException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWESessionException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWEVersionException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.notification.NotificationList;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.BaseRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.BaseResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.VersionMismatchErrorResponse;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.util.UUID;

public class VersionHandler {

    private static final String DEFAULT_VERSION = "1.60";

    private final SessionHandler sessionHandler;

    /**
     * Can become null if a mismatch reply carries no expected version; requests then go out
     * without a version set.
     */
    private String currentVersion;

    public VersionHandler(final LoggerFactory loggerFactory) {
        this.currentVersion = DEFAULT_VERSION;
        this.sessionHandler = new SessionHandler(loggerFactory);
    }

    public String getVersion() {
        return currentVersion;
    }

    public BaseResponse sendRequest(final UUID clientUUID, final String url, final BaseRequest request)
            throws RWESessionException, RWERequestException, RWEVersionException {
        try {
            if (currentVersion != null) {
                request.setVersion(currentVersion);
            }

            BaseResponse response = sessionHandler.sendRequest(clientUUID, url, request);

            if (response instanceof VersionMismatchErrorResponse) {
                String detectedVersion = ((VersionMismatchErrorResponse) response).getDetectedVersion();
                String expectedVersion = ((VersionMismatchErrorResponse) response).getExpectedVersion();
                // Stored before the throw so that the next call uses it; for example, if the
                // server expects a different version, the retry carries that value instead of
                // 1.60.
                currentVersion = expectedVersion;
                throw new RWEVersionException("invalid version", detectedVersion, expectedVersion);
            } else {
                String version = response.getVersion();
                if (version != null && version.length() > 0) {
                    currentVersion = version;
                }
            }

            return response;
        } catch (RWESessionException rwe) {
            throw rwe;
        }
    }

    public NotificationList sendUpdRequest(final UUID clientUUID, final String url) throws RWERequestException {
        NotificationList response = sessionHandler.sendUpdRequest(clientUUID, url);
        return response;
    }
}
