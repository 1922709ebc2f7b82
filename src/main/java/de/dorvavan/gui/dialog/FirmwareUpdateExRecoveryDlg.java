/*
 * Runs a modal progress dialog that downloads gateway firmware, and optionally RF-chip firmware,
 * checks both files against their expected MD5 sums, and then flashes them onto one gateway.
 * Showing the window starts the download on a daemon thread, and the DownloadTaskListener
 * callbacks drive the download bar. Once both files pass the MD5 check, a two-step recovery dialog
 * sequence calls startFlashFirmware. The gateway flash reports through MFirmwareFlashListener,
 * whose transfer-end callback either starts the RF flash or finishes through afterFlashWork; the
 * RF listener also ends in afterFlashWork. Outcomes are stored in result for getUpdateResult.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.gui.Utils;
import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.event.DownloadErrorEvent;
import de.dorvavan.java.services.event.DownloadEvent;
import de.dorvavan.java.services.event.DownloadFinishedEvent;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.StartDownloadEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.impl.DownloadTaskEx;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceTFTPImpl;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPCMDImpl;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPImpl;
import de.dorvavan.java.services.listener.DownloadTaskListener;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.services.listener.TimeoutListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.TimeoutTimer;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfo;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Receives download progress and results as a DownloadTaskListener, and read-request timeouts as a
 * TimeoutListener; flash progress arrives through the two inner listener classes.
 */
public class FirmwareUpdateExRecoveryDlg extends JDialog implements DownloadTaskListener, TimeoutListener {
    private static final long serialVersionUID = 3839305857608151306L;
    /** Timeout time while waiting for read request from Gateway. */
    private static final int TIMEOUT_FOR_READ_REQUEST = 10000;

    private final JLabel lblDownloadingFirmware;
    
    private final JLabel lblUpdatingFirmware;
    private final JButton btnClose;
    private final JProgressBar downloadBar;
    private final JProgressBar updateBar;
    private final JLabel lblDownloadResult;
    
    private Gateway currentGateway;
    
    /**
     * Stays -1 until a success, failure or timeout path sets it, so a caller sees -1 when the
     * dialog is hidden before any outcome.
     */
    private int result = -1;
    
    /**
     * Set only for V1 gateways, from the port returned by the TFTP service in windowOpened;
     * sendFetchToGateway replaces 0 with 80, and the value then goes into the REC broadcast.
     */
    private int tftpPort;
    
    public static final int DOWNLOAD_FAIL = 0;
    /**
     * Shares the value 0 with DOWNLOAD_FAIL, so getUpdateResult returns 0 for either kind of
     * failure and 1 for success.
     */
    public static final int UPDATE_FAIL = 0;
    public static final int UPDATE_SUCCESS = 1;
    
    private GatewayDiscoveryService discoveryService;
    private FirmwareUpdateInfo firmwareUpdateInfo;
    private RFFirmwareUpdateInfo rfFirmwareUpdateInfo;

    Log logger = LogFactory.getLog(FirmwareUpdateExRecoveryDlg.class);
   
    private int contentSize;
    
    private TimeoutTimer timeoutTimer;
    /**
     * Firmware update service impl.
     */
    private FirmwareUpdateService fwUpdateService;
    private FirmwareUpdateServiceUDPCMDImpl rfUpdateService;
    
    /**
     * When true, afterFlashWork still schedules the status refresh but skips the success message
     * and dispose.
     */
    private boolean timeout;
    
    /**
     * Picks how a non-V1 flash starts: true pushes data straight away, false sends the jump
     * message first.
     */
    private boolean recovery;
    
    /**
     * Backed by a non-daemon background thread; it runs RefreshGatewayStatus one second after
     * flashing ends.
     */
    private Timer timer = new Timer("Firmware update timer");
    
    /**
     * When true, afterFlashWork opens GatewayResetDlg before showing the success message.
     */
    private boolean isResetGW;
    
    /**
     * Filled by onFinishedDownload; rfFile supplies both the file name and the directory for the
     * RF service.
     */
    private File fwFile;
    private File rfFile;

