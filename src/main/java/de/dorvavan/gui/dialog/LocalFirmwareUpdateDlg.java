/*
 * Lets the user pick a firmware file and flash it to one gateway, taking a route chosen by the
 * gateway's revision. For V1 gateways the constructor creates a TFTP service, and opening the
 * window starts it over the temp directory and keeps its port. Update then registers this dialog
 * as listener, sends the gateway an "UPD:" settings message naming the server address and port,
 * and broadcasts a "REC:" packet with the same port. Other revisions hand the file to a new UDP
 * service that reports back to this dialog. Service callbacks drive the progress bar, and the
 * errorOccured flag decides whether a later shutdown counts as success.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceTFTPImpl;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPNewImpl;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.message.Gateway;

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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LocalFirmwareUpdateDlg extends JDialog implements FWUpdateServiceListener
{
    private static final long serialVersionUID = 1L;
    private JButton btnRecovery;
    private JTextField txtFilename;
    private JProgressBar upProgress;
    private Gateway currentGateway;
    /**
     * Packet count from the latest TransferStartEvent; it becomes the progress bar maximum.
     */
    private int numberOfPackets;
    /**
     * Port returned when the TFTP service starts on window open. It stays 0 for non-V1 gateways or
     * when starting failed, and sendFetchToGateway then sends 80 instead.
     */
    private int tftpPort;
    private GatewayDiscoveryService discoveryService;
    /**
     * Created only for V1 gateways, so it is null on every other revision.
     */
    private FirmwareUpdateService service;
    /**
     * Copied from the gateway in the constructor and used to address the settings message.
     */
    private String macAddress;
    private final static Log logger = LogFactory.getLog(LocalFirmwareUpdateDlg.class);
    private JLabel lblUpdatingFirmware;
    /**
     * Set by onErrorOccurs and never reset, so after any error a later shutdown shows no success
     * message.
     */
    private boolean errorOccured = false;

    /**
     * Sets a fixed size, centres it on the parent and builds the absolute-layout components.
     * Example: a parent at x=100 with width 1000 gives newX = (1000 - 487) / 2 + 100 = 256 + 100 =
     * 356 by integer division.
     */
    private void setCenter()
    {
        // The size must be set before getBounds is read below, or centring would use an empty
        // rectangle.
        setBounds(0, 0, 487, 192);
        setResizable(false);
        setDialogCloseable(true);
        Rectangle r2 = this.getParent().getBounds();
        Rectangle r22 = this.getBounds();
        int newX = (r2.width - r22.width) / 2 + r2.x;
        int newY = (r2.height - r22.height) / 2 + r2.y;
        setLocation(newX, newY);
        getContentPane().setLayout(null);
        
        JLabel lblFile = new JLabel("Firmware File:");
        lblFile.setBounds(30, 25, 124, 14);
        getContentPane().add(lblFile);
        
        txtFilename = new JTextField();
        txtFilename.setBounds(30, 45, 326, 25);
        getContentPane().add(txtFilename);
        txtFilename.setColumns(10);
        
        JButton btnBrowse = new JButton("Browse");
        btnBrowse.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                JFileChooser chooser = new JFileChooser();
                chooser.setFileFilter(new FileFilter()
                {

                    public String getDescription()
                    {
                        return "Firmware file (*.hex, *.mfb)";
                    }

                    // Directories pass so the chooser can be navigated. The suffix test is
                    // case-sensitive, so a file ending in ".HEX" is not listed.
                    public boolean accept(File f)
                    {
                        String name = f.getName();
                        return name.endsWith(".hex") || f.isDirectory() || name.endsWith(".mfb");
                    }

                });
                
                int state = chooser.showOpenDialog(LocalFirmwareUpdateDlg.this);
                if (state != JFileChooser.APPROVE_OPTION)
                {
                    return;
                }

                // Only the text field is filled; Update reads the field again, so a typed path
                // works the same as a chosen one.
                txtFilename.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });
        
        btnBrowse.setBounds(368, 44, 89, 29);
        getContentPane().add(btnBrowse);
        
        upProgress = new JProgressBar();
        upProgress.setBounds(32, 104, 322, 15);
        getContentPane().add(upProgress);
        
        btnRecovery = new JButton("Update");
        btnRecovery.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Closing is blocked while the update runs and is allowed again only on the
                // missing-file or missing-server-address path, by an error or by a successful shutdown.
                setDialogCloseable(false);
                btnRecovery.setEnabled(false);
                
                String strFilename = txtFilename.getText();
                File file = new File(strFilename);
                if (!file.exists())
                {
                	logger.debug("File does not exist: " + strFilename);
                    JOptionPane.showConfirmDialog(LocalFirmwareUpdateDlg.this, "File does not exist.");
                    btnRecovery.setEnabled(true);
                    setDialogCloseable(true);
                    return;
                }

                // V1 route: the TFTP service already started on window open serves the file, and
                // the gateway is told where to fetch it.
                if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1)
                {
                	if (service == null)
                		return;
                	service.setFWFileName(file.getPath());
                    // From here on the service reports to this dialog; windowClosed clears the
                    // listener again.
                    service.addFWUpdateServiceListener(LocalFirmwareUpdateDlg.this);
                    sendFetchToGateway();
                    // sendFetchToGateway re-enables the button when no server address was found.
                    if (btnRecovery.isEnabled())
                        return;
                    // The REC broadcast runs only after the UPD message was handed to the
                    // discovery service.
                    sendRecFetchMessage(tftpPort);
                }
                else
                {
                    // A fresh service is made on every click and given the file, the gateway and
                    // this dialog to report to.
                    FirmwareUpdateServiceUDPNewImpl impl = new FirmwareUpdateServiceUDPNewImpl();
                    impl.startService(file, currentGateway, LocalFirmwareUpdateDlg.this);
                }

            }
        });
        
        btnRecovery.setBounds(368, 99, 89, 29);
        getContentPane().add(btnRecovery);
        
        lblUpdatingFirmware = new JLabel("Updating Firmware");
        lblUpdatingFirmware.setBounds(30, 85, 157, 14);
        getContentPane().add(lblUpdatingFirmware);
    }
    
    /**
     * Switches between ignoring the window's close button and disposing the dialog on close.
     */
    private void setDialogCloseable(boolean isCloseable)
    {
        if(!isCloseable)
        {
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        }
        else
        {
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        }
    }

    /**
     * The layout is built before the service exists. Any exception is only logged, which can leave
     * a partly set-up dialog.
     */
    public LocalFirmwareUpdateDlg(Frame frame, GatewayDiscoveryService discoveryService, final Gateway gateway)
    {
        super(frame);
        try
        {
            currentGateway = gateway;
            setTitle("Update");
            setCenter();
            addWindowListener(new WindowAdapter()
            {

                public void windowOpened(WindowEvent e)
                {
                    // The system temp directory is the root handed to the TFTP service; the
                    // returned port is kept for the fetch messages.
                    File currentDir = new File(System.getProperty("java.io.tmpdir"));
                    try
                    {
                        if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1)
                            tftpPort = service.startService(currentDir, null);

                    }
                    catch (IOException e1)
                    {
                        logger.error("Cannot start the Firmware Update Service.", e1);
                        JOptionPane.showMessageDialog(LocalFirmwareUpdateDlg.this, "Cannot start the Firmware Update Service.", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }

                // The TFTP service is stopped with the window, whether or not it served the file,
                // and no longer reports to the closed dialog, which would take its shutdown for a
                // finished flash.
                public void windowClosed(WindowEvent e)
                {
                    if (service != null)
                    {
                        service.addFWUpdateServiceListener(null);
                        service.shutDown();
                    }
                }

            });
            
            // Only V1 gateways get the TFTP service; the other route builds its own service on
            // each Update.
            if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1)
                service = new FirmwareUpdateServiceTFTPImpl();
            
            this.discoveryService = discoveryService;
            macAddress = currentGateway.getMacAddress();
        }
        catch (Exception e)
        {
            logger.error("Cannot new LocalFirmwareUpdate.", e);
        }
    }

    /**
     * Re-enables Update in every case. With no earlier error it reports success and hides the
     * dialog rather than disposing it.
     */
    public void onServiceShutdown(FWUpdateServiceShutdownEvent event)
    {
        btnRecovery.setEnabled(true);
        if (!errorOccured)
        {
            JOptionPane.showMessageDialog(this, "Firmware flashing successfully.");
            setDialogCloseable(true);
            setVisible(false);
        }
        try
        {
            // The gateway is queried again after every shutdown, successful or not, through the
            // factory's shared discovery service.
            GatewayDiscoveryServiceFactory.getService().sendGetMessage(currentGateway);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void onServiceStartup(FWUpdateServiceStartEvent event)
    {

    }

    /**
     * Sets the progress range to 0..packet count and blocks closing. An RF flash also changes the
     * label text.
     */
    public void onTransferStart(TransferStartEvent event)
    {
        if (event.flashRF)
        {
            lblUpdatingFirmware.setText("Updating RF Firmware");
        }
        numberOfPackets = event.getNumberOfPackets();
        upProgress.setMaximum(numberOfPackets);
        upProgress.setMinimum(0);
        setDialogCloseable(false);
    }

    public void onTransferEnd(TransferEndEvent event)
    {

    }

    /**
     * invokeAndWait holds the reporting thread until the event dispatch thread has set the value.
     * It must not be called on that thread, where invokeAndWait throws an Error.
     */
    public void onOnePacketTransfered(PacketTransferedEvent event)
    {
        final int transfered = event.getPacketNumber();

        try
        {
            SwingUtilities.invokeAndWait(new Runnable()
            {
                public void run()
                {
                    upProgress.setValue(transfered);
                }

            });
            return;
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

    /**
     * The event's own message replaces the reason name but is shown only in the last branch. Every
     * branch disposes the dialog, which fires windowClosed and shuts the service down.
     */
    public void onErrorOccurs(FWUpdateErrorEvent event)
    {
        setDialogCloseable(true);
        errorOccured = true;
        String message = event.getErrorReason().toString();
        if (event.message != null) {
            message = event.message;
        }
        if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.RF_CRC_ERROR)
        {
            logger.warn("RF firmware update fails. RF CRC invalid.");
            JOptionPane.showMessageDialog(this, "RF firmware checksum invalid. Please update the firmware again", "Error", JOptionPane.ERROR_MESSAGE);
            this.dispose();
        }
        else if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.UNREACHABLE)
        {
            logger.warn("Firmware update fails. Gateway unreachable after firmware update");
            JOptionPane.showMessageDialog(this, "Firmware update fails. Gateway unreachable after firmware update", "Error", JOptionPane.ERROR_MESSAGE);
            this.dispose();
        }
        else
        {
            JOptionPane.showMessageDialog(this, "Error. The reason is " + message, "Error", JOptionPane.ERROR_MESSAGE);
            this.dispose();
        }
    }

    public void sendFetchToGateway()
    {
        StringBuilder sbRequest = new StringBuilder();
        sbRequest.append("UPD:");
        String tftpIpAddress = NetworkUtil.getTFTPServerAddress(currentGateway.getIpAddress());
        
        // No server address: the button and closing are restored, which the Update handler checks
        // to skip the REC broadcast. The error box is queued on the event dispatch thread.
        if (tftpIpAddress == null)
        {
            btnRecovery.setEnabled(true);
            setDialogCloseable(true);
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    JOptionPane.showMessageDialog(LocalFirmwareUpdateDlg.this, "Could not get property TFTP Server information. Please check.", "Error", JOptionPane.ERROR_MESSAGE);
                }
                
            });
            return;
        }
        // A port of 0 means the TFTP service never started, so 80 is sent instead.
        if (tftpPort == 0)
            tftpPort = 80;
        sbRequest.append(tftpIpAddress + "/" + tftpPort);
        sbRequest.append("\n");
        logger.debug("The request sent to Gateway to fetch is " + sbRequest);
        discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), macAddress, discoveryService.getAdminPassword(), sbRequest.toString());

    }

    /**
     * Broadcasts "REC:" followed by the port as two big-endian bytes to UDP port 1901 on the
     * broadcast address (setting broadcast.address). Failures are only logged, and the socket is
     * always closed.
     */
    private void sendRecFetchMessage(int port)
    {
        DatagramSocket socket = null;
        try
        {
            socket = new DatagramSocket();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write("REC:".getBytes());
            bos.write(intToByteArray(port));
            byte[] buff = bos.toByteArray();
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            packet.setAddress(InetAddress.getByName(NetworkUtil.getBroadcastAddress()));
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
        finally
        {
            if (socket != null)
            {
                socket.close();
            }
        }
    }

    /**
     * Keeps only the low 16 bits, high byte first. Example: 6969 = 0x1B39 gives {0x1B, 0x39};
     * larger ports lose their upper bits.
     */
    private final byte[] intToByteArray(int value)
    {
        return new byte[] { (byte) (value >>> 8), (byte) value };
    }
}
