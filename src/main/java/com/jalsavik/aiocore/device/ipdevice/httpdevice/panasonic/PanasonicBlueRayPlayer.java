/*
 * POST device that sends the templated body to controlUrl with a fixed User-Agent header added.
 * Unlike its parent, it does not reject an unmapped function.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice.panasonic;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpPostDevice;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.util.HashMap;

public class PanasonicBlueRayPlayer extends HttpPostDevice {

    public PanasonicBlueRayPlayer(HttpClientFactory httpFactory,
            LoggerFactory loggerFactory) {
        super(httpFactory, loggerFactory);
    }

    @Override
    public ExecuteCommandResultEvent sendCommand(Command command) {
        String controlValue = this.deviceInfo.getCode(command.getFunction());
        // String.valueOf turns a null code into the text null, so postdata cmd=%@ becomes cmd=null
        // and is still sent.
        String body = this.deviceInfo.controlPostdata.replace("%@", String.valueOf(controlValue));

        String strUrl = String.format("http://%s:%s%s", this.ipAddress,
                this.port, this.deviceInfo.controlUrl);

        // The header map goes through the base helper, which skips empty names or values. This
        // single non-empty entry is therefore always sent.
        HashMap<String, String> properties = new HashMap<String, String>();
        properties.put("User-Agent", "MEI-LAN-REMOTE-CALL");
        boolean success = this.sendHttpRequestIgnoreResponse(
                HttpClient.HttpRequestType.POST, strUrl, body.getBytes(),
                this.user, this.password, properties,
                this.authType == 2);

        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
                success, command, null);
        return event;

    }
}
