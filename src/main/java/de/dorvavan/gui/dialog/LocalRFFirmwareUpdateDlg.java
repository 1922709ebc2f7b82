/*
 * Flashes RF-chip firmware through a UDP command service, which the constructor creates with "RFU"
 * and binds to this dialog as listener. Update checks the path and then starts the service on the
 * file's directory, waits 500 ms and starts pushing. Transfer start resets the retry count and
 * progress range, each packet advances the bar, and transfer end reports success and disposes the
 * dialog. A timeout restarts pushing until MAX_RETRY_TIMES is exceeded, and every other error is
 * shown at once. Callback UI work is passed to the event dispatch thread.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPCMDImpl;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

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

public class LocalRFFirmwareUpdateDlg extends JDialog implements FWUpdateServiceListener
{
    private static final long serialVersionUID = 1L;
    private JTextField txtFilename;
    private JProgressBar upProgress;
    private Gateway currentGateway;
    /**
     * Created once in the constructor and reused for every Update click.
     */
    private FirmwareUpdateServiceUDPCMDImpl service;
    
    private final static Log logger = LogFactory.getLog(LocalRFFirmwareUpdateDlg.class);

    /**
     * Same fixed size and centring on the parent as the main firmware dialog. The size must be set
     * before getBounds is read.
     */
    private void setCenter()
    {
        setBounds(0, 0, 487, 192);
        setResizable(false);
        setDialogCloseable(true);
        Rectangle r2 = this.getParent().getBounds();
        Rectangle r22 = this.getBounds();
        int newX = (r2.width - r22.width) / 2 + r2.x;
        int newY = (r2.height - r22.height) / 2 + r2.y;
        setLocation(newX, newY);
        getContentPane().setLayout(null);

        JLabel lblFile = new JLabel("RF-Chip Firmware File:");
        lblFile.setBounds(30, 25, 157, 14);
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
                        return "Firmware file.(*.hex)";
                    }

                    public boolean accept(File f)
                    {
                        String name = f.getName();
                        // Only ".hex" files, matched case-sensitively, plus directories for
                        // navigation.
                        return name.endsWith(".hex") || f.isDirectory();
                    }

                });

                int state = chooser.showOpenDialog(LocalRFFirmwareUpdateDlg.this);
                if (state != JFileChooser.APPROVE_OPTION)
                {
                    return;
                }

                txtFilename.setText(chooser.getSelectedFile().getAbsolutePath());
            }
        });

        btnBrowse.setBounds(368, 44, 89, 29);
        getContentPane().add(btnBrowse);

        upProgress = new JProgressBar();
        upProgress.setBounds(32, 104, 322, 15);
        getContentPane().add(upProgress);

        JButton btnRecovery = new JButton("Update");
        btnRecovery.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                setDialogCloseable(false);
                
                // Surrounding spaces are trimmed before the existence check, so a pasted path with
                // padding still resolves.
                String strFilename = txtFilename.getText().trim();
                File file = new File(strFilename);
                if (!file.exists())
                {
                    logger.debug("File does not exist: " + strFilename);
                    JOptionPane.showMessageDialog(LocalRFFirmwareUpdateDlg.this, "File does not exist.");
                    setDialogCloseable(true);
                    return;
                }
                startFlashRFFirmware(file);
            }

            
        });

        btnRecovery.setBounds(368, 99, 89, 29);
        getContentPane().add(btnRecovery);

        JLabel lblUpdatingFirmware = new JLabel("Updating Firmware");
        lblUpdatingFirmware.setBounds(30, 85, 157, 14);
        getContentPane().add(lblUpdatingFirmware);
    }
    
    /**
     * The service gets the bare file name and the parent directory separately. Pushing starts 500
     * ms after startService. An IOException shows an error and allows closing again; an interrupt
     * is only printed and leaves closing blocked.
     */
    private void startFlashRFFirmware(File rfFile)
    {
        try
        {
        	service.setFWFileName(rfFile.getName());
            service.startService(rfFile.getParentFile(), currentGateway);
            Thread.sleep(500);
            service.startPushing();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(this, "Cannot start RF-Chip firmware update: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            setDialogCloseable(true);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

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
     * The listener is registered once here, so all service events for this dialog's lifetime
     * arrive at its callbacks.
     */
    public LocalRFFirmwareUpdateDlg(Frame frame, GatewayDiscoveryService discoveryService, Gateway gateway)
    {
        super(frame);
        try
        {
            currentGateway = gateway;
            setTitle("Update");
            setCenter();

            service = new FirmwareUpdateServiceUDPCMDImpl("RFU");
            if (service != null)
            {
                service.addFWUpdateServiceListener(this);
            }
        }
        catch (Exception e)
        {
            logger.error("Cannot new LocalFirmwareUpdate.", e);
        }
    }

    /**
     * With 2, the first two timeouts in a run restart pushing and the third is reported as an
     * error.
     */
    private int MAX_RETRY_TIMES = 2;
    /**
     * Timeouts counted since the last transfer start.
     */
    private int retry = 0;
    
    /**
     * Ignored; success is reported by onTransferEnd instead.
     */
    public void onServiceShutdown(FWUpdateServiceShutdownEvent event)
    {
        return;
    }

    public void onServiceStartup(FWUpdateServiceStartEvent event)
    {
        return;
    }

    /**
     * Resetting retry here applies the limit per run rather than per dialog.
     */
    public void onTransferStart(final TransferStartEvent event)
    {
        retry = 0;
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                upProgress.setMinimum(0);
                upProgress.setValue(0);
                upProgress.setMaximum(event.getNumberOfPackets());
                setDialogCloseable(false);

            }

        });

        return;
    }

    /**
     * Success path: the message box runs on the event dispatch thread, then the dialog is released
     * by dispose.
     */
    public void onTransferEnd(final TransferEndEvent event)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                JOptionPane.showMessageDialog(LocalRFFirmwareUpdateDlg.this, "RF-Chip Firmware flashing successfully.");
                setDialogCloseable(true);
                setVisible(false);
                dispose();
            }

        });
    }

    @Override
    public void onOnePacketTransfered(final PacketTransferedEvent event)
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

    @Override
    public void onErrorOccurs(final FWUpdateErrorEvent event)
    {
        
        if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT)
        {
            retry  ++;
            if (retry > MAX_RETRY_TIMES)
            {
                handleError(event);
                
                return;
            }
            
            try
            {
                Thread.sleep(500);
                service.startPushing();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            handleError(event);
        }
    }
    
    /**
     * Shows the reason's name and allows closing again but keeps the dialog open, so the user can
     * start another attempt.
     */
    private void handleError(final FWUpdateErrorEvent event)
    {
        SwingUtilities.invokeLater(new Runnable()
        {

            public void run()
            {
                JOptionPane.showMessageDialog(LocalRFFirmwareUpdateDlg.this, "Error. The reason is " + event.getErrorReason(), "Error", JOptionPane.ERROR_MESSAGE);
                setDialogCloseable(true);
            }
            
        });
    }
}
