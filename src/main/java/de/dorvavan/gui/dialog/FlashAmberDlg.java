/*
 * Lets the user pick a firmware hex file and push it to the gateway given at construction, showing
 * progress in a bar. Each click on Update creates a new FirmwareUpdateServiceAmbImpl, registers
 * this dialog as its listener and starts it. The service then calls back into the transfer events.
 * The start event sizes the progress bar and locks the close button, each packet event moves the
 * bar, and the end or error event unlocks closing and tells the user the outcome.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.FirmwareUpdateService;
import de.dorvavan.java.services.event.FWUpdateErrorEvent;
import de.dorvavan.java.services.event.FWUpdateServiceShutdownEvent;
import de.dorvavan.java.services.event.FWUpdateServiceStartEvent;
import de.dorvavan.java.services.event.PacketTransferedEvent;
import de.dorvavan.java.services.event.TransferEndEvent;
import de.dorvavan.java.services.event.TransferStartEvent;
import de.dorvavan.java.services.impl.FirmwareUpdateServiceAmbImpl;
import de.dorvavan.java.services.listener.FWUpdateServiceListener;
import de.dorvavan.message.Gateway;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlashAmberDlg extends JDialog implements FWUpdateServiceListener {

	private static final long serialVersionUID = 1L;

	private JTextField txtFilename;
	private JProgressBar upProgress;
	private Gateway currentGateway;

	/**
	 * Packet count from the latest transfer start event, used as the progress bar maximum.
	 */
	private int numberOfPackets;

	private static final Log logger = LogFactory.getLog(FlashAmberDlg.class);

	private void setCenter() {
		// The size is fixed here first because the centering arithmetic below reads this dialog's
		// own bounds.
		this.setBounds(0, 0, 487, 192);
		this.setResizable(false);

		Rectangle parentRect = this.getParent().getBounds();
		Rectangle selfRect = this.getBounds();

		// Example: a parent at x=100 with width 800 and this dialog's width 487 gives
		// (800-487)/2+100 = 156+100 = 256.
		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;

		this.setLocation(newX, newY);
		// With no layout manager, each component below is placed only by its absolute setBounds
		// rectangle.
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
				FileDialog fileDlg = new FileDialog(FlashAmberDlg.this, "Select hex file.");
				fileDlg.setFilenameFilter(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// The suffix test is case-sensitive, so a name ending in ".HEX" does not
						// pass this filter.
						return name.endsWith(".hex");
					}

				});

				// FileDialog is modal, so this call blocks until the user picks a file or cancels;
				// a cancel leaves getFile and getDirectory null, and the field is then left
				// unchanged.
				fileDlg.setVisible(true);
				if (fileDlg.getFile() == null || fileDlg.getDirectory() == null) {
					return;
				}

				File hexFile = new File(fileDlg.getDirectory(), fileDlg.getFile());
				txtFilename.setText(hexFile.getAbsolutePath());
			}
		});
		btnBrowse.setBounds(368, 44, 89, 25);
		getContentPane().add(btnBrowse);

		upProgress = new JProgressBar();
		upProgress.setBounds(32, 104, 322, 15);
		getContentPane().add(upProgress);

		JButton btnRecovery = new JButton("Update");
		btnRecovery.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A new service is built on every click and this dialog is registered before
				// starting, so that all of that service's transfer events arrive in the handlers
				// below.
				FirmwareUpdateService service = new FirmwareUpdateServiceAmbImpl();
				service.addFWUpdateServiceListener(FlashAmberDlg.this);
				String strFilename = txtFilename.getText();
				File file = new File(strFilename);
				// A missing file ends the click here and the created service is never started.
				if (!file.exists()) {
					JOptionPane.showConfirmDialog(FlashAmberDlg.this, "File does not exist.");
					return;
				}

				service.setFWFileName(file.getPath());
				try {
					// The service gets the file's parent directory and the gateway; its file name
					// was set just before. A startup IOException is logged and shown, and the
					// dialog stays open for another attempt.
					service.startService(file.getParentFile(), currentGateway);
				} catch (IOException e1) {
					logger.error("Cannot start pushing packets to Gateway.", e1);
					JOptionPane.showMessageDialog(FlashAmberDlg.this, "Cannot start pushing packets to Gateway: " + e1.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}

			}
		});
		btnRecovery.setBounds(368, 99, 89, 25);
		getContentPane().add(btnRecovery);

		JLabel lblUpdatingFirmware = new JLabel("Updating Firmware");
		lblUpdatingFirmware.setBounds(30, 85, 157, 14);
		getContentPane().add(lblUpdatingFirmware);
	}

	public FlashAmberDlg(final Frame frame, final Gateway gateway) {
		super(frame);

		this.currentGateway = gateway;
		this.setTitle("Update amber firmware");
		setCenter();
	}

	@Override
	public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {

	}

	@Override
	public void onServiceStartup(FWUpdateServiceStartEvent event) {
	}

	@Override
	public void onTransferStart(TransferStartEvent event) {
		// Packet numbers map straight onto the bar, e.g. packet 40 of 200 shows 20%.
		this.numberOfPackets = event.getNumberOfPackets();
		this.upProgress.setMaximum(this.numberOfPackets);
		this.upProgress.setMinimum(0);

		// The close button does nothing while packets are in flight; only the end or error handler
		// re-enables it.
		setWindowCloseable(false);
	}

	@Override
	public void onTransferEnd(TransferEndEvent event) {
		JOptionPane.showMessageDialog(this, "Firmware flashing successfully.");
		setWindowCloseable(true);
		// Hides rather than disposes; DISPOSE_ON_CLOSE applies only to a later close by the user.
		this.setVisible(false);
	}

	@Override
	public void onOnePacketTransfered(PacketTransferedEvent event) {
		final int transfered = event.getPacketNumber();
		try {
			// invokeAndWait runs setValue on the Swing event thread and makes the calling thread
			// wait until it finishes. Interruption and failures are only printed.
			SwingUtilities.invokeAndWait(new Runnable() {
				
				@Override
				public void run() {
					FlashAmberDlg.this.upProgress.setValue(transfered);					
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
		// After an error the dialog becomes closable again, but it stays visible so the user can
		// retry or close it.
		setWindowCloseable(true);
		JOptionPane.showMessageDialog(this, "Error. The reason is " + event.getErrorReason(), "Error",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Until the first transfer starts, the dialog keeps JDialog's default close behaviour, which
	 * hides it.
	 */
	private void setWindowCloseable(boolean isCloseable) {
		if (isCloseable) {
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		} else {
			this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}
	}
}
