/*
 * Routes commands and state queries to devices. sendCommand picks a target by command type, looks
 * up cams, devices, gateways or the HTTP device through the DeviceProvider, fills in gateway codes
 * from the CommandCodeProvider, and hands a SendCommandTask to the BasicCommandExecutor. getStates
 * groups the requested state-device strings by their StateDevice gateway and submits one
 * GetStatesTask per gateway. Neither method does the device work itself. Errors found here are
 * reported at once through the callback as a failed result event with a message.
 */
package com.jalsavik.aiocore.handler;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.CommandCallback;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.StateCallback;
import com.jalsavik.aiocore.UpdateStatesResultEvent;
import com.jalsavik.aiocore.device.Device;
import com.jalsavik.aiocore.device.ipdevice.IPDevice;
import com.jalsavik.aiocore.device.ipdevice.gateways.Gateway;
import com.jalsavik.aiocore.device.ipdevice.gateways.StateDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.HttpDevice;
import com.jalsavik.aiocore.device.ipdevice.httpdevice.cams.Cam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Basic implementation for sending command and updating states.
 */
public class BasicCommandHandler {

    /**
     * Looked up again on every call; nothing is cached in this handler.
     */
    private final DeviceProvider deviceProvider;
    /**
     * Used only for gateway-attached devices of type CODE or ML, to turn a function into a code
     * string.
     */
    private final CommandCodeProvider codeProvider;
    /**
     * Receives every task built here; whether the work runs on another thread depends on its
     * implementation.
     */
    private final BasicCommandExecutor executor;

    public BasicCommandHandler(DeviceProvider deviceProvider,CommandCodeProvider codeProvider, BasicCommandExecutor executor) {
        this.deviceProvider = deviceProvider;
        this.codeProvider =codeProvider;
        this.executor = executor;
    }


