package com.jalsavik.aiocore.device.ipdevice.httpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.urldevice.IPControlable;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class HttpPostDevice extends HttpDevice implements IPControlable {

    public HttpPostDevice(HttpClientFactory httpFactory,
            LoggerFactory loggerFactory) {
        super(httpFactory, loggerFactory);
    }

    @Override
    public ExecuteCommandResultEvent sendCommand(Command command) {
        String controlValue = this.deviceInfo.getCode(command.getFunction());

        // Unlike HttpGetDevice, an unmapped function is rejected here instead of being replaced by
        // an empty string.
        if (controlValue == null) {
            if (this.logger != null) {
                this.logger.error("http controlValue is null");
            }
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, false, command, "http controlValue is null");
            return event;
        }

        // replace substitutes every occurrence of %@. For example, postdata key=%@ with code POWER
        // gives the body key=POWER, which getBytes encodes with the platform default charset.
        String body = this.deviceInfo.controlPostdata.replace("%@",
                controlValue);

        // controlUrl is used as is, with no placeholder filled, and must begin with a slash.
        String strUrl = String.format("http://%s:%s%s", this.ipAddress,
                this.port, this.deviceInfo.controlUrl);

        boolean success = this.sendHttpRequestIgnoreResponse(
                HttpClient.HttpRequestType.POST, strUrl, body.getBytes(),
                this.user, this.password, null,
                this.authType == 2);

        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
                success, command, null);
        return event;

    }

}
