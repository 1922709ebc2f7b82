/*
 * Dialog that flashes a firmware file chosen by the user onto one gateway and tracks the upload as
 * a listener of the firmware update service. Pressing Recover checks that the file exists,
 * disables the button and starts a FirmwareUpdateServiceUDPNewImpl with this dialog as its
 * listener. The service then reports transfer start, each packet, transfer end, errors and
 * shutdown through the callbacks below. These set the progress bar, lock closing during the
 * transfer, and on shutdown confirm success unless an error was flagged.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPNewImpl;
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

public class RecoveryDlg extends JDialog implements FWUpdateServiceListener {
	private static final long serialVersionUID = 1L;
	private JTextField txtFilename;
	private JProgressBar upProgress;
	private JLabel lblUpdatingFirmware;
	private JButton btnRecovery;
	/**
	 * Gateway given to the constructor; it is handed to the update service and used for every
	 * status query sent later.
	 */
	private Gateway currentGateway;
	/**
	 * Packet count from the last transfer start event, also used as the progress bar maximum.
	 */
	private int numberOfPackets;
	
	/**
	 * Set by onErrorOccurs and read by onServiceShutdown to skip the success message and the
	 * gateway refresh.
	 */
	private boolean errorOcurred = false;
	
	private static final Log logger = LogFactory.getLog(RecoveryDlg.class);
	
	/**
	 * Builds the fixed layout and centres the dialog over its parent; it must run after
	 * super(frame) so getParent() is set.
	 */
	private void setCenter() {
		setBounds(0, 0, 487, 192);	
		setResizable(false);
		Rectangle parentRect = getParent().getBounds();
		Rectangle selfRect = getBounds();
		
		// Example with integer division: a parent 800x600 at (100,50) gives newX = (800-487)/2+100
		// = 256 and newY = (600-192)/2+50 = 254.
		int newX = (parentRect.width-selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height-selfRect.height) / 2 + parentRect.y;
		
		setLocation(newX, newY);
		// Null layout, so every component below is placed only by its own setBounds.
		getContentPane().setLayout(null);
		
		JLabel lblFile = new JLabel("Firmware File:");
		lblFile.setBounds(30, 25, 124, 14);
		getContentPane().add(lblFile);
		
		txtFilename = new JTextField();
		txtFilename.setBounds(30, 45, 326, 25);
		getContentPane().add(txtFilename);
		txtFilename.setColumns(10);
		
		JButton btnBrowse = new JButton("Browse");
		btnBrowse.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileFilter(new FileFilter() {
					@Override
					public String getDescription() {
						return "Firmware file.(*.hex)";
					}
					@Override
					public boolean accept(File f) {
						String fileName = f.getName();
						return fileName.endsWith(".hex") || fileName.endsWith(".mfb") ||
							f.isDirectory();
					}
				});
				int result = chooser.showOpenDialog(RecoveryDlg.this);
				if(result != JFileChooser.APPROVE_OPTION)
					return;
				txtFilename.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});
		
		btnBrowse.setBounds(368, 44, 89, 23);
		getContentPane().add(btnBrowse);
		
		upProgress = new JProgressBar();
		upProgress.setBounds(32, 104, 322, 15);
		getContentPane().add(upProgress);
		
		btnRecovery = new JButton("Recover");
		btnRecovery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String strFilename = txtFilename.getText();
				File file = new File(strFilename);
				// A missing file only shows a dialog and returns, leaving the button enabled so
				// the path can be corrected.
				if (file.exists() == false) {
					JOptionPane.showConfirmDialog(RecoveryDlg.this, "File does not exist.");
					return;
				}
				
				//Turn off the button
				btnRecovery.setEnabled(false);
				
				// A new service is created on each press; the button stays disabled until
				// onServiceShutdown re-enables it.
				FirmwareUpdateServiceUDPNewImpl service = new FirmwareUpdateServiceUDPNewImpl();
				service.startService(file, currentGateway, RecoveryDlg.this);
			}
		});
		btnRecovery.setBounds(368, 99, 89, 23);
		getContentPane().add(btnRecovery);
		
		lblUpdatingFirmware = new JLabel("Updating Firmware");
		lblUpdatingFirmware.setBounds(30, 85, 157, 14);
		getContentPane().add(lblUpdatingFirmware);
	}
	
	public RecoveryDlg(Frame frame, Gateway gateway) {
		super(frame);
		currentGateway = gateway;
		setTitle("Recovery");
		setCenter();
	}

	/**
	 * Last callback of a run: Recover is re-enabled, and the refresh and success message happen
	 * only when no error was reported.
	 */
	public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
		btnRecovery.setEnabled(true);
		if(!errorOcurred) {
			refreshGateway();
			JOptionPane.showMessageDialog(this, 
					"Firmware flashing successfully.");
		}
		setWindowCloseable(true);
		
		setVisible(false);
	}

	public void onServiceStartup(FWUpdateServiceStartEvent event) {
	}

	public void onTransferStart(TransferStartEvent event) {
		if(event.flashRF)
			lblUpdatingFirmware.setText("Updating RF Firmware");
		else
			lblUpdatingFirmware.setText("Updating Firmware");
		numberOfPackets = event.getNumberOfPackets();
		// The maximum equals the packet count, so onOnePacketTransfered can pass packet numbers
		// straight to setValue.
		upProgress.setMaximum(numberOfPackets);
		upProgress.setMinimum(0);
		// Closing is blocked for the rest of the transfer; onServiceShutdown lifts this again.
		setWindowCloseable(false);
	}

	public void onTransferEnd(TransferEndEvent event) {
		try {
			GatewayDiscoveryServiceFactory.getService().sendGetMessage(currentGateway);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void onOnePacketTransfered(PacketTransferedEvent event) {
		final int transfered = event.getPacketNumber();

		try {
			// The progress update runs on the Swing event thread, and this call blocks until the
			// value has been set.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					upProgress.setValue(transfered);
				}
			});
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onErrorOccurs(FWUpdateErrorEvent event) {
		// Set before any dialog is shown, so the shutdown callback skips the success path.
		errorOcurred = true;
		// RF CRC and unreachable errors are logged as warnings with their own text; any other
		// reason is shown only through its string form. Every branch disposes the dialog.
		if(event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.RF_CRC_ERROR) {
			logger.warn("RF firmware update fails. RF CRC invalid.");
			JOptionPane.showMessageDialog(this, 
					"RF firmware checksum invalid. Please update the firmware again", 
					"Error", JOptionPane.ERROR_MESSAGE);
			dispose();
		} else if(event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.UNREACHABLE) {
			logger.warn("Firmware update fails. Gateway unreachable after firmware update");
			JOptionPane.showMessageDialog(this, 
					"Firmware update fails. Gateway unreachable after firmware update", 
					"Error", JOptionPane.ERROR_MESSAGE);
			dispose();
		} else {
			JOptionPane.showMessageDialog(this, "Error. The reason is " + event.getErrorReason(), 
					"Error", JOptionPane.ERROR_MESSAGE);
			dispose();
		}
	}
	
	/**
	 * DISPOSE_ON_CLOSE lets the title bar button dispose the dialog; DO_NOTHING_ON_CLOSE makes it
	 * ignore the click.
	 */
	private void setWindowCloseable(boolean isCloseable) {
		if(isCloseable) {
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		} else {
			setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);	
		}
	}
	
	/**
	 * The status query runs on a daemon thread, so network I/O does not hold up the caller and the
	 * thread does not keep the JVM alive.
	 */
	private void refreshGateway() {
		RefreshGatewayStatus task = new RefreshGatewayStatus();
		Thread th = new Thread(task, "refresh gateway task");
		th.setDaemon(true);
		th.start();
	}
	
	private class RefreshGatewayStatus implements Runnable {
		@Override
		public void run() {
			try {
				GatewayDiscoveryService discoveryService = 
					GatewayDiscoveryServiceFactory.getService();
				discoveryService.sendGetMessage(currentGateway);
			} catch (IOException e) {
				logger.debug("get discovery service error", e);
			}
		}
	}
}
