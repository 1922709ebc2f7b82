package com.jalsavik.aiocore.device.ipdevice.httpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class HttpGetDevice extends HttpDevice {

    public HttpGetDevice(HttpClientFactory httpFactory,
            LoggerFactory loggerFactory) {
        super(httpFactory, loggerFactory);
    }

    @Override
    public ExecuteCommandResultEvent sendCommand(Command command) {
        if (this.deviceInfo == null) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "deviceinfo is null");
            return event;
        }

        if (this.deviceInfo.controlUrl == null) {

            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "deviceInfo.controlUrl is null");
            return event;

        }
        String controlValue = this.deviceInfo.getCode(command.getFunction());
        String controlUrl = this.deviceInfo.controlUrl.replace(
                "%@", controlValue == null ? "" : controlValue);
        // controlUrl is placed directly after the port, so it must begin with a slash.
        String strUrl = String.format("http://%s:%s%s", this.ipAddress,
                this.port, controlUrl);
        boolean success = this.sendHttpRequestIgnoreResponse(
                HttpClient.HttpRequestType.GET, strUrl, null, this.user,
                this.password, null, this.authType == 2);
        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
                success, command, null);
        return event;

    }

}
