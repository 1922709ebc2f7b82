/*
 * Sends an infrared code to a TCP gateway and reports whether the exchange completed. sendCommand
 * wraps the command's code in an "Asndhex H<code>" text body. sendTcpSynRequest then connects to
 * the inherited ipAddress and port, writes "ASCI" followed by that body, reads one reply packet
 * without looking at it, and disconnects. The boolean result becomes the success flag of an
 * ExecuteCommandResultEvent.
 */
package com.jalsavik.aiocore.device.ipdevice.gateways;

import com.jalsavik.aiocore.Command;
import com.jalsavik.aiocore.ExecuteCommandResultEvent;
import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.transmission.tcp.TcpClientFactory;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class IRTrans extends Gateway {
    
    /**
     * Either factory may be null; the matching field is then not assigned here, which is why later
     * code checks tcpClient and logger for null.
     */
    public IRTrans(TcpClientFactory tcpFactory, LoggerFactory loggerFactory) {
        if(tcpFactory != null){
            this.tcpClient      = tcpFactory.getTcpClient(TcpClientFactory.TcpClientType.DEFAULT);
        }
        if(loggerFactory != null){
            this.logger = loggerFactory.getLogger(LoggerFactory.LoggerType.DEFAULT, IRTrans.class);
        }
    }
    
    @Override
    public ExecuteCommandResultEvent sendCommand(Command command) {
        String code             = command.getCode();
        if(code != null){
            // Example: code "0A1B" gives the body "Asndhex H0A1B", turned into bytes with the
            // platform default charset.
            String body         = String.format("Asndhex H%s", code);
            boolean success     = sendTcpSynRequest(body.getBytes());
            // Success only means the socket exchange finished without an exception; the gateway's
            // reply is not inspected.
            ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(
                    this, success, command, null);
            return event;
        }
        
        if(logger != null){
            logger.debug("code is null");
        }
        // A missing code never reaches the network and yields a failed event carrying the reason.
        ExecuteCommandResultEvent event = new ExecuteCommandResultEvent(this, 
                false, command, "code is null");
        return event;
    }
    
    /**
     *  发送TCP请求并返回状态,并读取相应的信息，但是不对相应的信息进行处理
     *  
     * @param body 请求的报文信息
     * @return 操作状态
     */
    protected boolean sendTcpSynRequest(byte[] body){
        if(tcpClient == null){
            if(logger != null){
                logger.error("tcp client is null");
            }
            return false;
        }
        
        try{
            tcpClient.setRemoteHost(ipAddress);
            // port is held as a string; a non-numeric value throws NumberFormatException, which
            // none of the catch blocks handles, so it reaches the caller after finally runs.
            tcpClient.setRemotePort(Integer.parseInt(port));
            tcpClient.connect();
            
            tcpClient.sendRequset("ASCI".getBytes());
            tcpClient.sendRequset(body);
            // Reads at most 1024 bytes and discards them, so the connection stays open until the
            // gateway answers or the read fails.
            tcpClient.readOnePacket(1024);
            tcpClient.disconnect();
            return true;
        }catch (SocketTimeoutException e) {
            if(logger != null){
                logger.error("", e);
            }
            
            return false;
        } catch (SocketException e) {
            if(logger != null){
                logger.error("", e);
            }
            
            return false;
        } catch (IOException e) {
            if(logger != null){
                logger.error("", e);
            }
            
            return false;
        }finally{
            // Runs on every path, success or exception, so the client is always told to
            // disconnect.
            tcpClient.disconnect();
        }
    }
}