    /**
     * Dispatches on command.commandType. 0 goes to the cam named by section 0. 1 goes to a located
     * device, either through its gateway or directly for IP devices. 2 and any unknown value are
     * rejected, and 3 goes to the provider's HTTP device. Every early return has already notified
     * commandCallback.
     */
    public void sendCommand(Command command, CommandCallback commandCallback, StateCallback stateCallback) {
        // Checked first, so no path below can reach a null executor.
        if (executor == null) {
            notifyExecuteCommandError(commandCallback, command, "executor is null");
            return;
        }
        // The resulting error event carries the null command.
        if (command == null) {
            notifyExecuteCommandError(commandCallback, command, "command is null");
            return;
        }

        if(command.commandType == 0){
            //发送Cam命令
            String camId = command.getSection(0);
            // A NullPointerException in this block, for example from a null deviceProvider,
            // becomes an error event instead of propagating.
            try{
                Cam cam = deviceProvider.getCam(camId);
                if(cam == null){
                    notifyExecuteCommandError(commandCallback, command, "can not find cam");
                    return;
                }
                // Here the cam itself is the task's device.
                SendCommandTask task = new SendCommandTask(cam,command,commandCallback,stateCallback);
                executor.executeSendCommand(task);
            }catch(NullPointerException e){
                notifyExecuteCommandError(commandCallback, command, "null point error");
                return;
            }

        }else if(command.commandType == 1){
            if(deviceProvider == null){
                notifyExecuteCommandError(commandCallback, command, "deviceProvider is null");
                return;
            }
            String loc = command.getLocation();
            String dev = command.getDevice();
            // Location and device name together identify the device.
            Device device = deviceProvider.getDevice(loc,dev);

            if(device == null){
                notifyExecuteCommandError(commandCallback, command, "can not find device");
                return;
            }
            // The resolved device travels inside the command as the "device" parameter, so whoever
            // executes the task can read it from there.
            command.putParameter("device",device);
            // Gateway-attached devices are reached through the gateway named in their gateway
            // field. The task then targets the gateway, not the device.
            if(device.isGateway()){
                String deviceName = device.gateway;
                Gateway gateway = deviceProvider.getGateway(deviceName);
                if(gateway == null){
                    notifyExecuteCommandError(commandCallback, command, "can not find gateway");
                    return;
                }

                // Checked only on this path, because the IP path below needs no code.
                if (codeProvider == null) {
                    notifyExecuteCommandError(commandCallback, command, "codeProvider is null");
                    return;
                }

                // CODE devices get their code from the device data combined with the function.
                // Other types keep the command's existing code.
                if (device != null && device.type.equalsIgnoreCase("CODE")) {
                    String code = codeProvider.getCode(device.data, command.getFunction());
                    command.setCode(code);
                } else if (device != null && device.type.equalsIgnoreCase("ML")) {
                    String function = command.getFunction();
                    // For ML devices, only functions starting with "P" carry an RGB program. The
                    // prefix is stripped, so "P3" asks for program "3"; other functions are sent
                    // without a new code.
                    if(function != null && function.startsWith("P")){
                        String code = codeProvider.getRGBProgram(function.substring(1));
                        command.setCode(code);
                    }
                }


                SendCommandTask task = new SendCommandTask(gateway, command, commandCallback, stateCallback);
                executor.executeSendCommand(task);
            } else if (device instanceof IPDevice) {
                String strAddress = device.address;
                // "host:8080" gives ipAddress "host" and port "8080". Without a colon, the whole
                // address becomes ipAddress and the port is left as it was. The values are written
                // into the provider's device object, so they stay there.
                if (strAddress.contains(":")) {
                    String[] sl = strAddress.split(":");
                    ((IPDevice) device).ipAddress = sl[0];
                    // "host:" splits into a single element, because split drops trailing empty
                    // strings, so the port is left unchanged.
                    if (sl.length >= 2) {
                        ((IPDevice) device).port = sl[1];
                    }
                }else {
                    ((IPDevice) device).ipAddress = strAddress;
                }
                SendCommandTask task = new SendCommandTask(device, command, commandCallback, stateCallback);
                executor.executeSendCommand(task);
            }else {
                notifyExecuteCommandError(commandCallback, command, "device do not support execute command");
                return;
            }
        }else if(command.commandType == 2){
            //发送二级命令
            notifyExecuteCommandError(commandCallback, command, "do not support this command type");
            return;
        }else if(command.commandType == 3){
            // 发送Http命令
            if(deviceProvider == null){
                notifyExecuteCommandError(commandCallback, command, "deviceProvider is null");
                return;
            }
            // Every type 3 command goes to this one device, whatever location the command names.
            HttpDevice device = deviceProvider.getHttpDevice();
            SendCommandTask task = new SendCommandTask(device,command,commandCallback,stateCallback);
            executor.executeSendCommand(task);
        } else {
            notifyExecuteCommandError(commandCallback, command, "do not support this command type");
        }
    }