    /** Downloads that may be repeated when the files do not match their MD5. */
    private static final int MAX_MD5_RETRY_TIMES = 2;

    /**
     * One counter for mismatches in both files. With the limit of 2, the first mismatch sets it to
     * 1 and the second to 2, and each starts a new download; the third sets it to 3 and reports
     * MD5_ERROR, so at most three downloads run.
     */
    private int md5Retry;
    
    /**
     * The %s is filled with the gateway IP address in afterFlashWork, and the result is passed to
     * GatewayResetDlg.
     */
    private static final String EVENT_REST_URL_PATTERN = "http://%s/command?XC_FNC=fEEPReset&type=FF";
       
    /**
     * Create the dialog.
     */
    public FirmwareUpdateExRecoveryDlg(Frame frame, GatewayDiscoveryService discoveryService,
                                 final FirmwareUpdateInfo firmwareUpdateInfo, 
                                 final RFFirmwareUpdateInfo rfFirmwareUpdateInfo,
                                 final Gateway currentGateway, 
                                 boolean recovery, 
                                 boolean isResetGW) {
        super(frame);
        setModal(true);
        // The window's own close button does nothing; the dialog is hidden only through btnClose
        // or the error handlers.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setBounds(100, 100, 312, 191);
        // Null layout, so every component below is placed with absolute bounds.
        getContentPane().setLayout(null);
        
        downloadBar = new JProgressBar();
        downloadBar.setBounds(30, 20, 250, 20);
        getContentPane().add(downloadBar);
        
        updateBar = new JProgressBar();
        updateBar.setBounds(30, 73, 250, 20);
        getContentPane().add(updateBar);
        
        lblDownloadingFirmware = new JLabel("Downloading firmware");
        lblDownloadingFirmware.setBounds(30, 43, 250, 14);
        getContentPane().add(lblDownloadingFirmware);
        
        lblUpdatingFirmware = new JLabel("Updating firmware");
        lblUpdatingFirmware.setBounds(30, 96, 250, 14);
        getContentPane().add(lblUpdatingFirmware);
        
        btnClose = new JButton("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog; because it is modal, hiding it returns control to the
                // code that called setVisible(true).
                setVisible(false);
            }
        });

        btnClose.setBounds(191, 123, 89, 29);
        // Hidden while work runs; the error, timeout and success paths make it visible.
        btnClose.setVisible(false);
        getContentPane().add(btnClose);
        
        lblDownloadResult = new JLabel("");
        lblDownloadResult.setBounds(234, 43, 50, 14);
        getContentPane().add(lblDownloadResult);
        
        JLabel lblUpdateResult = new JLabel("");
        lblUpdateResult.setBounds(234, 96, 46, 14);
        getContentPane().add(lblUpdateResult);

        
        // Placed after setBounds so that centering uses the final dialog size.
        Utils.setCenter(this);
        
        this.recovery = recovery;
        this.isResetGW = isResetGW;
        this.discoveryService = discoveryService;
        this.firmwareUpdateInfo = firmwareUpdateInfo;
        this.rfFirmwareUpdateInfo = rfFirmwareUpdateInfo;
        this.currentGateway = currentGateway;
        
        // V1 gateways get the TFTP implementation and all others the UDP one; the cast in
        // startFlashFirmware depends on non-V1 gateways getting the UDP one.
        if(currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1){
            this.fwUpdateService = new FirmwareUpdateServiceTFTPImpl();
        }else{
            this.fwUpdateService = new FirmwareUpdateServiceUDPImpl();
        }
        
        // Both branches above assign a service, so the listener is always registered.
        if(fwUpdateService != null){
            this.fwUpdateService.addFWUpdateServiceListener(new MFirmwareFlashListener());           
        }
        
        // The RF service exists only when RF info was given; onTransferEnd starts the RF flash
        // only in that case.
        if(rfFirmwareUpdateInfo != null){
            this.rfUpdateService = new FirmwareUpdateServiceUDPCMDImpl("RFU");
            this.rfUpdateService.addFWUpdateServiceListener(new MRFFirmwareFlashListener());
        }
        
        // Work starts when the window opens, not in the constructor, so the progress bars are on
        // screen before any callback arrives.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                try {
                   File currentDir = new File(System.getProperty("java.io.tmpdir"));
                   if(currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1){
                       // Only V1 starts its service here, serving the temp directory with no
                       // gateway, so the port is known before the UPD request is built; non-V1
                       // services start later in startFlashFirmware.
                       tftpPort = fwUpdateService.startService(currentDir, null);
                   }                 
                } catch (IOException e1) {
                    logger.error("Cannot start the Firmware Update Service.", e1);
                }
                // Runs even when the service failed to start, because the IOException is only
                // logged.
                downloadFirmware();  
            }
        });
    }
        
    /**
     * Sets the download bar maximum to the sum of both file sizes; for example 500000 and 120000
     * bytes give 620000. Integer.valueOf throws NumberFormatException on a size that is not
     * numeric. It is called again from MD5 retries and from the fatal-error Yes choice.
     */
    private void downloadFirmware() {
        int totalSize = Integer.valueOf(firmwareUpdateInfo.getFileSize());
        if(rfFirmwareUpdateInfo != null){
            totalSize += Integer.valueOf(rfFirmwareUpdateInfo.getFileSize());
        }
        contentSize = totalSize;
        downloadBar.setMaximum(contentSize);
        downloadBar.setMinimum(0);
        // The RF URL is passed as null when there is no RF info; the task reports back through
        // this dialog as listener.
        DownloadTaskEx downloadTask = new DownloadTaskEx(firmwareUpdateInfo.getDownloadUrl(),
                                                         rfFirmwareUpdateInfo == null ? null : rfFirmwareUpdateInfo.getDownloadUrl(),
                                                         this);
        Thread th = new Thread(downloadTask, "Firmware download thread");
        // Daemon, so an unfinished download does not keep the JVM running.
        th.setDaemon(true);
        th.start();
    }

    /**
     * Builds "UPD:" plus the TFTP server address, "/", the port and a newline, then sends it to
     * the gateway through the discovery service's settings call with the admin password.
     */
    public void sendFetchToGateway(){
        
        StringBuilder sbRequest = new StringBuilder();
        sbRequest.append("UPD:");
        
        String tftpIpAddress = NetworkUtil.getTFTPServerAddress(currentGateway.getIpAddress());
       
        // With no usable server address, the error is shown later on the Swing thread and nothing
        // is sent; tftpPort stays unchanged.
        if (tftpIpAddress == null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(FirmwareUpdateExRecoveryDlg.this, "Could not get property TFTP Server information. Please check.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            });
            return;
        }
        // A port of 0 becomes 80; because the field itself changes, the REC message sent next also
        // carries 80.
        if(tftpPort == 0){
            tftpPort = 80;
        }
        sbRequest.append(tftpIpAddress + "/" + tftpPort);
        sbRequest.append("\n");
        
        logger.debug("The request sent to Gateway to fetch is " + sbRequest);
        discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), 
                                              currentGateway.getMacAddress(), 
                                              discoveryService.getAdminPassword(),
                                              sbRequest.toString());
    }
    
    /**
     * Broadcasts a 6-byte datagram to UDP port 1901: the 4 ASCII bytes "REC:" followed by the port
     * as two big-endian bytes, so port 80 is sent as 0x00 0x50. Any failure is only logged.
     */
    private void sendRecFetchMessage(int port){
        try {
            DatagramSocket socket = new DatagramSocket();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write("REC:".getBytes());
            bos.write(intToByteArray(port));
            byte[] buff = bos.toByteArray();
            DatagramPacket packet = new DatagramPacket(buff,
                    buff.length);
            packet.setAddress(InetAddress.getByName(NetworkUtil.getBroadcastAddress()));
            packet.setPort(1901);
            socket.send(packet);
        } catch (UnknownHostException e) {
            logger.error("UnknownHostException", e);
        } catch (SocketException e) {
            logger.error("SocketException", e);
        } catch (IOException e) {
            logger.error("IOException", e);
        }
    }
    
    /**
     * Converts the lower two bytes of an int to a big-endian byte array.
     * 
     * @param value
     *            the int to convert
     * @return a byte array with length 2
     */
    private final byte[] intToByteArray(int value) {
        // Higher bits are dropped: 70000 (0x11170) becomes {0x11, 0x70}, which is read back as
        // 4464.
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }
    
    /**
     * Holds -1, DOWNLOAD_FAIL/UPDATE_FAIL (0) or UPDATE_SUCCESS (1), so callers read it after the
     * modal dialog returns.
     */
    public int getUpdateResult(){
        return result;
    }
       
    /**
     * A null file fails at once; otherwise the digest from Util.getMD5 must equal the expected
     * string exactly, case included, because String.equals is used.
     */
    private boolean checkFWFileMD5(File fwFile){
        if(fwFile == null){
            return false;
        }
        String md5Value = Util.getMD5(fwFile.getAbsolutePath());
        return firmwareUpdateInfo.getMd5Value().equals(md5Value);
    }
    
    private boolean checkRFFileMD5(File rfFile){
        // With no RF info there is no RF file to check, so the check passes.
        if(rfFirmwareUpdateInfo == null){
            return true;
        }else{
            if(rfFile == null){
                return false;
            }
        }
        String md5Value = Util.getMD5(rfFile.getAbsolutePath());
        return rfFirmwareUpdateInfo.getMd5Value().equals(md5Value);
    }
    
    /**
     * Called on the Swing thread from the step-one dialog's onClose. V1 gateways are told to fetch
     * over TFTP through the UPD request and then the REC broadcast; other gateways start the UDP
     * service with the gateway and then either send the jump message or push directly.
     */
    private void startFlashFirmware(){

        logger.debug("Current gateway version is " + currentGateway.getGatewayRevision());

        if(currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1){
            sendFetchToGateway();
            sendRecFetchMessage(tftpPort);   
        }else{
            try {
                // A start failure is only logged, and the jump or push below is still attempted.
                fwUpdateService.startService(new File(System.getProperty("java.io.tmpdir")),
                                             currentGateway);
            } catch (IOException e) {
                logger.error("IOException, cannot start the fireware update service.", e);
            }
            
            if(!recovery){
                try {
                    fwUpdateService.sendJumpMessage();
                } catch (IOException e) {
                    logger.error("IOException, cannot send the fireware update jump message.", e);
                }
            }else{
                ((FirmwareUpdateServiceUDPImpl)fwUpdateService).startPushing();
            }
        }
    }
    
    /**
     * Runs on the thread that delivered the gateway onTransferEnd, so the reachability wait blocks
     * that thread.
     */
    private void startFlashRFFirmware(){
        try {
            rfUpdateService.setFWFileName(rfFile.getName());
            rfUpdateService.startService(rfFile.getParentFile(), currentGateway);

            // wait up to 60 seconds for the gateway to become reachable
            InetAddress.getByName(currentGateway.getIpAddress()).isReachable(60000);

            rfUpdateService.startPushing();

        } catch (IOException e) {
            // Any IOException from the three steps above ends up here, and the message box is
            // opened directly on the current thread.
            JOptionPane.showMessageDialog(this, "Gateway restart error, please check the Gateway", "Error", JOptionPane.ERROR_MESSAGE);
        }
    }
    
    /**
     * Schedules one status refresh one second later in every case. Without a timeout it also fills
     * the update bar, may show the reset dialog, and shows the success message; dispose then ends
     * the modal wait, so making the Close button visible just before it has no lasting effect.
     */
    private void afterFlashWork(){
        RefreshGatewayStatus task = new RefreshGatewayStatus();
        timer.schedule(task, 1000L);
        if (!timeout) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    updateBar.setValue(updateBar.getMaximum());
                    if(isResetGW){
                        String urlToReset = String.format(EVENT_REST_URL_PATTERN, currentGateway.getIpAddress());
                        GatewayResetDlg resetDlg = new GatewayResetDlg(FirmwareUpdateExRecoveryDlg.this, currentGateway, urlToReset);
                        resetDlg.setVisible(true);
                    }
                    JOptionPane.showMessageDialog(FirmwareUpdateExRecoveryDlg.this,
                            "Firmware updated successfully.",
                            "Info", JOptionPane.INFORMATION_MESSAGE);
                    
                    btnClose.setVisible(true);
                    
                  FirmwareUpdateExRecoveryDlg.this.dispose();
                }
            });
        }
    }
    
    @Override
    public void onTimeout() {
        logger.warn("No request from Gateway, please check the Gateway");
        // The read-request timeout counts as a download failure for getUpdateResult.
        result = DOWNLOAD_FAIL;
        timeoutTimer.stopTimer();
        // Shuts down the gateway service before telling the user, so no further transfer callbacks
        // drive the bars.
        fwUpdateService.shutDown();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                btnClose.setVisible(true);
                JOptionPane.showMessageDialog(FirmwareUpdateExRecoveryDlg.this,
                        "No request from Gateway, please check the Gateway",
                        "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    public void onStartDownload(final StartDownloadEvent event) {
        logger.debug("Firmware starts to download: " + event.getMessage());
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The label shows whatever text the download task sends in its start event.
                lblDownloadingFirmware.setText(event.getMessage());
            }
        });
    }

    /**
     * Checks the gateway file first and then the RF file, and each mismatch may start a full new
     * download of both files. Only when both pass is the bar filled and the step-one dialog
     * opened; the two runnables run in order on the Swing thread, so the labels change before that
     * dialog appears.
     */
    @Override
    public void onFinishedDownload(DownloadFinishedEvent event) {
        logger.debug("Firmware downloaded successfully!");
        fwFile = event.getFwFile();
        rfFile = event.getRfFile();
        if(!checkFWFileMD5(fwFile)){
            logger.error("The firmware file downloaded does not match MD5.");
            if (++md5Retry > MAX_MD5_RETRY_TIMES) {
                onError(new DownloadErrorEvent(this, DownloadErrorEvent.DownloadErrorReason.MD5_ERROR));
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Resets the bar and result label before the new download reports progress.
                    downloadBar.setValue(0);
                    lblDownloadResult.setText("");
                }
            });
            downloadFirmware();
            return;
        }
        if(!checkRFFileMD5(rfFile)){
            logger.error("The RF-Chip firmware file downloaded does not match MD5.");
            if (++md5Retry > MAX_MD5_RETRY_TIMES) {
                onError(new DownloadErrorEvent(this, DownloadErrorEvent.DownloadErrorReason.MD5_ERROR));
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    downloadBar.setValue(0);
                    lblDownloadResult.setText("");
                }
            });
            downloadFirmware();
            return;
        }
        
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                downloadBar.setValue(downloadBar.getMaximum());
                lblDownloadingFirmware.setText("Download Finish");
                lblDownloadResult.setText("Done!!");
            }
        });
        
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                // The root of this dialog's parent must be a JFrame, or the cast throws
                // ClassCastException. Flashing starts only when the step-one dialog calls onClose,
                // and the step-two dialog is shown after flashing has been started.
                RecoveryFlashStep1Dlg dlg = new RecoveryFlashStep1Dlg((JFrame) SwingUtilities.getRoot(FirmwareUpdateExRecoveryDlg.this.getParent()), new RecoveryFlashStep1Dlg.RecoveryFlashStep1() {
                    @Override
                    public void onClose() {
                        FirmwareUpdateExRecoveryDlg.this.startFlashFirmware();
                        RecoveryFlashStep2Dlg dlg = new RecoveryFlashStep2Dlg((JFrame) SwingUtilities.getRoot(FirmwareUpdateExRecoveryDlg.this.getParent()));
                        dlg.setVisible(true);
                    }
                }); 
                dlg.setVisible(true);
            }
        });
    }

    @Override
    public void onError(DownloadErrorEvent event) {
        // Reached both from the download task and from the MD5 limit in onFinishedDownload.
        String reason = event.getErrorReason().toString();
        logger.error("Download firmware error!! The reason is " + reason);
        result = DOWNLOAD_FAIL;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Both answers lead to the same result: after the box closes, the Close button
                // appears.
                JOptionPane.showConfirmDialog(FirmwareUpdateExRecoveryDlg.this,
                        "Error occurs. While downloading.",
                        "Error",
                        JOptionPane.YES_NO_OPTION);
                btnClose.setVisible(true);
            }
        });
    }

    @Override
    public void onTenKBDownloaded(DownloadEvent event) {
        // Copied into a final local so the runnable can use it; the value sets the bar directly,
        // so it must use the same units as the total set in downloadFirmware.
        final int sizeDownload = event.getSizeDownloaded();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                downloadBar.setValue(sizeDownload);
            }
        });
    }
         
    /**
     * Follows the main firmware transfer: it sets the update bar, records the result and picks the
     * next stage when the transfer ends.
     */
    private class MFirmwareFlashListener implements FWUpdateServiceListener{
        
        @Override
        public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
            logger.info("TFTP Server shutdown!");
        }
        
        @Override
        public void onServiceStartup(FWUpdateServiceStartEvent event) {
            logger.info("TFTP Server started!");
        }
        
        @Override
        public void onTransferStart(final TransferStartEvent event) {
            logger.debug("starts transferring firmware data");    
            SwingUtilities.invokeLater(new Runnable(){
                public void run() {
                    updateBar.setMinimum(0);
                    // The maximum is the packet count, so each packet number maps directly onto
                    // the bar.
                    updateBar.setMaximum(event.getNumberOfPackets());
                }
            });
        }
        
        @Override
        public void onTransferEnd(TransferEndEvent event) {
            logger.info("Firmware updated successfully.");
            // Success is recorded before the RF stage, so a later RF failure does not change
            // result.
            result = UPDATE_SUCCESS ;        
                        
            // The RF flash runs only when RF info with a version exists, the gateway's getRFV is
            // non-null, and that version differs from the gateway's getRFF; otherwise the flow
            // finishes at once. For example, equal versions go straight to afterFlashWork.
            if(rfFirmwareUpdateInfo != null && rfFirmwareUpdateInfo.getVersion() != null && currentGateway.getRFV() != null && 
                            !rfFirmwareUpdateInfo.getVersion().equals(currentGateway.getRFF())){
                startFlashRFFirmware();
            }else{
                afterFlashWork();
            }
        }
        
        @Override
        public void onOnePacketTransfered(final PacketTransferedEvent event) {
            try {
                // invokeAndWait holds the service thread until the bar has changed, keeping the
                // transfer in step with the screen. This callback must not arrive on the Swing
                // thread, where invokeAndWait throws an Error.
                SwingUtilities.invokeAndWait(new Runnable(){
                    public void run() {               
                        updateBar.setValue(event.getPacketNumber());
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        
        @Override
        public void onErrorOccurs(final FWUpdateErrorEvent event) {
            // Recorded before the dialog is shown. After a fatal error, Yes starts over from the
            // download and No hides the dialog; closing the box without choosing leaves it open
            // with Close visible.
            result = UPDATE_FAIL;
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    btnClose.setVisible(true);
                    if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.NO_NEW_VERSION) {
                        logger.warn("Firmware update fails. Maybe there is no new version.");
                        JOptionPane.showMessageDialog(FirmwareUpdateExRecoveryDlg.this, "Maybe there is no new version", "Error", JOptionPane.ERROR_MESSAGE);
                    } else if(event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.FATAL_ERROR){
                        logger.error("Fatal error occured during firmware update");
                        int dlgResult = JOptionPane.showConfirmDialog(FirmwareUpdateExRecoveryDlg.this, "Fatal error occured during firmware update.\n"
                                + "To try again, click Yes and reset the gateway manually.\n"
                                + "If you click No now, your gateway will not work any longer (Please contact support)", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                        if(dlgResult == JOptionPane.YES_OPTION){
                            // Hides Close again and clears the result label because the download
                            // and flash run again from the start; md5Retry keeps its count.
                            btnClose.setVisible(false);
                            lblDownloadResult.setText("");
                            if(timeoutTimer != null){
                                timeoutTimer.stopTimer();
                            }
                            downloadFirmware();
                        }else if(dlgResult == JOptionPane.NO_OPTION){
                            setVisible(false);
                        }
                    }else {
                        JOptionPane.showMessageDialog(FirmwareUpdateExRecoveryDlg.this, "Error occurs. The reason is " + event.getErrorReason(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
    }
    
    /**
     * Asks the discovery service once for the gateway's current status after flashing.
     */
    private class RefreshGatewayStatus extends TimerTask{
        public void run() {
            discoveryService.sendGetMessage(currentGateway);
        }
    }
    
    /**
     * Follows the RF-chip transfer. Its retry counter belongs to the single instance made in the
     * constructor, so the retry count is not reset for the life of the dialog.
     */
    private class MRFFirmwareFlashListener implements FWUpdateServiceListener{      
        private int MAX_RETRY_TIMES = 2;
        private int retry = 0;
                        
        @Override
        public void onTransferStart(final TransferStartEvent event) {
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    lblUpdatingFirmware.setText("Updating RF-Chip firmware");
                    updateBar.setMinimum(0);
                    // The bar is reset because it still shows the finished gateway transfer.
                    updateBar.setValue(0);
                    updateBar.setMaximum(event.getNumberOfPackets());
                }
            });
        }

        @Override
        public void onTransferEnd(TransferEndEvent event) {
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    lblUpdatingFirmware.setText("Update Success");
                }
            });
            // Called right away, while the label change waits in the Swing queue.
            afterFlashWork();
        }

        @Override
        public void onServiceStartup(FWUpdateServiceStartEvent event) {
        }

        @Override
        public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
        }

        @Override
        public void onOnePacketTransfered(final PacketTransferedEvent event) {
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    // Uses invokeLater, so the RF service thread does not wait for the bar to
                    // change.
                    updateBar.setValue(event.getPacketNumber());
                }
            });
        }

        @Override
        public void onErrorOccurs(final FWUpdateErrorEvent event) {
            // Only timeouts are retried: the first and second wait 500 ms and push again, and the
            // third (retry 3 > 2) is handled as an error. Every other reason goes straight to
            // handleError.
            if(event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT){
                retry++;
                if(retry > MAX_RETRY_TIMES){
                    handleError(event);
                }else{
                    try {
                        // The 500 ms pause blocks the thread that delivered the error event.
                        Thread.sleep(500);
                        rfUpdateService.startPushing();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }else{
                handleError(event);
            }
        }

        /**
         * Works like the gateway handler, but with RF messages and without changing result; the
         * Yes choice downloads both files again and starts the whole flow over.
         */
        private void handleError(final FWUpdateErrorEvent event){
            SwingUtilities.invokeLater(new Runnable(){
                @Override
                public void run() {
                    btnClose.setVisible(true);
                    if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.NO_NEW_VERSION) {
                        logger.warn("RF-Chip Firmware update fails. Maybe there is no new version.");
                        JOptionPane.showMessageDialog(FirmwareUpdateExRecoveryDlg.this, "Maybe there is no new version", "Error", JOptionPane.ERROR_MESSAGE);
                    } else if(event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.FATAL_ERROR){
                        logger.error("Fatal error occured during RF-Chip firmware update");
                        int dlgResult = JOptionPane.showConfirmDialog(FirmwareUpdateExRecoveryDlg.this, "Fatal error occured during RF-Chip firmware update.\n"
                                + "To try again, click Yes and reset the gateway manually.\n"
                                + "If you click No now, your gateway will not work any longer (Please contact support)", "Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
                        if(dlgResult == JOptionPane.YES_OPTION){
                            btnClose.setVisible(false);
                            lblDownloadResult.setText("");
                            if(timeoutTimer != null){
                                timeoutTimer.stopTimer();
                            }
                            downloadFirmware();
                        }else if(dlgResult == JOptionPane.NO_OPTION){
                            setVisible(false);
                        }
                    }else {
                        JOptionPane.showMessageDialog(FirmwareUpdateExRecoveryDlg.this, "Error occurs. The reason is " + event.getErrorReason(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });
        }
    }
}
