/*
 * Talks to a CL gateway through XML-RPC calls to the appreq method, each carrying a session id and
 * a message id. doClRequest signs on lazily when no session is held and checks the reply's first
 * element for emptiness or "*ERROR". On failure it signs on again and retries once before throwing
 * ClException. The session id lives in sessionID, is set by signon and reset to -1 by signoff, and
 * the XMLRPCClient is built on first use from ipAddress and port.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;

import de.timroes.axmlrpc.XMLRPCClient;
import de.timroes.axmlrpc.XMLRPCException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class CLGateway extends Gateway implements StateDevice {
    /**
     * Message ids sent as the second appreq parameter; only Signon, Signoff and GetAll are used
     * here.
     */
    private enum Commands {
        Signon(1), Signoff(2), GetAll(8), GetGroups(9), GetStates(24), GetChangedStates(31), ChangeState(
                64);

        private int messageID;

        Commands(int messageID) {
            this.messageID = messageID;
        }

        public int getMessageID() {
            return this.messageID;
        }
    }

    /**
     * -1 means no session; doClRequest signs on whenever it sees a negative value.
     */
    private int sessionID = -1;

    private XMLRPCClient client;

    public class ClException extends Exception {
        private static final long serialVersionUID = 1L;

        private ClException(String msg) {
            super(msg);
        }
    }

    public CLGateway(LoggerFactory loggerFactory) {
        if (loggerFactory != null) {
            logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, CLGateway.class);
        }
    }

    @Override
    public UpdateStatesResultEvent getStates(List<Map<String, String>> states) {

        return null;
    }

    public void getAll() throws MalformedURLException, XMLRPCException, ClException {
        Object ret = this.doClRequest(this.sessionID, Commands.GetAll.getMessageID());
        System.out.println(ret.toString());
    }

    /**
     * Sends session 0 with the Signon id. An empty or "*ERROR" reply throws, while a first element
     * that is not an integer leaves -1, which doClRequest then rejects. The id is stored as well
     * as returned, so later requests reuse it.
     */
    int signon() throws MalformedURLException, XMLRPCException, ClException {
        Object[] ret = (Object[]) this.doXmlrpcRequest(0, Commands.Signon.getMessageID());

        int sessionID = -1;
        if (ret == null || ret.length == 0 || ret[0].equals("*ERROR")) {
            throw new ClException("login error");
        }

        try {
            sessionID = Integer.parseInt(ret[0].toString());
        } catch (NumberFormatException e) {
        }
        this.sessionID = sessionID;
        return sessionID;
    }

    void signoff() throws MalformedURLException, XMLRPCException {
        this.doXmlrpcRequest(this.sessionID, Commands.Signoff.getMessageID());
        this.sessionID = -1;
    }

    private Object doClRequest(int sessionID, int messageID, Object... args)
            throws MalformedURLException, XMLRPCException, ClException {
        if (sessionID < 0) {
            sessionID = this.signon();
        }
        if (sessionID < 0) {
            throw new ClException("login return invalid session id");
        }

        // A failed reply is taken as a lost session: the code signs on again and repeats the
        // request once, then gives up.
        Object[] ret = (Object[]) this.doXmlrpcRequest(sessionID, messageID, args);
        if (ret == null || ret.length == 0 || ret[0].equals("*ERROR")) {
            sessionID = this.signon();
            ret = (Object[]) this.doXmlrpcRequest(sessionID, messageID, args);
            if (ret == null || ret.length == 0 || ret[0].equals("*ERROR")) {
                throw new ClException("request error");
            }
        }
        return ret[0];
    }

    private Object doXmlrpcRequest(int sessionID, int messageID, Object... args)
            throws MalformedURLException, XMLRPCException {

        if (client == null) {
            client = this.getXmlRpcClient();
        }

        // The layout is session id, message id, then the extra arguments in order, e.g. (5, 8) for
        // GetAll with session 5.
        Object[] params = new Object[2 + args.length];
        params[0] = sessionID;
        params[1] = messageID;
        for (int i = 0; i < args.length; i++) {
            params[i + 2] = args[i];
        }
        return client.call("appreq", params);
    }

    private XMLRPCClient getXmlRpcClient() throws MalformedURLException {
        String port = "2110";
        if (this.port != null && this.port.length() > 0) {
            port = this.port;
        }

        String serverUrl = String.format("http://%s:%s/RPC2", this.ipAddress, port);

        // de.timroes.axmlrpc.XMLRPCClient
        XMLRPCClient client = new XMLRPCClient(new URL(serverUrl), 256);
        client.setTimeout(10000);
        return client;
    }

}
