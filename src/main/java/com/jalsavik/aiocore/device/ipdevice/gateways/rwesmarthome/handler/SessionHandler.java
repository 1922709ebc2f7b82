/*
 * Wraps RequestHandler to keep a session ID across calls. Each outgoing request gets the last ID
 * the server returned, and each reply either supplies a new ID or, on an expired-session error,
 * clears it. Update requests pass straight through with no session handling.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.handler;

import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWERequestException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.exception.RWESessionException;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.notification.NotificationList;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.request.BaseRequest;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.AuthenticationErrorResponse;
import com.jalsavik.aiocore.device.ipdevice.gateways.rwesmarthome.response.BaseResponse;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.util.UUID;

public class SessionHandler {

    /**
     * Error text the server sends for an expired session; it must match exactly, including case.
     */
    private final String SESSION_EXPIRED_MSG = "IllegalSessionId";

    private final RequestHandler requestHandler;

    /**
     * Null until a reply carries a non-empty session ID, and reset to null on expiry so the next
     * request goes out without one.
     */
    private String currentSessionID;

    public SessionHandler(final LoggerFactory loggerFactory) {
        this.requestHandler = new RequestHandler(loggerFactory);
    }

    public BaseResponse sendRequest(final UUID clientUUID, final String url, final BaseRequest request)
            throws RWESessionException, RWERequestException {
        try {
            if (currentSessionID != null) {
                request.setSessionId(currentSessionID);
            }

            BaseResponse response = requestHandler.sendRequest(clientUUID, url, request);

            // Other authentication errors are returned to the caller as normal responses and leave
            // the stored ID unchanged.
            if (response instanceof AuthenticationErrorResponse) {
                String error = ((AuthenticationErrorResponse) response).getError();
                if (error != null && error.equals(SESSION_EXPIRED_MSG)) {
                    currentSessionID = null;
                    throw new RWESessionException(error);
                }
            } else {
                // An empty or missing ID in a successful reply keeps the previous ID instead of
                // clearing it.
                String sessionID = response.getSessionId();
                if (sessionID != null && sessionID.length() > 0) {
                    currentSessionID = sessionID;
                }
            }

            return response;
        } catch (RWERequestException rwe) {
            throw rwe;
        }
    }

    public NotificationList sendUpdRequest(final UUID clientUUID, final String url) throws RWERequestException {
        NotificationList response = requestHandler.sendUpdRequest(clientUUID, url);
        return response;
    }
}
