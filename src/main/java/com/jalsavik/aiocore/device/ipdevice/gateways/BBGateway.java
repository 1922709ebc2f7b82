/*
 * Drives BB devices over UDP and reads their states back. sendCommand checks the device fields and
 * turns the command into either one text message or a press message followed, after a pause, by a
 * release message. Each message goes through the shared UdpClient via sendUDPPacket to the
 * gateway's ipAddress and port. getStates broadcasts a state request on its own socket and gathers
 * replies until every replying server has sent its end marker. It then hands the joined text to
 * handleStatus, which parses each line into a BuBData, keeps the newest entry per device and maps
 * it onto the requested stateDevice keys.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.udp.UdpClient;
import com.jalsavik.aiocore.transmission.udp.UdpClientFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gateway that sends commands to BB devices via UDP and collects their states through a broadcast
 * request.
 */
public class BBGateway extends Gateway implements StateDevice {
    /**
     * Set once in the constructor and shared by every send. It stays null when no factory is
     * given, and sendUDPPacket then reports failure.
     */
    protected UdpClient udpclient;

    public BBGateway(UdpClientFactory udpFactory, LoggerFactory loggerFactory) {
        if (udpFactory != null) {
            udpclient = udpFactory.getUdpClient(UdpClientFactory.UdpClientType.DEFAULT);
        }

        if (loggerFactory != null) {
            logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, BBGateway.class);
        }
    }

    /**
     * Synchronized so that one command's press, pause and release reach the shared udpclient
     * without another command's messages between them. Each check below returns a failed event
     * before anything is sent.
     */
    @Override
    public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
        final Device device = (Device) command.getParameter("device");
        if (device == null) {
            logger.debug("bb gateway send command, device is null");
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
                    "bb gateway send command, device is null");
            return event;
        }

        final String cmd = command.getFunction();
        final String data = device.data;
        final String address = device.address;

        if (data == null || data.length() <= 0) {
            logger.debug("bb gateway send command, field data is empty");
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
                    "bb gateway send command, field data is empty");
            return event;
        }

        if (cmd == null || cmd.length() <= 0) {
            logger.debug("bb gateway send command, field command is empty");
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
                    "bb gateway send command, field command is empty");
            return event;
        }

        if (address == null || address.length() <= 0) {
            logger.debug("bb gateway send command, field address is empty");
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
                    "bb gateway send command, field address is empty");
            return event;
        }

        String c = "";
        String msg = "";

        // Data "1" or "4" sends the function itself as a single message, and %S upper-cases it:
        // address "12", data "1", function "on" gives "W12:1=ON". No release follows, and the
        // event reports only whether that one send worked.
        if (data.equalsIgnoreCase("1") || data.equalsIgnoreCase("4")) {
            msg = String.format("W%s:%s=%S", address, data, cmd);
            boolean success = this.sendUDPPacket(msg);
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, success, command,
                    null);
            return event;
        }

        // delay in ms between sending the press and the release
        int pause = 0;

        // true if required release after send command
        boolean requireRelease = false;

        if (cmd.equalsIgnoreCase("release")) {
            c = "P=0";
            // release
        } else if (cmd.equalsIgnoreCase("holdOn")) {
            c = String.format("P=%SI", data);
            // start dim up
        } else if (cmd.equalsIgnoreCase("holdOff")) {
            c = String.format("P=%SO", data);
            // start dim down
        } else if (cmd.equalsIgnoreCase("on")) {
            // short dim up
            c = String.format("P=%SI", data);
            pause = 20;
            requireRelease = true;
        } else if (cmd.equalsIgnoreCase("off")) {
            // short dim down
            c = String.format("P=%SO", data);
            pause = 20;
            requireRelease = true;
        } else if (cmd.equalsIgnoreCase("dimUp")) {
            // long dim up
            c = String.format("P=%SI", data);
            pause = 400;
            requireRelease = true;
        } else if (cmd.equalsIgnoreCase("dimDown")) {
            // long dim down
            c = String.format("P=%SO", data);
            pause = 400;
            requireRelease = true;
        }

        // Example: address "12", data "2", function "on" sends "W12:P=2I", waits 20 ms and then
        // sends "W12:P=0".
        msg = String.format("W%s:%s", address, c);
        boolean success = this.sendUDPPacket(msg);

        // A failed press returns at once, so no release is sent for it.
        if (!success) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command,
                    null);
            return event;
        }

        if (pause != 0) {
            try {
                // An interrupt ends the pause early and only prints the stack trace; the release
                // below is still sent.
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Built every time but sent only for the short and long dim functions. Release, holdOn and
        // holdOff end after their one message and report success.
        msg = String.format("W%s:P=0", address);
        if (requireRelease) {
            success = this.sendUDPPacket(msg);
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, success, command,
                    null);
            return event;
        }
        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
        return event;
    }

    /**
     * Not synchronized, and it uses its own socket rather than udpclient, so it does not wait for
     * a running sendCommand. A null or empty request list fails before any network use.
     */
    @Override
    public UpdateStatesResultEvent getStates(List<Map<String, String>> states) {
        if (states == null || states.size() == 0) {
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false,
                    "request states is null or empty", null);
            return event;
        }

        MulticastSocket socket = null;
        try {
            socket = new MulticastSocket();
            socket.setReuseAddress(true);
            socket.setBroadcast(true);
            // Each receive waits at most 3000 ms. A timeout, like any other exception in this
            // block, ends in the failure event below, so a server that never sends its end marker
            // makes the whole call fail.
            socket.setSoTimeout(3000);

            final String req = "C:getStates";
            DatagramPacket packet = new DatagramPacket(req.getBytes(), req.length());
            // The target is the broadcast.address system property, or the limited broadcast
            // address when that is unset, on the gateway's port. A port that is not a number
            // throws and also ends in the failure event.
            packet.setAddress(InetAddress.getByName(System.getProperty("broadcast.address", "255.255.255.255")));
            packet.setPort(Integer.valueOf(port));
            socket.send(packet);

            StringBuilder sb = new StringBuilder();
            String d;
            List<SocketAddress> servers = new ArrayList<SocketAddress>(1);
            SocketAddress addr;
            while (true) {
                // Each datagram is read into 64 bytes, so anything beyond that is cut off. The
                // text of all data packets is joined with no separator, so the line breaks
                // handleStatus splits on must come from the packets themselves.
                packet = new DatagramPacket(new byte[64], 64);
                socket.receive(packet);
                d = new String(packet.getData(), 0, packet.getLength());
                addr = packet.getSocketAddress();

                // A sender is tracked from its first packet starting with 'S'. The end marker also
                // starts with 'S', so a server that sends only the marker is added and removed at
                // once. The method returns when the last tracked server has ended, with the text
                // collected so far.
                if (!servers.contains(addr) && d.charAt(0) == 'S') {
                    servers.add(addr);
                }
                if (d.trim().equalsIgnoreCase("S:getStatesEnd")) {
                    if (servers.contains(addr)) {
                        servers.remove(addr);
                    }
                    if (servers.isEmpty()) {
                        return this.handleStatus(states, sb.toString());
                    }
                } else {
                    sb.append(d);
                }
            }
        } catch (Exception e) {
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false,
                    "get states for bub gateway error", null);
            return event;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Splits the collected text on CRLF. For example, "R12:S1;50" from a device and
     * "S:T1000;R12:S1;50" from a server both give device 12, type S1, value 50, with the timestamp
     * set to now or to 1000 respectively.
     */
    private UpdateStatesResultEvent handleStatus(List<Map<String, String>> states, String data) {
        String[] tmp = data.trim().split("\r\n");

        List<BuBData> stateTmp = new ArrayList<BuBData>(5);

        BuBData b = null;
        BuBData old;
        for (String s : tmp) {
            // Lines starting with 'R' come straight from a device and lines starting with 'S' come
            // relayed by a server. A line matching neither keeps the previous line's b, which is
            // then checked again. An empty line throws StringIndexOutOfBoundsException here.
            if (s.charAt(0) == 'R') {
                b = BuBData.resolveDataFromBuB(s);
            } else if (s.charAt(0) == 'S') {
                b = BuBData.resolveDataFromAioServer(s);
            }
            if (b != null) {
                // indexOf uses equals, which compares only deviceID and deviceType, so it finds
                // the entry for the same device whatever its value.
                int index = stateTmp.indexOf(b);
                if (index >= 0) {
                    old = stateTmp.get(index);
                    if (b.timestamp >= old.timestamp) {
                        stateTmp.remove(index);
                        stateTmp.add(b);
                    }
                } else {
                    // b is added only when no entry for the device exists yet or when it replaces
                    // an older or equally old one (a later line wins a tie), so the list holds the
                    // newest entry for each device.
                    stateTmp.add(b);
                }
            }
        }

        // One map is filled for all requests. A request missing address, data or stateDevice is
        // skipped, so its key is absent from the result rather than failing the call.
        Map<String, String> state = new HashMap<String, String>();
        for (Map<String, String> d : states) {
            String bubID = d.get("address");
            if (bubID == null || bubID.length() == 0) {
                continue;
            }

            String bubType = d.get("data");
            if (bubType == null || bubType.length() == 0) {
                continue;
            }

            // Request data "1" and "4" correspond to device types S1 and S4; other data values are
            // compared with the type as given.
            if (bubType.equalsIgnoreCase("1")) {
                bubType = "S1";
            } else if (bubType.equalsIgnoreCase("4")) {
                bubType = "S4";
            }

            String stateDevice = d.get("stateDevice");
            if (stateDevice == null) {
                continue;
            }

            // Matching ignores case here, unlike equals. If more than one entry matches, the last
            // one in stateTmp wins for that key.
            for (BuBData bub : stateTmp) {
                if (bubID.equalsIgnoreCase(bub.deviceID)
                        && bubType.equalsIgnoreCase(bub.deviceType)) {
                    state.put(stateDevice, bub.value);
                }
            }
        }

        UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, state);
        return event;
    }

    /**
     * Returns true once the client has accepted the bytes; no reply is read. The port falls back
     * to 10001 when the port field is null or not a number, since Integer.valueOf throws
     * NumberFormatException for both.
     */
    private boolean sendUDPPacket(String msg) {
        if (udpclient != null) {
            try {
                int p = 10001;
                try {
                    p = Integer.valueOf(this.port);
                } catch (NumberFormatException nfe) {
                }
                udpclient.setRemoteHost(this.ipAddress);
                udpclient.setRemotePort(p);
                udpclient.sendRequest(msg.getBytes());
                return true;
            } catch (IllegalArgumentException e) {
                logger.debug("bb gateway send command error", e);
                return false;
            } catch (SocketException e) {
                logger.debug("bb gateway send command error", e);
                return false;
            } catch (UnsupportedEncodingException e) {
                logger.debug("bb gateway send command error", e);
                return false;
            } catch (IOException e) {
                logger.debug("bb gateway send command error", e);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * One parsed state line. Identity is deviceID plus deviceType only, so two readings of the
     * same device are equal and the list in handleStatus can replace one with the other.
     */
    static class BuBData {
        String deviceID;

        String deviceType;

        String value;

        long timestamp;

        /**
         * Reads a server line of the form "S:T<time>;<device line>". The part between the first
         * ':' and the first ';' must start with T and carry the time. Everything after that ';' is
         * parsed by resolveDataFromBuB, whose timestamp is then overwritten with the server's.
         */
        static BuBData resolveDataFromAioServer(String data) {
            BuBData msg = null;

            int i = data.indexOf(':');
            if (i < 0) {
                return null;
            }
            int j = data.indexOf(';');
            if (j <= i + 1) {
                return null;
            }

            if (data.length() <= j + 1) {
                return null;
            }

            String c = data.substring(i + 1, j);
            String timestamp = null;
            if (c.charAt(0) == 'T') {
                timestamp = c.substring(1);
            }

            msg = BuBData.resolveDataFromBuB(data.substring(j + 1));
            if (msg != null) {
                msg.timestamp = Long.valueOf(timestamp);
            }

            return msg;
        }

        /**
         * Parses "<id>:<type>;<value>", dropping a leading R from the id and trimming the value.
         * It returns null when there is no ':' or when the type between ':' and ';' is empty or
         * the ';' is missing. The timestamp is the local time of parsing.
         */
        static BuBData resolveDataFromBuB(String data) {
            BuBData msg = new BuBData();

            int i = data.indexOf(':');
            if (i < 0) {
                return null;
            }
            msg.deviceID = data.substring(0, i);

            if (msg.deviceID.charAt(0) == 'R') {
                msg.deviceID = msg.deviceID.substring(1);
            }

            int j = data.indexOf(';');
            if (j <= i + 1) {
                return null;
            }
            msg.deviceType = data.substring(i + 1, j);

            msg.value = data.substring(j + 1).trim();

            msg.timestamp = System.currentTimeMillis();

            return msg;
        }

        /**
         * Uses the same two fields as equals, so equal entries hash alike.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((deviceID == null) ? 0 : deviceID.hashCode());
            result = prime * result + ((deviceType == null) ? 0 : deviceType.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            BuBData other = (BuBData) obj;
            if (deviceID == null) {
                if (other.deviceID != null)
                    return false;
            } else if (!deviceID.equals(other.deviceID))
                return false;
            if (deviceType == null) {
                if (other.deviceType != null)
                    return false;
            } else if (!deviceType.equals(other.deviceType))
                return false;
            return true;
        }

        /**
         * Writes the server line format that resolveDataFromAioServer reads back, with R before
         * the id and CRLF at the end, e.g. "S:T1000;R12:S1;50\r\n".
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("S").append(':').append('T').append(this.timestamp).append(';').append('R')
                    .append(this.deviceID).append(':').append(this.deviceType)
                    .append(';').append(this.value).append("\r\n");
            return sb.toString();
        }
    }
}
