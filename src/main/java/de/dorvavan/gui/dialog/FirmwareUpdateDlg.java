/*
 * Shows a progress dialog that downloads a firmware hex file, checks its MD5 and then drives a
 * firmware update service that delivers the file to one gateway. Opening the window starts the
 * flow: V1 gateways get a TFTP service started first, then a DownloadTask is scheduled on a
 * java.util.Timer. Download callbacks move the download bar, and a verified download starts a
 * timeout timer and either sends fetch messages (V1) or starts the UDP service and sends a jump
 * message or pushes the file. Update-service callbacks stop that timer, advance the update bar,
 * set the result read through getUpdateResult and show the outcome. Work from these callbacks is
 * handed to the Swing thread through SwingUtilities before it touches components.
 */
package de.dorvavan.gui.dialog;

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
import de.dorvavan.java.services.impl.DownloadTask;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceTFTPImpl;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPImpl;
import de.dorvavan.java.services.listener.DownloadTaskListener;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.services.listener.TimeoutListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.TimeoutTimer;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;

import java.awt.Frame;
import java.awt.Rectangle;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareUpdateDlg extends JDialog implements DownloadTaskListener, FWUpdateServiceListener,
        TimeoutListener
{
    /**
     * Kept hidden until an outcome is reached, and it is the only way out because the window close
     * button is disabled.
     */
    private final JButton btnClose;

    private final JProgressBar downloadBar;

    private final JProgressBar updateBar;

    private final JLabel lblDownloadResult;

    private Gateway currentGateway;

    private static final long serialVersionUID = 1L;

    private static final int TIMEOUT_FOR_READ_REQUEST = 10000;

    /**
     * Stays -1 until an outcome is recorded; DOWNLOAD_FAIL and UPDATE_FAIL are both 0, so a caller
     * gets 0 for either failure.
     */
    private int result = -1;

    /**
     * Filled by startService for V1 gateways when the window opens; stays 0 if that fails or for
     * other revisions, and sendFetchToGateway then substitutes 80.
     */
    private int tftpPort;

    public static final int DOWNLOAD_FAIL = 0;

    public static final int UPDATE_FAIL = 0;

    public static final int UPDATE_SUCCESS = 1;

    private GatewayDiscoveryService discoveryService;

    private String macAddress;

    private FirmwareUpdateInfo firmwareUpdateInfo;

    private Timer downloadTimer;

    Log logger = LogFactory.getLog(FirmwareUpdateDlg.class);

    /**
     * Download length from StartDownloadEvent; onOnePacketTransfered drops progress values that
     * reach or pass it.
     */
    private int contentSize;

    /**
     * Created only in onFinishedDownload after a good MD5, and onTimeout, onTransferStart and the
     * fatal-error retry call stopTimer on it, so they rely on that having happened.
     */
    private TimeoutTimer timeoutTimer;

    private FirmwareUpdateService fwUpdateService;

    private File aioHexFile;

    private boolean timeout;

    /**
     * Non-V1 only: true pushes the file directly, false sends a jump message instead.
     */
    private boolean recovery;

    /**
     * Runs RefreshGatewayStatus once an update has finished.
     */
    private Timer timer = new Timer("Firmware update timer");

    /**
     *  reset the gateway
     */
    private boolean isResetGW;

    /** Downloads that may be repeated when the file does not match its MD5. */
    private static final int MAX_MD5_RETRY_TIMES = 2;

    /**
     * Counts MD5 mismatches, including those on later downloads started by a fatal-error retry.
     */
    private int md5Retry;

    /**
     * The %s is replaced with the gateway IP address in onTransferEnd when isResetGW is set.
     */
    private static final String EVENT_REST_URL_PATTERN = "http://%s/command?XC_FNC=fEEPReset&type=FF";

    /**
     * Create the dialog.
     */
    public FirmwareUpdateDlg(Frame frame, GatewayDiscoveryService discoveryService, final FirmwareUpdateInfo firmwareUpdateInfo,
             final Gateway currentGateway, boolean recovery, boolean isResetGW)
    {
        super(frame);
        // The window close button does nothing, so the user cannot abort the update mid-way.
        setDialogCloseable(false);
        setResizable(false);
        this.recovery = recovery;
        this.isResetGW = isResetGW;

        // Runs only once the dialog is shown, after the constructor has assigned fwUpdateService,
        // so the service used here is never the unassigned field.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e)
            {
                File currentDir = new File(System.getProperty("java.io.tmpdir"));

                // For V1, gateway using TFTP protocol. We need to start up TFTP
                // server.
                try
                {
                    // Only V1 starts its service at this point; other revisions start theirs in
                    // onFinishedDownload with the gateway. A failed start is logged and the
                    // download still goes ahead.
                    if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1)
                    {
                        tftpPort = fwUpdateService.startService(currentDir, null);
                    }
                }
                catch (IOException e1)
                {
                    logger.error("Cannot start the Firmware Update Service.", e1);
                }

                downloadFirmware();
            }
        });
        // The revision picks the transport: TFTP service for V1, UDP service for every other
        // revision.
        if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1)
        {
            fwUpdateService = new FirmwareUpdateServiceTFTPImpl();
        }
        else
        {
            fwUpdateService = new FirmwareUpdateServiceUDPImpl();
        }
        this.discoveryService = discoveryService;
        this.macAddress = currentGateway.getMacAddress();

        this.firmwareUpdateInfo = firmwareUpdateInfo;

        this.currentGateway = currentGateway;

        if (fwUpdateService != null)
        {
            fwUpdateService.addFWUpdateServiceListener(this);
        }

        setBounds(100, 100, 312, 191);
        // Null layout, so every component below is placed by the absolute bounds it is given.
        getContentPane().setLayout(null);

        downloadBar = new JProgressBar();
        downloadBar.setBounds(30, 20, 250, 20);
        getContentPane().add(downloadBar);

        updateBar = new JProgressBar();
        updateBar.setBounds(30, 73, 250, 20);
        getContentPane().add(updateBar);

        JLabel lblDownloadingFirmware = new JLabel("Downloading firmware");
        lblDownloadingFirmware.setBounds(30, 43, 187, 14);
        getContentPane().add(lblDownloadingFirmware);

        JLabel lblUpdatingFirmware = new JLabel("Updating firmware");
        lblUpdatingFirmware.setBounds(30, 96, 250, 14);
        getContentPane().add(lblUpdatingFirmware);

        btnClose = new JButton("Close");
        btnClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                setVisible(false);
            }
        });
        btnClose.setBounds(191, 123, 89, 29);
        // Revealed by the timeout, success, error and download-failure paths.
        btnClose.setVisible(false);
        getContentPane().add(btnClose);

        lblDownloadResult = new JLabel("");
        lblDownloadResult.setBounds(234, 43, 50, 14);
        getContentPane().add(lblDownloadResult);

        JLabel lblUpdateResult = new JLabel("");
        lblUpdateResult.setBounds(234, 96, 46, 14);
        getContentPane().add(lblUpdateResult);

        // Must follow setBounds, since centering uses this dialog's own width and height.
        setCenter();
    }

    private void setCenter()
    {
        Rectangle parentRect = getParent().getBounds();
        Rectangle selfRect = this.getBounds();
        // Example: a parent at (0,0) sized 800x600 and this 312x191 dialog give newX = (800-312)/2
        // = 244 and newY = (600-191)/2 = 204, using integer division.
        int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
        int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;

        this.setLocation(newX, newY);
    }

    /**
     * 
     * Defines whether the dialog can be closed by the user.
     * 
     * @param isCloseable
     */
    private void setDialogCloseable(boolean isCloseable)
    {
        if (!isCloseable)
        {
            // Do nothing
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }
        else
        {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }
    }

    private void downloadFirmware()
    {
        // The MD5 check in onFinishedDownload reads aio.hex from java.io.tmpdir, so the service
        // directory and that folder must be the same place for the check to see this file.
        File dir = fwUpdateService.getDirectory();
        aioHexFile = new File(dir, "aio.hex");
        DownloadTask downloadTask = new DownloadTask(firmwareUpdateInfo.getDownloadUrl(), this, aioHexFile);

        // The timer is reused when the fatal-error retry calls this again; the MD5 retry path
        // creates its own Timer instead.
        if (downloadTimer == null)
        {
            downloadTimer = new Timer();
        }

        // The download starts one second later on the timer's thread, so its callbacks do not run
        // on the Swing thread.
        downloadTimer.schedule(downloadTask, 1000);
    }

    /**
     * Starts fetching process: sends a message to gateway providing the IP and port address
     * from which the gateway receives the fw file
     */
    public void sendFetchToGateway()
    {
        StringBuilder sbRequest = new StringBuilder();
        sbRequest.append("UPD:");
        String tftpIpAddress = NetworkUtil.getTFTPServerAddress(currentGateway.getIpAddress());

        // With no server address nothing is sent; on the path from onFinishedDownload the timeout
        // timer is already running, so onTimeout ends the attempt later.
        if (tftpIpAddress == null)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    JOptionPane.showMessageDialog(FirmwareUpdateDlg.this,
                            "Could not get property TFTP Server information. Please check.", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
            });
            return;
        }

        // Port 0 means no TFTP port was obtained, and 80 is sent in its place.
        if (tftpPort == 0)
        {
            tftpPort = 80;
        }
        sbRequest.append(tftpIpAddress + "/" + tftpPort);
        sbRequest.append("\n");

        logger.debug("The request sent to Gateway to fetch is " + sbRequest);
        // Sent through the discovery service to the gateway's socket, addressed by MAC and
        // authorised with the stored admin password.
        discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), macAddress,
                discoveryService.getAdminPassword(), sbRequest.toString());
    }

    /**
     * This method is for firmware version 1 before which over the TFTP Protocol.
     * send the REC: message to all gateway in the network.only the message just for version 1
     * 
     * @param port
     */
    private void sendRecFetchMessage(int port)
    {
        try
        {
           // Broadcasts "REC:" followed by the port as two big-endian bytes to UDP port 1901 on
           // the network's broadcast address; each failure is only logged.
           DatagramSocket socket = new DatagramSocket();
            
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write("REC:".getBytes());
            bos.write(intToByteArray(port));             
            
            byte [] buff = bos.toByteArray();
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            packet.setAddress(java.net.InetAddress.getByName(NetworkUtil.getBroadcastAddress()));

            packet.setPort(1901);
            socket.send(packet);
        }
        catch (UnknownHostException e)
        {
            logger.error("UnknownHostException", e);
        }
        catch (SocketException e)
        {
            logger.error("SocketException", e);
        }
        catch (IOException e)
        {
          logger.error("IOException", e);
        }
    }

    /**
     * This method to make a int to the 2 length Byte[].This method just need
     * for [REC:00000]
     * 
     * @param value
     * @return byte[]
     */
    private final byte[] intToByteArray(int value)
    {
        // Keeps the low 16 bits, high byte first: 0x1234 becomes {0x12, 0x34}, and any bits above
        // 16 are lost.
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }

    /**
     * 
     * getUpdateResult:gain the result of the firmware update for the main window.
     * 
     * @return 0 or 1
     */
    public int getUpdateResult()
    {
        // Returns -1 while no outcome has been recorded, otherwise 0 for failure or 1 for success.
        return result;
    }

    /**
     * 
     * This method defined to display Operation timedout message to the user.
     */
    public void onTimeout()
    {
        // Fires when the gateway has not begun a transfer within TIMEOUT_FOR_READ_REQUEST; the
        // service is shut down, so a new attempt needs a new dialog.
        logger.warn("No request from Gateway, please check the Gateway");
        result = UPDATE_FAIL;
        timeoutTimer.stopTimer();
        fwUpdateService.shutDown();
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                btnClose.setVisible(true);
                JOptionPane.showMessageDialog(FirmwareUpdateDlg.this,
                        "No request from Gateway, please check the Gateway", "Error", JOptionPane.ERROR_MESSAGE);
            }
        });
    }

    @Override
    public void onServiceShutdown(FWUpdateServiceShutdownEvent event)
    {
        logger.info("TFTP Server shutdown!");
    }

    @Override
    public void onServiceStartup(FWUpdateServiceStartEvent event)
    {
        logger.info("TFTP Server started!");
    }

    @Override
    public void onTransferStart(TransferStartEvent event)
    {
        // The gateway has started reading, so the timer is stopped to keep onTimeout from failing
        // a running transfer.
        timeoutTimer.stopTimer();
        logger.debug("TFTP server starts transfering data");
    }

    @Override
    public void onTransferEnd(TransferEndEvent event)
    {
        logger.info("Firmware updated successfully.");
        result = UPDATE_SUCCESS;

        // After accomplishing the firmware update, get the gateway status and
        // show it on the main windows.
        RefreshGatewayStatus task = new RefreshGatewayStatus();
        // Asks the gateway for its status one second later on a separate timer thread, independent
        // of the dialogs below.
        timer.schedule(task, 1000);

        if (!timeout)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    updateBar.setValue(updateBar.getMaximum());
                    // The reset dialog is opened before the success message box.
                    if (isResetGW)
                    {
                        String urlToReset = String.format(EVENT_REST_URL_PATTERN, currentGateway.getIpAddress());
                        GatewayResetDlg resetDlg = new GatewayResetDlg(FirmwareUpdateDlg.this, currentGateway, urlToReset);
                        resetDlg.setVisible(true);
                    }
                    JOptionPane.showMessageDialog(FirmwareUpdateDlg.this, "Firmware updated successfully.", "Info",
                            JOptionPane.INFORMATION_MESSAGE);
                    btnClose.setVisible(true);
                }
            });
        }
    }

    @Override
    public void onOnePacketTransfered(PacketTransferedEvent event)
    {
        // Progress is counted in blocks, so bytes = packet number times block size: 512 for V1,
        // 266 otherwise.
        int blockSize = 0;

        if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1)
        {
            blockSize = 512;
        }
        else
        {
            blockSize = 266;
        }

        int blockNumber = event.getPacketNumber();

        // Example: packet 10 on V1 gives 5120 bytes; with contentSize 5000 the method returns
        // without touching the bar, which onTransferEnd later fills.
        final int transferedData = blockNumber * blockSize;

        if (contentSize <= transferedData)
        {
            return;
        }
        try
        {
            // Blocks the calling service thread until the bar is updated; interruption or a
            // failing update is only printed.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run()
                {
                    updateBar.setValue(transferedData);
                }
            });
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onErrorOccurs(final FWUpdateErrorEvent event)
    {
        // Set before the UI work so getUpdateResult already reports failure while the message is
        // still queued.
        result = UPDATE_FAIL;

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                btnClose.setVisible(true);
                if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.NO_NEW_VERSION)
                {
                    logger.warn("Firmware update fails. Maybe there is no new version.");
                    JOptionPane.showMessageDialog(FirmwareUpdateDlg.this, "Maybe there is no new version", "Error",
                            JOptionPane.ERROR_MESSAGE);
                }
                else if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.FATAL_ERROR)
                {
                    logger.error("Fatal error occured during firmware update");
                    int dlgResult = JOptionPane
                            .showConfirmDialog(
                                    FirmwareUpdateDlg.this,
                                    "Fatal error occured during firmware update.\n"
                                            + "To try again, click Yes and reset the gateway manually.\n"
                                            + "If you click No now, your gateway will not work any longer (Please contact support)",
                                    "Error", JOptionPane.YES_NO_OPTION, JOptionPane.YES_OPTION);
                    // Yes restarts from the download: the close button is hidden again, the label
                    // cleared, the old timer stopped and a fresh timer made once the new file
                    // passes MD5.
                    if (dlgResult == JOptionPane.YES_OPTION)
                    {
                        btnClose.setVisible(false);
                        lblDownloadResult.setText("");
                        timeoutTimer.stopTimer();
                        downloadFirmware();
                    }
                    else if (dlgResult == JOptionPane.NO_OPTION)
                    {
                        // No hides the dialog; closing the confirm box any other way leaves it
                        // open with the close button shown.
                        setVisible(false);
                    }
                }
                else
                {
                    JOptionPane.showMessageDialog(FirmwareUpdateDlg.this,
                            "Error occurs. The reason is " + event.getErrorReason(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
    }

    @Override
    public void onStartDownload(StartDownloadEvent event)
    {
        logger.debug("Firmware starts to download.");

        // The same length is the maximum of both bars, so update progress in bytes maps directly
        // onto the update bar.
        final int contentLength = event.getContentLength();

        contentSize = event.getContentLength();

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run()
            {
                downloadBar.setMaximum(contentLength);
                downloadBar.setMinimum(0);
                
                // For updating bar
                updateBar.setMinimum(0);
                updateBar.setMaximum(contentLength);
            }
        });
    }

    @Override
    public void onFinishedDownload(DownloadFinishedEvent event)
    {
        logger.debug("Firmware downloaded successfully!");
        File fdir = new File(System.getProperty("java.io.tmpdir"));
        File hexFile = new File(fdir, "aio.hex");

        // Compare the MD5 of the downloaded file with the MD5 from FirmwareUpdateInfo
        String md5Value = Util.getMD5(hexFile.getAbsolutePath());
        // The expected digest comes from FirmwareUpdateInfo; it must be non-null, as equals is
        // called on it.
        if (!firmwareUpdateInfo.getMd5Value().equals(md5Value))
        {
            logger.error("The file downloaded does not match MD5.");
            // With a limit of 2, the first and second mismatch each trigger a new download and the
            // third reports MD5_ERROR, so at most three downloads are made.
            if (++md5Retry > MAX_MD5_RETRY_TIMES)
            {
                onError(new DownloadErrorEvent(this, DownloadErrorEvent.DownloadErrorReason.MD5_ERROR));
                return;
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    downloadBar.setValue(0);
                    lblDownloadResult.setText("");
                }
            });
            // Each retry gets a new Timer and DownloadTask, restarting after one second.
            DownloadTask downloadTask = new DownloadTask(firmwareUpdateInfo.getDownloadUrl(), this, aioHexFile);
            downloadTimer = new Timer();
            downloadTimer.schedule(downloadTask, 1000);
            return;
        }

        // Started before any message goes to the gateway, so the whole window for it to begin
        // reading counts from here.
        timeoutTimer = new TimeoutTimer();
        timeoutTimer.setTimeout(TIMEOUT_FOR_READ_REQUEST);
        timeoutTimer.addListener(this);
        timeoutTimer.startTimer();

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                downloadBar.setValue(downloadBar.getMaximum());
                lblDownloadResult.setText("Done!!");
            }
        });

        logger.debug("Current gateway version is " + currentGateway.getGatewayRevision());

        // Start the server according to the gateway revision
        if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1)
        {
            // V1 needs both messages: the UPD request through the discovery service and the REC
            // broadcast, each carrying tftpPort.
            sendFetchToGateway();
            sendRecFetchMessage(tftpPort);
        }
        else
        {
            try
            {
                // A failed start is only logged; the jump or push below still runs.
                fwUpdateService.startService(new File(System.getProperty("java.io.tmpdir")), currentGateway);
            }
            catch (IOException e)
            {
                logger.error("IOException, cannot start the fireware update service.", e);
            }

            if (!recovery)
            {
                try
                {
                    fwUpdateService.sendJumpMessage();
                }
                catch (IOException e)
                {
                    logger.error("IOException, cannot send the fireware update jump message.", e);
                }
            }
            else
            {
                // In recovery mode the firmware is pushed to the gateway directly
                ((FirmwareUpdateServiceUDPImpl) fwUpdateService).startPushing();
            }

        }
    }

    @Override
    public void onError(DownloadErrorEvent event)
    {
        final String reason = event.getErrorReason().toString();
        logger.error("Download firmware error!! The reason is " + reason);
        // Also reached from the third MD5 mismatch, which passes MD5_ERROR here.
        result = DOWNLOAD_FAIL;

        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                JOptionPane.showConfirmDialog(FirmwareUpdateDlg.this, "Error occurs. While downloading.", "Error",
                        JOptionPane.ERROR_MESSAGE);
                btnClose.setVisible(true);
            }
        });
    }

    @Override
    public void onTenKBDownloaded(DownloadEvent event)
    {
        // The bar is set to the size reported by the event, not increased by it.
        final int sizeDownload = event.getSizeDownloaded();
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                downloadBar.setValue(sizeDownload);
            }
        });
    }

    /**
     * Runs on the update timer's thread and asks the discovery service for the gateway's current
     * status.
     */
    private class RefreshGatewayStatus extends TimerTask
    {
        @Override
        public void run()
        {
            discoveryService.sendGetMessage(currentGateway);
        }
    }
}
