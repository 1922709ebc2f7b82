/*
 * Drives a gateway over HTTP GET for devices of type "HY". sendCommand turns a command name into a
 * gateway URL through sendHY and sends it. getStates builds a board mask, pulls state records page
 * by page through getAllStates and get16status, and passes the joined text to handleStateResponse.
 * That parser wraps the records into a JSON array, decodes the packed HY and HL state strings into
 * one key/value map per board, and answers each requested stateDevice from those maps. All methods
 * read the inherited ipAddress, port, user, password and logger fields, and the synchronized entry
 * points let only one request sequence run per gateway instance at a time.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.http.HttpClient;
import com.jalsavik.aiocore.transmission.http.HttpClientFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Declares no fields of its own; connection settings and the logger come from AIOGateway, and
 * every state value it produces is a string.
 */
public class HYGateway extends AIOGateway implements StateDevice {

    /**
     * Both factories are passed straight to AIOGateway; nothing else is set up here.
     */
    public HYGateway(HttpClientFactory httpClientFactory, LoggerFactory loggerFactory){
        super(httpClientFactory, loggerFactory);     
    }

    @Override
    public synchronized ExecuteCommandResultEvent sendCommand(Command command) {
        Device d = (Device) command.getParameter("device");
        String url = null;
        byte[] data;
        if ("HY".equals(d.type)) {
            // sendHY returns null for an empty, unknown or malformed command name, and that
            // becomes a failure event carrying the same text as the debug log.
            url = sendHY(command.getFunction(), d.address);
            if (url == null) {
                if (logger != null)
                    logger.debug("hydro gateway send command url error");
                ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "hydro gateway send command url error");
                return event;
            }
            // XC_PASS is appended unless the password is empty or the word null in any letter
            // case, so a password of "NULL" sends no XC_PASS. The password is still handed to
            // sendHttpSynRequest together with user.
            if ( password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null") )
                url += "&XC_PASS=" + password;
            // Blocks until the GET finishes; a null result stands for no response and turns into a
            // failure event.
            data = sendHttpSynRequest(HttpClient.HttpRequestType.GET, url, null, user, password, null);
            if (data == null) {
                if (logger != null)
                    logger.debug("hydro gateway send command error");
                ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "hydro gateway send command error");
                return event;
            }
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, true, command, null);
            return event;
        }
        if (logger != null)
            logger.debug("hydro gateway send command error");
        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, "hydro gateway send command error");
        return event;
    }
    
    @Override
    public synchronized UpdateStatesResultEvent getStates(List<Map<String, String>> devices) {
        int board = 0;
        if (devices == null || devices.isEmpty())
            return null;
        // bit mask of the requested boards; address 0 selects all eight
        for (Map<String, String> deviceData : devices) {
            if (deviceData == null || deviceData.isEmpty())
                continue;
            String address = deviceData.get("address");
            if (address == null || address.equals(""))
                continue;
            // Example: addresses "1" and "3" give 1 | 4 = 5, and "0" gives 255 whatever else is
            // asked for. "9", "-1" and "x" add nothing.
            try {
                int adr = Integer.valueOf(address);
                if (adr < 0 || adr > 8)
                    continue;
                if (adr == 0)
                    board |= ((int)Math.pow(2.0, 8.0) - 1);
                else {
                    // For adr 1 to 8 the power of two is 1 to 128, so board stays within 0 to 255.
                    board |= ((int)Math.pow(2.0, adr-1));
                }
            }
            catch (NumberFormatException e) {
            }
        }
        // When no entry yields a valid address, every board is requested, the same as address 0.
        if (board == 0)
            board |= ((int)Math.pow(2.0, 8.0) - 1);
        // Integer.toHexString gives lowercase digits without padding, so mask 5 becomes "05" and
        // 255 becomes "ff". The trim below keeps at most the last two digits.
        String boardHex = Integer.toHexString(board);
        while (boardHex.length() < 2) {
            boardHex = "0" + boardHex;
        }
        if (boardHex.length() > 2) {
            boardHex = boardHex.substring(boardHex.length() - 2, boardHex.length());
        }
        // getAllStates reports errors inside its text. It returns a page containing Error or
        // {XC_ERR}, or an empty string when no records came back, and the checks below turn each
        // of these into a failure event.
        String data = getAllStates(ipAddress, port, user, password, boardHex);
        if (data == null || data.equals("")) {
            // A raw HashMap; each requested stateDevice maps to an empty string, and a null
            // stateDevice becomes the null key, which HashMap allows.
            Map<String, String> device = new HashMap();
            for (Map<String, String> deviceData : devices) {
                device.put(deviceData.get("stateDevice"), "");
            }
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "data is empty", device);
            return event;
        }
        // Error anywhere in the joined text counts, including inside a record taken from an
        // otherwise good page.
        if (data.contains("Error") || data.contains("{XC_ERR}")) {
            Map<String, String> device = new HashMap();
            for (Map<String, String> deviceData : devices) {
                device.put(deviceData.get("stateDevice"), "");
            }
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "data contains error", device);
            return event;
        }
        Map<String, String> result = handleStateResponse(data, devices);
        // Null here means the joined records could not be parsed as JSON.
        if (result == null) {
            Map<String, String> device = new HashMap();
            for (Map<String, String> deviceData : devices) {
                device.put(deviceData.get("stateDevice"), "");
            }
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, "parse data return null", device);
            return event;
        }
        // handleStateResponse answers only requests that carry type, address and stateDevice. This
        // loop gives every other request that has a stateDevice an empty value, which keeps it
        // apart from the "?" given to known requests that have no matching state.
        for (Map<String,String> requestState : devices) {
            String device = requestState.get("stateDevice");
            if (device != null && !result.containsKey(device)) {
                result.put(device, "");
            }
        }
        UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, true, null, result);
        return event;
    }
    
    /**
     * Fetches the state records 16 at a time, starting at offset 0, and joins each page with a
     * trailing comma, so two full pages and a partial one give "p1,p2,p3,". Paging stops at the
     * first page holding fewer than 16 records, or at a full page whose text contains the previous
     * page. An error page is returned on its own in place of anything gathered so far.
     */
    public synchronized String getAllStates(String gatewayIP, String gatewayPort, String usr, String psw, String board) {
        int offset = 0;
        boolean hasMoreStatus = true;
        StringBuilder allStatus = new StringBuilder();
        String previousStatus = "";
        while (hasMoreStatus) {
            // get16status never returns null. It yields "Error", the raw body containing {XC_ERR},
            // or the record list with its brackets stripped.
            String currentStatus = get16status(gatewayIP, gatewayPort, usr, psw, offset, board);
            if (currentStatus.contains("Error")) {
                hasMoreStatus = false;
                return currentStatus;
            }
            if (currentStatus.contains("{XC_ERR}")) {
                hasMoreStatus = false;
                return currentStatus;
            }
            // The count from countStatus decides the next step: 16 is taken as a full page that
            // may have more records after it.
            int statusCount = countStatus(currentStatus);
            if (statusCount == 16) {
                // Example: if the gateway answers offset 16 with the same records it gave for
                // offset 0, contains is true, and the loop stops without appending the repeat.
                if (previousStatus.equals("") || !currentStatus.contains(previousStatus)) {
                    previousStatus = currentStatus;
                    allStatus.append(currentStatus + ",");
                    offset += 16;
                } else {
                    hasMoreStatus = false;
                }
            } else {
                // A page with no records adds nothing. A gateway that has no records therefore
                // yields an empty string, which getStates reports as "data is empty".
                if (statusCount != 0)
                    allStatus.append(currentStatus + ",");
                hasMoreStatus = false;
            }
        }
        return allStatus.toString();
    }
    
    /**
     * Fetches one page of records for the board mask at the given offset. It returns "Error" when
     * there is no response or when the body has neither {XC_SUC} nor {XC_ERR}. A body containing
     * {XC_ERR} is returned whole. Otherwise it returns the body with {XC_SUC} and every square
     * bracket removed.
     */
    protected String get16status(String gatewayIP, String gatewayPort, String usr, String psw, int offset, String board) {
        // start offset as two hex digits
        String sof = "";
        // Example: offset 48 gives a high digit of 48 / 16 = 3 and a low digit of 48 % 16 = 0, so
        // start=30. Offsets of 256 and above fall to the default and get 0 as their high digit.
        switch (offset / 16) {
            case 0: sof += '0';
                break;
            case 1: sof += '1';
                break;
            case 2: sof += '2';
                break;
            case 3: sof += '3';
                break;
            case 4: sof += '4';
                break;
            case 5: sof += '5';
                break;
            case 6: sof += '6';
                break;
            case 7: sof += '7';
                break;
            case 8: sof += '8';
                break;
            case 9: sof += '9';
                break;
            case 10: sof += 'A';
                break;
            case 11: sof += 'B';
                break;
            case 12: sof += 'C';
                break;
            case 13: sof += 'D';
                break;
            case 14: sof += 'E';
                break;
            case 15: sof += 'F';
                break;
            default: sof += '0';
                break;
        }
        // getAllStates advances in steps of 16, so when called from there this digit is always 0.
        switch (offset % 16) {
            case 0: sof += '0';
                break;
            case 1: sof += '1';
                break;
            case 2: sof += '2';
                break;
            case 3: sof += '3';
                break;
            case 4: sof += '4';
                break;
            case 5: sof += '5';
                break;
            case 6: sof += '6';
                break;
            case 7: sof += '7';
                break;
            case 8: sof += '8';
                break;
            case 9: sof += '9';
                break;
            case 10: sof += 'A';
                break;
            case 11: sof += 'B';
                break;
            case 12: sof += 'C';
                break;
            case 13: sof += 'D';
                break;
            case 14: sof += 'E';
                break;
            case 15: sof += 'F';
                break;
            default: sof += '0';
                break;
        }
        // For mask "05" and offset 16, the query ends with board=05&start=10&count=10.
        String strUrl = String.format("http://%s:%s/command?XC_FNC=GetStates&board=%s&start=%s&count=10", gatewayIP, gatewayPort, board, sof);
        if ( password != null && !password.equals("") && !password.toLowerCase().equalsIgnoreCase("null") )
            strUrl += "&XC_PASS=" + password;
        byte[] rspB = sendHttpSynRequest(HttpClient.HttpRequestType.GET, strUrl, null, user, password, null);
        if (rspB == null) {
            return "Error";
        }
        // Decoded with the platform default charset, as the String(byte[]) constructor does.
        String rsp = new String(rspB);
        // {XC_ERR} is tested before {XC_SUC}, so a body carrying both markers is treated as an
        // error.
        if (rsp.contains("{XC_ERR}"))
            return rsp;
        if (rsp.contains("{XC_SUC}")) {
            rsp = rsp.replace("{XC_SUC}", "");
            // Stripping the brackets turns an array such as [{...},{...}] into its inner list.
            // handleStateResponse adds the brackets back once the pages are joined.
            rsp = rsp.replace("[", "");
            rsp = rsp.replace("]", "");
            return rsp;
        }
        return "Error";
    }
    
    @Override
    protected Map<String, String> handleStateResponse(String data, List<Map<String, String>> requestStates) {
        data = data.substring(0, data.length() - 1);
        String strJsonData = String.format("{\"data\": [%s]}", data);
        JSONTokener jsonTokener = new JSONTokener(strJsonData);
        Map<String, String> result = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(jsonTokener);
            JSONArray jsonData = jsonObject.getJSONArray("data");
            Map<String, Map<String, String>> statusTotal = new HashMap<>();
            // These early returns give an empty map, not null, so getStates then fills every
            // request with an empty string.
            if (jsonData.length() <= 0)
                return result;
            if (requestStates == null || requestStates.isEmpty())
                return result;
            for (int i = 0; i < jsonData.length(); i++) {
                try {
                    JSONObject item = jsonData.getJSONObject(i);
                    if (item.has("adr")) {
                        String adr = item.getString("adr");
                        if (adr == null || adr.equals(""))
                            continue;
                        // Example: adr "12" is filed under board "1". For an HL record the
                        // remaining "2" becomes the lauf suffix of its keys.
                        if (adr.length() >= 2) {
                            adr = adr.substring(0, 1);
                        }
                        Map<String, String> status = statusTotal.get(adr);
                    	if (status == null) {
                            status = new HashMap<String, String>();
                            statusTotal.put(adr, status);
                    	}
                        if (item.has("type")) {
                            String type = item.getString("type");
                            if (type == null || type.equals(""))
                                continue;
                            if (item.has("state")) {
                                String state = item.getString("state");
                                if (state == null || state.equals(""))
                                    continue;
                                if (type.equalsIgnoreCase("HY")) {
                                    // A valid HY state is 42 characters in four colon-separated
                                    // parts of 7, 4, 4 and 24 characters, plus three colons. Each
                                    // failed check uses continue, which abandons the rest of this
                                    // record while the keys already stored stay in the board's
                                    // map.
                                    if (state.length() != 42)
                                        continue;
                                    String[] stateParts = state.split(":");
                                    if (stateParts.length != 4)
                                        continue;
                                    if (stateParts[0] == null || stateParts[0].equals("") || stateParts[0].length() != 7)
                                        continue;
                                    // Character.getNumericValue maps '0' to '9' to 0 to 9 and
                                    // letters to 10 and above, so only the digits 0 and 1 are
                                    // accepted here. Keys are lowercased when stored because the
                                    // lookup at the end lowercases the requested name.
                                    int b = Character.getNumericValue(stateParts[0].charAt(0));
                                    if (b == 0)
                                        status.put("board".toLowerCase(), "off");
                                    else if (b == 1)
                                        status.put("board".toLowerCase(), "on");
                                    else
                                        continue;
                                    // The second digit is a bit mask over four active keys, which
                                    // are all preset to off and then switched on per bit. Example:
                                    // '5' turns on active:1 and active:3, and 'a' (10) turns on
                                    // active:2 and active:4. A value with none of the low four
                                    // bits set, such as 16 from 'g', ends the record with the
                                    // presets still in place.
                                    b = Character.getNumericValue(stateParts[0].charAt(1));
                                    status.put("active:1".toLowerCase(), "off");
                                    status.put("active:2".toLowerCase(), "off");
                                    status.put("active:3".toLowerCase(), "off");
                                    status.put("active:4".toLowerCase(), "off");
                                    if (b == 0) {
                                        // nothing active
                                    }
                                    else if ((b & 15) == 0)
                                        continue;
                                    if ((b & 1) != 0)
                                        status.put("active:1".toLowerCase(), "on");
                                    if ((b & 2) != 0)
                                        status.put("active:2".toLowerCase(), "on");
                                    if ((b & 4) != 0)
                                        status.put("active:3".toLowerCase(), "on");
                                    if ((b & 8) != 0)
                                        status.put("active:4".toLowerCase(), "on");
                                    b = Character.getNumericValue(stateParts[0].charAt(2));
                                    if (b == 0)
                                        status.put("dangerStop".toLowerCase(), "off");
                                    else if (b == 1)
                                        status.put("dangerStop".toLowerCase(), "on");
                                    else
                                        continue;
                                    b = Character.getNumericValue(stateParts[0].charAt(3));
                                    // Rain and leak also accept 2, stored as "sensor", while their
                                    // sensor keys accept only 0 and 1. The names are stored
                                    // lowercased, for example rainsensor and dangerstop.
                                    if (b == 0)
                                        status.put("rain".toLowerCase(), "off");
                                    else if (b == 1)
                                        status.put("rain".toLowerCase(), "on");
                                    else if (b == 2)
                                        status.put("rain".toLowerCase(), "sensor");
                                    else
                                        continue;
                                    b = Character.getNumericValue(stateParts[0].charAt(4));
                                    if (b == 0)
                                        status.put("rainsensor".toLowerCase(), "off");
                                    else if (b == 1)
                                        status.put("rainsensor".toLowerCase(), "on");
                                    else
                                        continue;
                                    b = Character.getNumericValue(stateParts[0].charAt(5));
                                    if (b == 0)
                                        status.put("leak".toLowerCase(), "off");
                                    else if (b == 1)
                                        status.put("leak".toLowerCase(), "on");
                                    else if (b == 2)
                                        status.put("leak".toLowerCase(), "sensor");
                                    else
                                        continue;
                                    b = Character.getNumericValue(stateParts[0].charAt(6));
                                    if (b == 0)
                                        status.put("leaksensor".toLowerCase(), "off");
                                    else if (b == 1)
                                        status.put("leaksensor".toLowerCase(), "on");
                                    else
                                        continue;
                                    if (stateParts[1] == null || stateParts[1].equals("") || stateParts[1].length() != 4)
                                        continue;
                                    // The second part holds two hex bytes stored as decimal
                                    // strings: "6405" gives budget "100" and pause "5". A non-hex
                                    // digit throws and drops the rest of the record.
                                    String s = stateParts[1].substring(0, 2);
                                    int n = Integer.parseInt(s, 16);
                                    String v = String.valueOf(n);
                                    status.put("budget".toLowerCase(), v);
                                    s = stateParts[1].substring(2, 4);
                                    n = Integer.parseInt(s, 16);
                                    v = String.valueOf(n);
                                    status.put("pause".toLowerCase(), v);
                                    if (stateParts[2] == null || stateParts[2].equals("") || stateParts[2].length() != 4)
                                        continue;
                                    // watering starts as off and turns on if any station reads 3.
                                    // Example: "C001" is 1100 0000 0000 0001 in binary. Station 8
                                    // takes the low bits 01 and is pending, stations 7 to 2 read
                                    // 00 and are off, and station 1 takes the top bits 11, so it
                                    // is active and watering is on.
                                    n = Integer.parseInt(stateParts[2], 16);
                                    status.put("watering".toLowerCase(), "off");
                                    // two bits per station, lowest bits belong to station 8
                                    for (int o = 8; o > 0; --o) {
                                        int t = n & 3;
                                        // Integer.toHexString of 1 to 8 gives the same single
                                        // digit as decimal, so the keys run from running:1 to
                                        // running:8.
                                        String station = Integer.toHexString(o);
                                        if (t == 0) {
                                            status.put("running:".toLowerCase() + station, "off");
                                        }
                                        else if (t == 1) {
                                            status.put("running:".toLowerCase() + station, "pending");
                                        }
                                        else if (t == 2) {
                                            status.put("running:".toLowerCase() + station, "done");
                                        }
                                        else if (t == 3) {
                                            status.put("running:".toLowerCase() + station, "active");
                                            status.put("watering".toLowerCase(), "on");
                                        }
                                        n >>= 2;
                                    }
                                    if (stateParts[3] == null || stateParts[3].equals("") || stateParts[3].length() != 24)
                                        continue;
                                    // The 24-character part is eight 3-character chunks for
                                    // stations 1 to 8, each a digit followed by a two-digit hex
                                    // time. Each pass reads the chunk at the front of the
                                    // remaining string. Example: chunk "11E" for station 1 gives
                                    // manu:1 on and manutime:1 "30". A bad time is caught here and
                                    // skips only that chunk's time.
                                    for (int o = 1; o < 9; ++o) {
                                        try {
                                            String station = Integer.toHexString(o);
                                            b = Character.getNumericValue(stateParts[3].charAt(0));
                                            if (b == 0)
                                                status.put("manu:".toLowerCase() + station, "off");
                                            else if (b == 1)
                                                status.put("manu:".toLowerCase() + station, "on");
                                            else
                                                continue;
                                            s = stateParts[3].substring(1, 3);
                                            n = Integer.parseInt(s, 16);
                                            v = String.valueOf(n);
                                            status.put("manuTime:".toLowerCase() + station, v);
                                        }
                                        catch (NumberFormatException e) {
                                        }
                                        try {
                                            // Cutting the front chunk off lets every pass read
                                            // fixed positions 0 to 2. The catch ends the loop if
                                            // the string runs out.
                                            stateParts[3] = stateParts[3].substring(3);
                                        }
                                        catch (IndexOutOfBoundsException e) {
                                            break;
                                        }
                                    }
                                }
                                else if (type.equalsIgnoreCase("HL")) {
                                    // lauf is everything after the board character of the original
                                    // adr, so adr "23" gives keys such as run:3 in board "2". A
                                    // one-character adr gives an empty suffix.
                                    String lauf = item.getString("adr").substring(1);
                                    // A valid HL state is 33 characters in three parts of 5, 2 and
                                    // 24 characters: a run digit followed by hour and minute as
                                    // hex pairs, a day mask, and eight station chunks.
                                    if (state.length() != 33)
                                        continue;
                                    String[] stateParts = state.split(":");
                                    if (stateParts.length != 3)
                                        continue;
                                    if (stateParts[0] == null || stateParts[0].equals("") || stateParts[0].length() != 5)
                                        continue;
                                    int b = Character.getNumericValue(stateParts[0].charAt(0));
                                    if (b == 0)
                                        status.put("run:".toLowerCase() + lauf, "off");
                                    else if (b == 1)
                                        status.put("run:".toLowerCase() + lauf, "on");
                                    else
                                        continue;
                                    // Hour and minute are hex pairs stored as zero-padded decimal:
                                    // "0E" gives hour "14", and "05" gives minute "05".
                                    String s = stateParts[0].substring(1, 3);
                                    int n = Integer.parseInt(s, 16);
                                    String v = String.valueOf(n);
                                    while (v.length() < 2) {
                                        v = ("0" + v);
                                    }
                                    status.put("hour:".toLowerCase() + lauf, v);
                                    s = stateParts[0].substring(3, 5);
                                    n = Integer.parseInt(s, 16);
                                    v = String.valueOf(n);
                                    while (v.length() < 2) {
                                        v = ("0" + v);
                                    }
                                    status.put("minute:".toLowerCase() + lauf, v);
                                    if (stateParts[1] == null || stateParts[1].equals("") || stateParts[1].length() != 2)
                                        continue;
                                    // Example: day mask "41" is binary 1000001, so mo and so are
                                    // on and the five days between them are off. The day keys are
                                    // written lowercase here with lauf appended, for example mo:3.
                                    n = Integer.parseInt(stateParts[1], 16);
                                    // one bit per weekday, starting with Monday
                                    for (int o = 1; o < 8; ++o) {
                                        int m = n & 1;
                                        if (m == 0) {
                                            switch (o) {
                                                case 1:
                                                    status.put("mo:" + lauf, "off");
                                                    break;
                                                case 2:
                                                    status.put("di:" + lauf, "off");
                                                    break;
                                                case 3:
                                                    status.put("mi:" + lauf, "off");
                                                    break;
                                                case 4:
                                                    status.put("do:" + lauf, "off");
                                                    break;
                                                case 5:
                                                    status.put("fr:" + lauf, "off");
                                                    break;
                                                case 6:
                                                    status.put("sa:" + lauf, "off");
                                                    break;
                                                case 7:
                                                    status.put("so:" + lauf, "off");
                                                    break;
                                                default:
                                                    continue;
                                            }
                                        }
                                        else if (m == 1) {
                                            switch (o) {
                                                case 1:
                                                    status.put("mo:" + lauf, "on");
                                                    break;
                                                case 2:
                                                    status.put("di:" + lauf, "on");
                                                    break;
                                                case 3:
                                                    status.put("mi:" + lauf, "on");
                                                    break;
                                                case 4:
                                                    status.put("do:" + lauf, "on");
                                                    break;
                                                case 5:
                                                    status.put("fr:" + lauf, "on");
                                                    break;
                                                case 6:
                                                    status.put("sa:" + lauf, "on");
                                                    break;
                                                case 7:
                                                    status.put("so:" + lauf, "on");
                                                    break;
                                                default:
                                                    continue;
                                            }
                                        }
                                        n >>= 1;
                                    }
                                    if (stateParts[2] == null || stateParts[2].equals("") || stateParts[2].length() != 24)
                                        continue;
                                    // Uses the same 3-character chunk layout as the HY manual
                                    // part, but here the digit 2 is also accepted and stored as
                                    // sensor. Keys carry both lauf and station, for example
                                    // station:3:1 and stationtime:3:1.
                                    for (int o = 1; o < 9; ++o) {
                                        try {
                                            String station = Integer.toHexString(o);
                                            b = Character.getNumericValue(stateParts[2].charAt(0));
                                            if (b == 0)
                                                status.put("station:".toLowerCase() + lauf + ":" + station, "off");
                                            else if (b == 1)
                                                status.put("station:".toLowerCase() + lauf + ":" + station, "on");
                                            else if (b == 2)
                                                status.put("station:".toLowerCase() + lauf + ":" + station, "sensor");
                                            else
                                                continue;
                                            s = stateParts[2].substring(1, 3);
                                            n = Integer.parseInt(s, 16);
                                            v = String.valueOf(n);
                                            status.put("stationTime:".toLowerCase() + lauf + ":" + station, v);
                                        }
                                        catch (NumberFormatException e) {
                                        }
                                        try {
                                            stateParts[2] = stateParts[2].substring(3);
                                        }
                                        catch (IndexOutOfBoundsException e) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                catch (NumberFormatException e) {
                }
            }
            // Each request is answered from the board map for its address, using the third
            // dot-separated part of stateDevice, lowercased, as the key. Example: address "2" with
            // stateDevice "x.y.Running:4" looks up running:4 in board "2", and any parts after the
            // third are ignored. The address must equal the one-character board key, so "02" never
            // matches. A short name, an unknown board or an unknown key gives "?".
            for (Map<String, String> deviceData : requestStates) {
                String type = deviceData.get("type");
                if (type == null || type.equals(""))
                    continue;
                String adr = deviceData.get("address");
                if (adr == null || adr.equals(""))
                    continue;
                String stateDevice = deviceData.get("stateDevice");
                if (stateDevice == null || stateDevice.equals(""))
                    continue;
                String[] t = stateDevice.split("\\.");
                if (t.length <= 2) {
                    result.put(stateDevice, "?");
                    continue;
                }
                if (t[2] == null || t[2].equals("")) {
                    result.put(stateDevice, "?");
                    continue;
                }
                if (statusTotal.containsKey(adr)) {
                    Map<String, String> sta = statusTotal.get(adr);
                    t[2] = t[2].toLowerCase();
                    if (sta.containsKey(t[2])) {
                        result.put(stateDevice, sta.get(t[2]));
                    } else {
                        result.put(stateDevice, "?");
                    }
                } else {
                    result.put(stateDevice, "?");
                }
            }
        } catch (JSONException ex) {
            // Logs the parse failure; the null return tells getStates to report "parse data return
            // null".
            if (logger != null)
                logger.error("Cannot parse JSON data.", ex);
            return null;
        }
        return result;
    }
    
    /**
     * Turns a command name and a device address into a gateway URL, or returns null when the
     * command is empty, unknown or carries a bad argument. Branches are tried in order by prefix.
     * manuTime comes before manu and stationTime before station, so the longer names are not
     * claimed by the shorter prefixes. Numeric arguments are only checked for parsing and are then
     * sent as their original text.
     */
    protected String sendHY(String command, String address) {
        if (command == null || command.equals(""))
            return null;
        if (address == null || address.equals(""))
            return null;
        String board = null;
        try {
            // The decimal address is written in hex and only its last digit is kept: "5" gives
            // board 5, "10" gives a, and "17" (hex 11) gives 1. A non-numeric address returns
            // null.
            board = Integer.toHexString(Integer.valueOf(address));
        }
        catch (NumberFormatException e) {
            return null;
        }
        board = board.substring(board.length()-1, board.length());
        if (board == null || board.equals(""))
            return null;
        String url = null;
        // The prefix test is case-sensitive, but the full name is compared ignoring case, so
        // "boardON" is accepted and "BoardOn" is not.
        if (command.startsWith("board")) {
            String value = null;
            if (command.equalsIgnoreCase("boardOn"))
                value = "on";
            else if (command.equalsIgnoreCase("boardOff"))
                value = "off";
            else if (command.equalsIgnoreCase("boardToggle"))
                value = "toggle";
            else
                return null;
            url = String.format("http://%s:%s/command?XC_FNC=SetHYBoard&board=%s&value=%s", ipAddress, port, board, value);
        }
        else if (command.startsWith("budget")) {
            // replace removes every occurrence of the word, so "budget80" gives value 80. The rest
            // must parse as a decimal int, so "budget-5" also passes.
            String value = command.replace("budget", "");
            if (value == null || value.equals(""))
                return null;
            try {
                Integer.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
            url = String.format("http://%s:%s/command?XC_FNC=SetHYBudget&board=%s&value=%s", ipAddress, port, board, value);
        }
        else if (command.startsWith("pause")) {
            String value = command.replace("pause", "");
            if (value == null || value.equals(""))
                return null;
            try {
                Integer.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
            url = String.format("http://%s:%s/command?XC_FNC=SetHYPauseTime&board=%s&value=%s", ipAddress, port, board, value);
        }
        else if (command.equalsIgnoreCase("dangerstop")) {
            // Reached only by the exact name dangerstop in any letter case, and it takes no value.
            url = String.format("http://%s:%s/command?XC_FNC=SetHYStop&board=%s", ipAddress, port, board);
        }
        else if (command.startsWith("rain")) {
            String value = null;
            if (command.equalsIgnoreCase("rainOn"))
                value = "on";
            else if (command.equalsIgnoreCase("rainOff"))
                value = "off";
            else if (command.equalsIgnoreCase("rainToggle"))
                value = "toggle";
            else if (command.equalsIgnoreCase("rainSensor"))
                value = "sensor";
            else
                return null;
            url = String.format("http://%s:%s/command?XC_FNC=SetHYRain&board=%s&value=%s", ipAddress, port, board, value);
        }
        else if (command.startsWith("leak")) {
            String value = null;
            if (command.equalsIgnoreCase("leakOn"))
                value = "on";
            else if (command.equalsIgnoreCase("leakOff"))
                value = "off";
            else if (command.equalsIgnoreCase("leakToggle"))
                value = "toggle";
            else if (command.equalsIgnoreCase("leakSensor"))
                value = "sensor";
            else
                return null;
            url = String.format("http://%s:%s/command?XC_FNC=SetHYLeak&board=%s&value=%s", ipAddress, port, board, value);
        }
        else if (command.startsWith("run")) {
            // The last character is the run number as one hex digit, and the rest must be runOn,
            // runOff or runToggle in any case. Example: "runOn3" gives run=3&value=on. The same
            // layout serves start, next, stop, inc and dec below.
            String lauf = command.substring(command.length()-1);
            try {
                Integer.valueOf(lauf, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            String value = null;
            if (cmd.equalsIgnoreCase("runOn"))
                value = "on";
            else if (cmd.equalsIgnoreCase("runOff"))
                value = "off";
            else if (cmd.equalsIgnoreCase("runToggle"))
                value = "toggle";
            else
                return null;
            url = String.format("http://%s:%s/command?XC_FNC=SetHYRun&board=%s&run=%s&value=%s", ipAddress, port, board, lauf, value);
        }
        else if (command.startsWith("start")) {
            String lauf = command.substring(command.length()-1);
            try {
                Integer.valueOf(lauf, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            if (cmd.equalsIgnoreCase("start"))
                url = String.format("http://%s:%s/command?XC_FNC=StartHY&board=%s&run=%s", ipAddress, port, board, lauf);
            else
                return null;
        }
        else if (command.startsWith("next")) {
            String lauf = command.substring(command.length()-1);
            try {
                Integer.valueOf(lauf, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            if (cmd.equalsIgnoreCase("next"))
                url = String.format("http://%s:%s/command?XC_FNC=NextHY&board=%s&run=%s", ipAddress, port, board, lauf);
            else
                return null;
        }
        else if (command.startsWith("stop")) {
            String lauf = command.substring(command.length()-1);
            try {
                Integer.valueOf(lauf, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            if (cmd.equalsIgnoreCase("stop"))
                url = String.format("http://%s:%s/command?XC_FNC=StopHY&board=%s&run=%s", ipAddress, port, board, lauf);
            else
                return null;
        }
        else if (command.startsWith("inc")) {
            String lauf = command.substring(command.length()-1);
            try {
                Integer.valueOf(lauf, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            // Example: "incHour1" sends IncHYHour for run 1, and "incMinute1" sends IncHYMinute.
            if (cmd.equalsIgnoreCase("incHour"))
                url = String.format("http://%s:%s/command?XC_FNC=IncHYHour&board=%s&run=%s", ipAddress, port, board, lauf);
            else if (cmd.equalsIgnoreCase("incMinute"))
                url = String.format("http://%s:%s/command?XC_FNC=IncHYMinute&board=%s&run=%s", ipAddress, port, board, lauf);
            else 
                return null;
        }
        else if (command.startsWith("dec")) {
            String lauf = command.substring(command.length()-1);
            try {
                Integer.valueOf(lauf, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            if (cmd.equalsIgnoreCase("decHour"))
                url = String.format("http://%s:%s/command?XC_FNC=DecHYHour&board=%s&run=%s", ipAddress, port, board, lauf);
            else if (cmd.equalsIgnoreCase("decMinute"))
                url = String.format("http://%s:%s/command?XC_FNC=DecHYMinute&board=%s&run=%s", ipAddress, port, board, lauf);
            else 
                return null;
        }
        else if (command.toLowerCase().startsWith("manuTime".toLowerCase())) {
            // manuTime is eight characters, so the station is the single hex character after it
            // and the rest is a decimal value. Example: "manuTime330" gives station 3 and value
            // 30.
            String station = command.substring(8, 9);
            try {
                Integer.valueOf(station, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String value = command.substring(9);
            if (value == null || value.equals(""))
                return null;
            try {
                Integer.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
            url = String.format("http://%s:%s/command?XC_FNC=SetHYManualTime&board=%s&station=%s&value=%s", ipAddress, port, board, station, value);
        }
        else if (command.startsWith("manu")) {
            // The last character is the station as one hex digit. Example: "manuOn5" gives
            // station=5&value=on.
            String station = command.substring(command.length()-1);
            try {
                Integer.valueOf(station, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            String value = null;
            if (cmd.equalsIgnoreCase("manuOn"))
                value = "on";
            else if (cmd.equalsIgnoreCase("manuOff"))
                value = "off";
            else if (cmd.equalsIgnoreCase("manuToggle"))
                value = "toggle";
            else
                return null;
            url = String.format("http://%s:%s/command?XC_FNC=SetHYManual&board=%s&station=%s&value=%s", ipAddress, port, board, station, value);
        }
        else if (command.startsWith("setDay")) {
            String lauf = command.substring(command.length()-1);
            try {
                Integer.valueOf(lauf, 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String cmd = command.substring(0, command.length()-1);
            // Example: "setDayOffFr2" gives run 2, then sub "OffFr", weekDay "Fr" and value "Off",
            // which is sent as off. The value must be On, Off or Toggle with exactly that case.
            // The day codes are single-bit hex masks in the same order the HL day mask is read,
            // from Mo = 01 up to So = 40.
            String sub = cmd.replace("setDay", "");
            if (sub == null || sub.equals("") || sub.length() < 4)
                return null;
            String weekDay = sub.substring(sub.length()-2, sub.length());
            String value = sub.replace(weekDay, "");
            if (value == null || value.equals("") || (!value.equals("On") && !value.equals("Off") && !value.equals("Toggle")))
                return null;
            value = value.toLowerCase();
            String day = null;
            if (weekDay.equalsIgnoreCase("Mo"))
                day = "01";
            else if (weekDay.equalsIgnoreCase("Di"))
                day = "02";
            else if (weekDay.equalsIgnoreCase("Mi"))
                day = "04";
            else if (weekDay.equalsIgnoreCase("Do"))
                day = "08";
            else if (weekDay.equalsIgnoreCase("Fr"))
                day = "10";
            else if (weekDay.equalsIgnoreCase("Sa"))
                day = "20";
            else if (weekDay.equalsIgnoreCase("So"))
                day = "40";
            else
                return null;
            url = String.format("http://%s:%s/command?XC_FNC=SetHYDay&board=%s&run=%s&day=%s&value=%s", ipAddress, port, board, lauf, day, value);
        }
        else if (command.toLowerCase().startsWith("stationTime".toLowerCase())) {
            String[] cmdParts = new String[3];
            // Uses fixed positions: the 11 characters of stationTime, one hex run digit, one hex
            // station digit, then a decimal value. Example: "stationTime1245" gives run 1, station
            // 2 and value 45.
            cmdParts[0] = command.substring(0, 11);
            cmdParts[1] = command.substring(11, 12);
            cmdParts[2] = command.substring(12, 13);
            if (cmdParts[0] == null || cmdParts[0].equals(""))
                return null;
            if (cmdParts[1] == null || cmdParts[1].equals(""))
                return null;
            if (cmdParts[2] == null || cmdParts[2].equals(""))
                return null;
            try {
                Integer.valueOf(cmdParts[1], 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            try {
                Integer.valueOf(cmdParts[2], 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String value = command.substring(13);
            if (value == null || value.equals(""))
                return null;
            try {
                Integer.valueOf(value);
            }
            catch (NumberFormatException e) {
                return null;
            }
            url = String.format("http://%s:%s/command?XC_FNC=SetHYStationTime&board=%s&run=%s&station=%s&value=%s", ipAddress, port, board, cmdParts[1], cmdParts[2], value);
        }
        else if (command.toLowerCase().startsWith("station".toLowerCase())) {
            String[] cmdParts = new String[3];
            // The last two characters are the run and the station as hex digits, and the rest
            // chooses the value. Example: "stationSensor12" gives run 1, station 2 and value
            // sensor.
            cmdParts[0] = command.substring(0, command.length()-2);
            cmdParts[1] = command.substring(command.length()-2, command.length()-1);
            cmdParts[2] = command.substring(command.length()-1);
            if (cmdParts[0] == null || cmdParts[0].equals(""))
                return null;
            if (cmdParts[1] == null || cmdParts[1].equals(""))
                return null;
            if (cmdParts[2] == null || cmdParts[2].equals(""))
                return null;
            try {
                Integer.valueOf(cmdParts[1], 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            try {
                Integer.valueOf(cmdParts[2], 16);
            }
            catch (NumberFormatException e) {
                return null;
            }
            String value = null;
            if (cmdParts[0].equalsIgnoreCase("stationOn"))
                value = "on";
            else if (cmdParts[0].equalsIgnoreCase("stationOff"))
                value = "off";
            else if (cmdParts[0].equalsIgnoreCase("stationToggle"))
                value = "toggle";
            else if (cmdParts[0].equalsIgnoreCase("stationSensor"))
                value = "sensor";
            else
                return null;
            url = String.format("http://%s:%s/command?XC_FNC=SetHYStation&board=%s&run=%s&station=%s&value=%s", ipAddress, port, board, cmdParts[1], cmdParts[2], value);
        }
        // url stays null when no branch matches, for example for "reset".
        return url;
    }
    
}
