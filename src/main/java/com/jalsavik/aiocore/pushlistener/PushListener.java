/*
 * Receives push events as UDP datagrams on port 1902 and turns them into AioPushState arrays for a
 * registered callback. startService runs a PushUdpListener on a daemon thread that selects on a
 * non-blocking channel. Each datagram is read into the shared 128-byte buffer and checked for the
 * "{XC_EVT}" header. Its JSON body is then passed to a static resolvePushState method of the
 * aiogateway class named by the upper-cased type. The callback is held only weakly. stopService
 * closes the selector and channel, which ends the loop.
 */
package com.jalsavik.aiocore.pushlistener;

import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushException;
import com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway.push.AioPushState;
import com.jalsavik.aiocore.logger.Logger;
import com.jalsavik.aiocore.logger.LoggerFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PushListener {

    private static final String PUSH_DEVICE_PACKAGE = "com.jalsavik.aiocore.device.ipdevice.gateways.aiogateway";

    /**
     * Each datagram must start with these 8 bytes; the JSON payload follows directly after them.
     */
    private static final byte[] PUSH_MSG_HEADER = "{XC_EVT}".getBytes();
    private static final short PUSH_PORT = 1902;
    /**
     * DatagramChannel.receive discards the bytes of a datagram beyond this size, so larger
     * payloads arrive truncated.
     */
    private static final short BUF_SZ = 128;
    /**
     * Static, so every instance uses the logger set by the most recently constructed PushListener.
     * It stays null when no factory is given, and each log call checks for that.
     */
    private static Logger logger;

    private PushUdpListener listener;
    private WeakReference<PushCallback> callback;
    /**
     * Receive buffer, written only by the listener thread's read method.
     */
    ByteBuffer buffer;

    public PushListener(LoggerFactory loggerFactory) {
        if (loggerFactory != null) {
            logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, PushListener.class);
        }
        buffer = ByteBuffer.allocate(BUF_SZ);
    }

    /**
     * Does nothing while a listener is running; otherwise it starts a new one. The daemon thread
     * does not keep the JVM alive. run becomes true only after that thread has bound the socket.
     */
    public void startService() {
        if (listener != null && listener.isRun()) {
            return;
        }

        listener = new PushUdpListener();
        Thread th = new Thread(listener, "push udp listener @1902");
        th.setDaemon(true);
        th.start();
    }

    /**
     * close() clears run and closes the selector. The loop's next select then throws
     * ClosedSelectorException and the loop ends.
     */
    public void stopService() {
        if (listener != null && !listener.isRun()) {
            return;
        }

        if (listener != null) {
            listener.close();
        }
        listener = null;
    }

    /**
     * Replaces any earlier callback. Only a weak reference is kept, so a callback with no other
     * strong reference can be garbage-collected and then stops receiving states.
     */
    public void setPushCallback(PushCallback listener) {
        callback = new WeakReference<PushCallback>(listener);
    }

    /**
     * Clears the callback only if it equals the one given; otherwise nothing changes.
     */
    public void removeCallback(PushCallback listener) {
        if (callback != null && listener != null) {
            if (callback.get() != null && callback.get().equals(listener)) {
                callback = null;
            }
        }
    }

    /**
     * Expects the position at the start of the datagram and the limit at its end. Returns null in
     * these cases: the datagram is shorter than 8 bytes, the header is missing, the body is not
     * JSON with string fields "type" and "data", or the type does not resolve. Otherwise each
     * state is stamped with the sender's host address and the current time.
     */
    AioPushState[] parsePushMsg(ByteBuffer buffer, InetSocketAddress sa) {
        // #1 header length is 8 and N is an integer not less than zero
        if (buffer.limit() - buffer.position() < 8) {
            return null;
        }
        // #2 check the header
        boolean hasHeader = true;
        // Each get() advances the position, so after a full match the position is on the first
        // payload byte.
        for (byte i = 0; i < PUSH_MSG_HEADER.length; i++) {
            if (buffer.get() != PUSH_MSG_HEADER[i]) {
                hasHeader = false;
                break;
            }
        }
        if (!hasHeader) {
            return null;
        }
        // #3 try to resolve the push packet payload
        //    format:{"type":"","data":""}
        try {
            // Decodes with the platform default charset, starting after the header. This depends
            // on the buffer being array-backed, which ByteBuffer.allocate provides.
            String data = new String(buffer.array(), buffer.position(), buffer.limit() - buffer.position());
            JSONTokener jsonTokener = new JSONTokener(data);
            JSONObject item = new JSONObject(jsonTokener);
            final String pushType = item.getString("type");
            final String pushValue = item.getString("data");

            // the push type names a class in PUSH_DEVICE_PACKAGE which provides
            // the static method "resolvePushState"
            AioPushState[] state = resolvePushDeviceState(pushType, pushValue);
            if (state != null) {
                for (AioPushState s : state) {
                    s.setSourceAddr(sa.getAddress().getHostAddress());
                    s.setTimestamp(System.currentTimeMillis());
                }
            }
            return state;
        } catch (JSONException e) {
            if (logger != null) {
                logger.debug("Cannot parse push data.", e);
            }
            return null;
        }
    }

    /**
     * Type "alarm" becomes class PUSH_DEVICE_PACKAGE + ".ALARM". That class must load and have a
     * public static resolvePushState(String) that returns AioPushState[]. If not, or if anything
     * is thrown, the result is null.
     */
    private AioPushState[] resolvePushDeviceState(String pushType, String pushValue) {
        try {
            String className = pushType.toUpperCase();
            // Accepts only a single Java identifier, so a type containing dots cannot name a class
            // in another package.
            if (!isSimpleClassName(className)) {
                return null;
            }
            Class<?> clz = getClass().getClassLoader().loadClass(PUSH_DEVICE_PACKAGE
                                                                 + "." + className);
            // Confirms that the loaded class has exactly the expected name.
            if (!clz.getName().equals(PUSH_DEVICE_PACKAGE + "." + className)) {
                return null;
            }
            Method method = clz.getMethod("resolvePushState", String.class);
            if (!Modifier.isStatic(method.getModifiers())
                    || !AioPushState[].class.equals(method.getReturnType())) {
                return null;
            }
            return (AioPushState[]) method.invoke(null, pushValue);
        } catch (Throwable e) {
            // only AioPushException is logged, other failures are ignored; invoke wraps it
            if (e instanceof InvocationTargetException) {
                // Unwraps exceptions thrown inside resolvePushState itself.
                e = e.getCause();
            }
            if (e instanceof AioPushException && logger != null) {
                logger.debug("Cannot parse push data.", e);
            }
            return null;
        }
    }

    /**
     * "ALARM" and "A_1" pass. "", "1A" and "A.B" fail.
     */
    private static boolean isSimpleClassName(String name) {
        if (name.length() == 0 || !Character.isJavaIdentifierStart(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (!Character.isJavaIdentifierPart(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * PushUdpListener listens for push UDP messages on PUSH_PORT, tries to parse each message
     * and sends the parsed states to the callback.
     */
    class PushUdpListener implements Runnable {

        private Selector selector;
        private DatagramChannel channel;
        /**
         * Set true only after binding and registration succeed, and cleared by close.
         */
        private boolean run;

        private boolean isRun() {
            return run;
        }

        /**
         * Closing the selector also wakes a select call that is blocked.
         */
        private void close() {
            try {
                run = false;
                selector.close();
                channel.close();
            } catch (Exception e) {
                if (logger != null) {
                    logger.warn("close push udp listener error", e);
                }
            }
        }

        @Override
        public void run() {
            try {
                // A bind failure, for example when port 1902 is already in use, ends run with a
                // warning and leaves run false.
                selector = Selector.open();

                channel = DatagramChannel.open();
                InetSocketAddress isa = new InetSocketAddress(PUSH_PORT);
                channel.socket().bind(isa);
                channel.socket().setBroadcast(true);
                channel.socket().setReuseAddress(true);
                // The channel must be non-blocking before it can be registered with a selector.
                channel.configureBlocking(false);

                channel.register(selector, SelectionKey.OP_READ);

                run = true;
                while (run) {
                    try {
                        // Blocks until a datagram is readable or the selector is woken or closed.
                        selector.select();
                        Iterator<SelectionKey> selectedKeys = selector.selectedKeys().iterator();
                        while (selectedKeys.hasNext()) {
                            try {
                                SelectionKey key = selectedKeys.next();
                                // The key must be removed from the selected set; otherwise it
                                // would be processed again after the next select.
                                selectedKeys.remove();

                                if (!key.isValid()) {
                                    continue;
                                }

                                if (key.isReadable()) {
                                    read(key);
                                }
                            } catch (IOException e) {
                                if (logger != null) {
                                    logger.debug("push udp listener glitch, continuing...", e);
                                }
                            }
                        }
                    } catch (ClosedSelectorException e) {
                        // A closed selector means close() was called, so the loop stops.
                        if (logger != null) {
                            logger.debug("push udp listener selector closed", e);
                        }
                        break;
                    } catch (Exception e) {
                        if (logger != null) {
                            logger.debug("push udp listener glitch, continuing...", e);
                        }
                    }
                }
            } catch (IOException e) {
                if (logger != null) {
                    logger.warn("can not start push udp listener", e);
                }
            }
        }

        /**
         * Read the message and try to parse it, if the message was a PushMessage, parsed it and
         * send the parsed data to the callback.
         *
         * @param key the NIO selectKey.
         * @throws IOException if receiving the datagram fails.
         */
        private void read(SelectionKey key) throws IOException {
            DatagramChannel chan = (DatagramChannel) key.channel();
            // Copies at most the buffer's 128 remaining bytes and returns the sender's address.
            InetSocketAddress sa = (InetSocketAddress) chan.receive(buffer);
            // Sets the limit to the received length and the position to 0, which is the state
            // parsePushMsg expects.
            buffer.flip(); // prepare for reading

            // parse the push message and get the state
            AioPushState[] state = parsePushMsg(buffer, sa);

            // clean the buffer
            buffer.position(0);
            buffer.limit(BUF_SZ);
            // Zero-fills all 128 bytes so nothing of this datagram remains, then clear resets the
            // position and limit for the next receive.
            buffer.put(new byte[BUF_SZ]);
            buffer.clear();

            // send to callback
            if (callback != null && state != null && callback.get() != null) {
                // Runs on the listener thread. Null states, or a callback that is missing or
                // collected, are dropped.
                callback.get().onReceivePushState(state, sa);
            }
        }

    }

    /**
     * Implementations are called on the listener thread and are held only weakly by PushListener.
     */
    public interface PushCallback {

        public void onReceivePushState(AioPushState[] state, InetSocketAddress sa);

    }

}
