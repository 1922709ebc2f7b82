/*
 * GET device with a fixed remote-control path whose key parameter is the code mapped to the
 * command's function. It always goes through the Apache client and always sets the digest flag.
 */
package com.jalsavik.aiocore.device.ipdevice.httpdevice;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

public class ToshibaTV extends HttpGetDevice {
    /**
     * The %@ placeholder is turned into %s and filled by String.format. A null code therefore
     * becomes the text null, giving key=null.
     */
    public String url = "/remote/remote.htm?key=%@";

    public ToshibaTV(HttpClientFactory httpFactory,
            LoggerFactory loggerFactory) {
        // Passing null skips the base constructor's client choice, which would read authType
        // before it is set to 2 on the next line. The Apache client is requested directly instead.
        super(null, loggerFactory);
        this.authType = 2;
        if (httpFactory != null) {
            this.httpClient = httpFactory
                    .getHttpClient(HttpClientFactory.HttpClientType.APACHE);

        }
    }

    @Override
    public ExecuteCommandResultEvent sendCommand(Command command) {
        String controlValue = this.deviceInfo.getCode(command.getFunction());
        String controlUrl = String.format(
                this.url.replace("%@", "%s"), controlValue);

        String strUrl = String.format("http://%s:%s%s", this.ipAddress,
                this.port, controlUrl);

        // true is passed as the digest flag directly rather than derived from authType.
        boolean success = this.sendHttpRequestIgnoreResponse(
                HttpClient.HttpRequestType.GET, strUrl, null, this.user,
                this.password, null, true);

        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this,
                success, command, null);
        return event;
    }
}