    /**
     * Each entry is a dotted string such as "loc.dev", "loc.dev:channel" or "loc.dev.extra".
     * Entries that cannot be parsed or resolved are skipped silently. Only an empty input, or
     * finding no usable gateway at all, is reported as an error.
     */
    public void getStates(HashSet<String> stateDevices, StateCallback callback) {
        if (stateDevices != null && stateDevices.size() > 0) {
            //get gateway of each device
            if(deviceProvider == null){
                notifyGetStatesError(callback, "deviceProvider is null");
                return;
            }
            // Keyed by Gateway, so devices behind the same gateway share one list; this grouping
            // depends on the gateways' equals and hashCode.
            Map<Gateway, List<Map<String, String>>> ipDeviceStates = new HashMap<Gateway, List<Map<String, String>>>();
            for (String strStateDevice : stateDevices) {
                String loc = null;
                String dev = null;
                String channel = null; // set when the device part has the form "dev:channel"

                // The dot is escaped because split takes a regex. Examples: "A.B" gives loc A and
                // dev B. "A.B:2" gives dev B with channel "2". "A.var:C" replaces loc with C but
                // leaves dev as "var:C". "R.1003.ALARM" keeps only R and 1003.
                String[] parts = strStateDevice.split("\\.");
                // Any other count, such as a string with no dot, leaves loc or dev null, and the
                // entry is skipped below.
                if(parts.length == 2){
                    loc = parts[0];
                    dev = parts[1];
                    parts = loc.split(":");
                    if(parts.length == 2 && parts[0].equals("var")){
                        loc = parts[1];
                    }
                    parts = dev.split(":");
                    if(parts.length == 2){
                        if(parts[0].equals("var")){
                            loc = parts[1];
                        }else {
                            dev = parts[0];
                            channel = parts[1];
                        }
                    }
                }
                else if(parts.length > 2){
                    // like REIWA.1003.ALARM
                    loc = parts[0];
                    dev = parts[1];
                }


                if(loc == null || dev == null){
                    continue;
                }
                //get the device
                Device device = deviceProvider.getDevice(loc, dev);
                // The entry is dropped without notice if the device is not found, is not
                // gateway-attached, or its gateway is missing or not a StateDevice.
                if (device != null && device.isGateway()) {
                    String strGateway = device.gateway;
                    Gateway gateway = deviceProvider.getGateway(strGateway);
                    if (gateway != null && gateway instanceof StateDevice) {
                        if (ipDeviceStates.get(gateway) == null) {
                            ipDeviceStates.put(gateway, new ArrayList<Map<String, String>>());
                        }
                        List<Map<String,String>> states = ipDeviceStates.get(gateway);
                        // Describes each device to the gateway task as a string map. "stateDevice"
                        // keeps the original request string so that results can be matched back to
                        // it.
                        HashMap<String,String> deviceData = new HashMap<String, String>();
                        deviceData.put("stateDevice", strStateDevice);
                        deviceData.put("data", device.data);
                        deviceData.put("type", device.type);
                        deviceData.put("address",device.address);
                        // "channel" is present only for "dev:channel" entries.
                        if(channel != null){
                            deviceData.put("channel",channel);
                        }
                        states.add(deviceData);
                    }
                }
            }
            if (ipDeviceStates.size() <= 0) {
                notifyGetStatesError(callback, "do not find gateways for these states");
                return;
            }
            for (Map.Entry<Gateway, List<Map<String, String>>> entry : ipDeviceStates.entrySet()) {
                Gateway gateway = entry.getKey();
                List<Map<String, String>> stateDeviceList = entry.getValue();
                if (stateDeviceList != null && stateDeviceList.size() > 0) {
                    // With devices behind two gateways, two tasks are submitted and both share the
                    // same callback.
                    GetStatesTask task = new GetStatesTask(gateway, stateDeviceList, callback);
                    executor.executeGetStates(task);
                } else {
                    notifyGetStatesError(callback, "do not find states for this device");
                    return;
                }
            }
        } else {
            notifyGetStatesError(callback, "stateDevices is empty");
        }
    }

    /**
     * Builds a failed event with this handler as its source. If the callback is null, the error is
     * dropped.
     */
    private void notifyExecuteCommandError(CommandCallback callback, Command command, String msg) {
        if (callback != null) {
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, false, command, msg);
            callback.onFinishExecuteCommand(event);
        }
    }

    /**
     * The failed state event carries null in place of state data.
     */
    private void notifyGetStatesError(StateCallback callback, String msg) {
        if (callback != null) {
            UpdateStatesResultEvent event = new UpdateStatesResultEvent(this, false, msg, null);
            callback.onFinishUpdateStates(event);
        }
    }

    /**
     * Lookups the handler needs. A null return from the first three lookups is reported by the
     * callers above as a not-found error.
     */
    public interface DeviceProvider {
        public Cam getCam(String camId);
        public Device getDevice(String location, String device);
        public Gateway getGateway(String gatewayName);
        public HttpDevice getHttpDevice();
    }

    public interface CommandCodeProvider {
        // returns the command code for the device data and function
        public String getCode(String data, String function);

        // returns the command code of an RGB program
        public String getRGBProgram(String function);
    }

    /**
     * Runs the tasks built here; sendCommand and getStates return right after handing a task over.
     */
    public interface BasicCommandExecutor {
        public void executeSendCommand(SendCommandTask task);

        public void executeGetStates(GetStatesTask task);
    }

}
