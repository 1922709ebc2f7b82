/*
 * Shows a modal dialog that downloads a gateway firmware image, and optionally an RF-chip image,
 * checks both against their expected MD5 values, and then flashes the gateway while two progress
 * bars show download and transfer. Opening the window starts the chain: on a V1 gateway a local
 * update service is started first, then a daemon download thread reports back through the download
 * listener methods. A verified download starts a ten-second timeout and the flash step, which
 * differs by gateway revision. The flash listeners report progress, and on success afterFlashWork
 * schedules a gateway status refresh. The shared field result holds the outcome that callers read
 * through getUpdateResult.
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
import de.dorvavan.java.services.impl.FirmwareUpdateServiceUDPNewImpl;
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
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FirmwareUpdateExDlg extends JDialog implements DownloadTaskListener, TimeoutListener {

	private static final long serialVersionUID = 3839305857608151306L;

	/**
	 * Ten seconds in milliseconds (1000 * 10 = 10000), the time allowed between starting the flash
	 * and the first transfer event before onTimeout fires.
	 */
	private static final int TIMEOUT_FOR_READ_REQUEST = 1000 * 10;

	private final JLabel lblDownloadingFirmware;

	private final JLabel lblUpdatingFirmware;

	private final JButton btnClose;

	private final JProgressBar downloadBar;

	private final JProgressBar updateBar;

	private final JLabel lblDownloadResult;

	private Gateway currentGateway;

	/**
	 * Stays -1 until a download error, timeout, flash error or completed transfer sets it, so -1
	 * means no outcome was recorded.
	 */
	private int result = -1;

	/**
	 * Port returned by the V1 update service when the window opens; it stays 0 on newer revisions
	 * or if that service failed to start.
	 */
	private int tftpPort;

	/**
	 * DOWNLOAD_FAIL and UPDATE_FAIL share the value 0, so getUpdateResult gives one failure code
	 * for both stages.
	 */
	public static final int DOWNLOAD_FAIL = 0;

	public static final int UPDATE_FAIL = 0;

	public static final int UPDATE_SUCCESS = 1;

	private GatewayDiscoveryService discoveryService;

	private FirmwareUpdateInfo firmwareUpdateInfo;

	private RFFirmwareUpdateInfo rfFirmwareUpdateInfo;

	Log logger = LogFactory.getLog(FirmwareUpdateExDlg.class);

	private int contentSize;

	private TimeoutTimer timeoutTimer;

	private FirmwareUpdateService fwUpdateService;

	private FirmwareUpdateServiceUDPCMDImpl rfUpdateService;

	/**
	 * Set only by onTimeout; afterFlashWork checks it to skip the success message once the gateway
	 * has failed to respond.
	 */
	private boolean timeout;

	private boolean recovery;

	/**
	 * Created with the dialog; its background thread runs the delayed RefreshGatewayStatus task
	 * scheduled by afterFlashWork.
	 */
	private java.util.Timer timer = new java.util.Timer("Firmware update timer");

	private boolean isResetGW;

	private File fwFile;

	private File rfFile;

	/** Downloads that may be repeated when the files do not match their MD5. */
	private static final int MAX_MD5_RETRY_TIMES = 2;

	/**
	 * Counts MD5 mismatches across the dialog's whole lifetime; it is never reset, so the limit is
	 * also shared with downloads restarted after a fatal flash error.
	 */
	private int md5Retry;

	private static final String EVENT_REST_URL_PATTERN = "http://%s/command?XC_FNC=fEEPReset&type=FF";

	/**
	 * Create the dialog.
	 */
	public FirmwareUpdateExDlg(Frame frame, GatewayDiscoveryService discoveryService,
			FirmwareUpdateInfo firmwareUpdateInfo, RFFirmwareUpdateInfo rfFirmwareUpdateInfo,
			Gateway currentGateway, boolean recovery, boolean isResetGW) {
		super(frame);
		setModal(true);
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setResizable(false);
		setBounds(100, 100, 312, 191);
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
			@Override
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnClose.setBounds(191, 123, 89, 29);
		btnClose.setVisible(false);
		getContentPane().add(btnClose);

		lblDownloadResult = new JLabel("");
		lblDownloadResult.setBounds(234, 43, 50, 14);
		getContentPane().add(lblDownloadResult);

		JLabel lblUpdateResult = new JLabel("");
		lblUpdateResult.setBounds(234, 96, 46, 14);
		getContentPane().add(lblUpdateResult);
		Utils.setCenter(this);

		this.recovery = recovery;
		this.isResetGW = isResetGW;
		this.discoveryService = discoveryService;
		this.firmwareUpdateInfo = firmwareUpdateInfo;
		this.rfFirmwareUpdateInfo = rfFirmwareUpdateInfo;
		this.currentGateway = currentGateway;
		// Create V1 or V2 specific firmware update service.
		if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1) {
			fwUpdateService = new FirmwareUpdateServiceTFTPImpl();
		}
		else {
			fwUpdateService = new FirmwareUpdateServiceUDPImpl();
		}
		if (fwUpdateService != null) {
			fwUpdateService.addFWUpdateServiceListener(new MFirmwareFlashListener());
		}
		// The RF service and its listener exist only when RF update info was given, so
		// rfUpdateService stays null otherwise.
		if (rfFirmwareUpdateInfo != null) {
			rfUpdateService = new FirmwareUpdateServiceUDPCMDImpl("RFU");
			rfUpdateService.addFWUpdateServiceListener(new MRFFirmwareFlashListener());
		}
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// The V1 service is started before the download so that its port is known when
				// flashing begins; if it throws, the error is only logged, the download still runs
				// and tftpPort stays 0.
				try {
					File currentDir = new File(System.getProperty("java.io.tmpdir"));
					// If version is V1, start a TFTP process.
					if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1) {
						tftpPort = fwUpdateService.startService(currentDir, null);
					}
				} catch (IOException e1) {
					logger.error("Cannot start the Firmware Update Service.", e1);
				}
				downloadFirmware();
			}
		});
	}

	/**
	 * Resets the download bar to the expected firmware size and runs a fresh DownloadTaskEx on its
	 * own thread, with this dialog receiving its callbacks; the constructor path, the MD5 retry
	 * and the fatal-error retry all start downloads here.
	 */
	private void downloadFirmware() {
		// Get the file size for it.
		int fileSize = Integer.valueOf(this.firmwareUpdateInfo.getFileSize());
		this.contentSize = fileSize;
		downloadBar.setMaximum(contentSize);
		downloadBar.setMinimum(0);

		// When there is no RF info, a null RF URL is passed, which asks the task for the main
		// firmware only.
		DownloadTaskEx downloadTask = new DownloadTaskEx(this.firmwareUpdateInfo.getDownloadUrl(),
				rfFirmwareUpdateInfo == null ? null : rfFirmwareUpdateInfo.getDownloadUrl(), this);
		Thread th = new Thread(downloadTask, "Firmware download thread");
		// As a daemon thread, an unfinished download does not keep the JVM running after the
		// application exits.
		th.setDaemon(true);
		th.start();
	}

	/**
	 * Asks a V1 gateway to fetch the firmware from the local TFTP server.
	 * The message has the form UPD:ip/port\n
	 */
	public void sendFetchToGateway() {
		// First, construct the message.
		StringBuilder sbRequest = new StringBuilder();
		sbRequest.append("UPD:");
		String tftpIpAddress = NetworkUtil.getTFTPServerAddress(currentGateway.getIpAddress());
		// Without a local address the gateway can reach, no request is built and only an error
		// dialog is posted to the event thread.
		if (tftpIpAddress == null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
							"Could not get property TFTP Server information. Please check.",
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			});
			return;
		}
		// A port of 0 means the V1 service did not report one, so 80 is used instead.
		if (tftpPort == 0) {
			this.tftpPort = 80;
		}
		// For example, a local address A with port 0 produces the request "UPD:A/80" followed by a
		// newline.
		sbRequest.append(tftpIpAddress + "/" + tftpPort);
		sbRequest.append("\n");
		this.logger.debug("The request sent to Gateway to fetch is " + sbRequest);
		// The request goes out through the discovery service as a settings message to this
		// gateway's socket and MAC address, using the discovery service's admin password.
		this.discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), currentGateway.getMacAddress(), discoveryService.getAdminPassword(), sbRequest.toString());
	}

	/**
	 * Broadcasts a six-byte datagram to port 1901: the four ASCII bytes "REC:" followed by the
	 * port packed into two bytes by intToByteArray. Each I/O failure is only logged.
	 */
	private void sendRecFetchMessage(int port) {
		try {
			DatagramSocket socket = new DatagramSocket();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bos.write("REC:".getBytes());
			bos.write(intToByteArray(port));
			byte[] buff = bos.toByteArray();
			DatagramPacket packet = new DatagramPacket(buff, buff.length);
			packet.setAddress(InetAddress.getByName(NetworkUtil.getBroadcastAddress()));
			packet.setPort(1901);
			socket.send(packet);
		}
		catch (UnknownHostException e) {
			logger.error("UnknownHostException", e);
		}
		catch (SocketException e) {
			logger.error("SocketException", e);
		}
		catch (IOException e) {
			logger.error("IOException", e);
		}
	}

	/**
	 * Packs the low 16 bits of value, high byte first; for example 6969 (0x1B39) becomes {0x1B,
	 * 0x39}, while 70000 keeps only 70000 - 65536 = 4464.
	 */
	private final byte[] intToByteArray(int value) {
		return new byte[] {
				(byte) (value >>> 8),
				(byte) value
		};
	}

	/**
	 * Returns UPDATE_SUCCESS (1), the shared failure value 0, or -1 if no outcome has been
	 * recorded yet.
	 */
	public int getUpdateResult() {
		return result;
	}

	/**
	 * A null file fails the check; otherwise the file's MD5 is computed and compared with the
	 * expected value from the update info.
	 */
	private boolean checkFWFileMD5(File fwFile) {
		if (fwFile == null) {
			return false;
		}
		// Check MD5 value of downloaded file.
		String md5Value = Util.getMD5(fwFile.getAbsolutePath());
		// The comparison is made from the expected string, so a null result from Util.getMD5
		// counts as a mismatch rather than throwing.
		return firmwareUpdateInfo.getMd5Value().equals(md5Value);
	}

	private boolean checkRFFileMD5(File rfFile) {
		// Without RF update info there is nothing to verify, so the RF check passes even when
		// rfFile is null.
		if (rfFirmwareUpdateInfo == null) {
			return true;
		}
		if (rfFile == null) {
			return false;
		}
		String md5Value = Util.getMD5(rfFile.getAbsolutePath());
		return rfFirmwareUpdateInfo.getMd5Value().equals(md5Value);
	}

	/**
	 * Starts the response timeout, then triggers the flash for the gateway's revision: V1 gateways
	 * are told to fetch the image, and newer ones have it pushed over UDP.
	 */
	private void startFlashFirmware(File fwFile) {
		// First, start the timer.
		timeoutTimer = new TimeoutTimer();
		timeoutTimer.setTimeout(TIMEOUT_FOR_READ_REQUEST);
		timeoutTimer.addListener(this);
		timeoutTimer.startTimer();
		logger.debug("Current gateway version is " + currentGateway.getGatewayRevision());
		if (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V1) {
			// Send request to Gateway.
			sendFetchToGateway();

			sendRecFetchMessage(this.tftpPort);
		} else {
			// This local variable hides the field of the same name, so onTimeout shuts down the
			// service made in the constructor, not this instance; progress comes through the new
			// MFirmwareFlashListener passed here.
			FirmwareUpdateServiceUDPNewImpl fwUpdateService = new FirmwareUpdateServiceUDPNewImpl();
			fwUpdateService.startService(fwFile, currentGateway, new MFirmwareFlashListener());
		}
	}

	/**
	 * Points the RF service at the downloaded RF file and its directory, then starts pushing. Any
	 * IOException, including a failed host lookup, only shows an error dialog.
	 */
	private void startFlashRFFirmware() {
		try {
			this.rfUpdateService.setFWFileName(rfFile.getName());
			this.rfUpdateService.startService(rfFile.getParentFile(), currentGateway);
			InetAddress inet = InetAddress.getByName(currentGateway.getIpAddress());
			// Blocks for up to 60000 ms waiting for the gateway to answer; pushing starts after
			// this returns, whether or not it answered.
			inet.isReachable(60000);
			this.rfUpdateService.startPushing();
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this, "Gateway restart error, please check the Gateway", "Error", JOptionPane.ERROR_MESSAGE);
		}
		
	}

	/**
	 * Runs after a flash completes. It schedules a status refresh and, unless a timeout was
	 * recorded, shows the completion dialogs on the event thread and disposes this dialog.
	 */
	private void afterFlashWork() {
		RefreshGatewayStatus task = new RefreshGatewayStatus();
		int waitInterval = 2000;
		// Gateways with an RF chip get 5000 ms instead of 2000 ms before the refresh request is
		// sent.
		if (currentGateway.isSupportRFChip()) {
			// Wait for 5 seconds.
			waitInterval = 5000;
		}
		timer.schedule(task, waitInterval);

		// The refresh is scheduled even after a timeout; only the success UI is skipped.
		if (!this.timeout) {
			// If requested, reset the gateway's EEP memory through the REST API.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateBar.setValue(updateBar.getMaximum());
					// When a reset was requested, the reset dialog is shown before the success
					// message, with the URL built from the pattern and the gateway's IP address.
					if (isResetGW) {
						String urlToReset = String.format(EVENT_REST_URL_PATTERN, currentGateway.getIpAddress());
						GatewayResetDlg resetDlg = new GatewayResetDlg(FirmwareUpdateExDlg.this, currentGateway, urlToReset);
						resetDlg.setVisible(true);
					}
					JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
							"Firmware updated successfully.", "Info",
							JOptionPane.INFORMATION_MESSAGE);
					btnClose.setVisible(true);
					// Disposing closes the modal dialog, so the caller's setVisible(true) returns
					// and it can read getUpdateResult.
					dispose();
				}
			});
		}

	}

	@Override
	public void onTimeout() {
		this.logger.warn("No request from Gateway, please check the Gateway");
		result = UPDATE_FAIL;
		this.timeout = true;
		timeoutTimer.stopTimer();
		// Shut down the firmware update service.
		fwUpdateService.shutDown();

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				btnClose.setVisible(true);
				JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
						"No request from Gateway, please check the Gateway", "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	@Override
	public void onStartDownload(final StartDownloadEvent event) {
		this.logger.debug("Firmware starts to download: " + event.getMessage());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				lblDownloadingFirmware.setText(event.getMessage());
			}
		});
	}

	@Override
	public void onFinishedDownload(DownloadFinishedEvent event) {
		this.logger.debug("Firmware downloaded successfully!");
		this.fwFile = event.getFwFile();
		this.rfFile = event.getRfFile();
		if (!this.checkFWFileMD5(fwFile) || !this.checkRFFileMD5(rfFile)) {
			this.logger.error("The firmware file downloaded does not match MD5.");
			// With MAX_MD5_RETRY_TIMES = 2, the first and second mismatches raise md5Retry to 1
			// and 2 and download again, and the third raises it to 3 and reports MD5_ERROR; that
			// allows three downloads in all.
			if (++md5Retry > MAX_MD5_RETRY_TIMES) {
				onError(new DownloadErrorEvent(this, DownloadErrorEvent.DownloadErrorReason.MD5_ERROR));
				return;
			}
			// Download again.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					downloadBar.setValue(0);
					lblDownloadResult.setText("");
				}
			});
			// Starts a new download thread; the bar reset posted above runs on the event thread
			// independently of it.
			downloadFirmware();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					downloadBar.setValue(downloadBar.getMaximum());
					lblDownloadingFirmware.setText("Download Finish");
					lblDownloadResult.setText("Done!!");
				}
			});
			// Execute flashing firmware.
			startFlashFirmware(fwFile);
		}
	}

	@Override
	public void onError(DownloadErrorEvent event) {
		final String reason = event.getErrorReason().toString();
		this.logger.error("Download firmware error!! The reason is " + reason);

		result = FirmwareUpdateExDlg.DOWNLOAD_FAIL;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JOptionPane.showConfirmDialog(FirmwareUpdateExDlg.this,
						"Error occurs. While downloading.", "Error",
						JOptionPane.ERROR_MESSAGE);
				btnClose.setVisible(true);
			}
		});
	}

	@Override
	public void onTenKBDownloaded(DownloadEvent event) {
		final int sizeDownload = event.getSizeDownloaded();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				downloadBar.setValue(sizeDownload);
			}
		});
	}

	/**
	 * Asks the discovery service to query this gateway again, so its state is refreshed after the
	 * flash.
	 */
	private class RefreshGatewayStatus extends TimerTask {

		@Override
		public void run() {
			// Send discovery message to the socket.
			discoveryService.sendGetMessage(currentGateway);
		}
	}

	/**
	 * Receives events from the main firmware service. Success is signalled when the service shuts
	 * down without an error, not when the transfer ends.
	 */
	private class MFirmwareFlashListener implements FWUpdateServiceListener {

		/**
		 * Set by onErrorOccurs so that the shutdown that follows an error does not run
		 * afterFlashWork.
		 */
		private boolean errorOccured = false;

		@Override
		public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
			logger.info("TFTP Server shutdown!");
			if (!errorOccured) {
				afterFlashWork();
			}
		}

		@Override
		public void onServiceStartup(FWUpdateServiceStartEvent event) {
			logger.info("TFTP Server started!");
		}

		@Override
		public void onTransferStart(final TransferStartEvent event) {
			timeoutTimer.stopTimer();
			logger.debug("starts transferring firmware data");
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// The same listener may report an RF-chip transfer, and the label changes to
					// match.
					if (event.flashRF) {
						lblUpdatingFirmware.setText("Updating RF-Chip firmware");
					}
					else {
						lblUpdatingFirmware.setText("Updating firmware");
					}
					updateBar.setMinimum(0);
					updateBar.setMaximum(event.getNumberOfPackets());
				}
			});
		}

		@Override
		public void onTransferEnd(TransferEndEvent event) {
			logger.info("Firmware updated successfully.");
			result = UPDATE_SUCCESS;
		}

		@Override
		public void onOnePacketTransfered(final PacketTransferedEvent event) {
			try {
				SwingUtilities.invokeAndWait(new Runnable() {
					@Override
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
			errorOccured = true;
			result = UPDATE_FAIL;
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					btnClose.setVisible(true);
					if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.NO_NEW_VERSION) {
						logger.warn("Firmware update fails. Maybe there is no new version.");
						JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
								"Maybe there is no new version", "Error",
								JOptionPane.ERROR_MESSAGE);
					} else if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.FATAL_ERROR) {
						logger.error("Fatal error occured during firmware update");
						int dlgResult = JOptionPane.showConfirmDialog(FirmwareUpdateExDlg.this,
								"Fatal error occured during firmware update.\nTo try again, click Yes and reset the gateway manually.\nIf you click No now, your gateway will not work any longer (Please contact support)",
								"Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
						// Yes restarts the whole chain from a new download, hiding Close and
						// stopping the old timeout first.
						if (dlgResult == JOptionPane.YES_OPTION) {
							btnClose.setVisible(false);
							lblDownloadResult.setText("");
							timeoutTimer.stopTimer();
							downloadFirmware();
						} else if (dlgResult == JOptionPane.NO_OPTION) {
							// No hides the dialog, which returns control to whoever opened it.
							setVisible(false);
						}
					} else if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.RF_CRC_ERROR) {
						logger.warn("RF firmware update fails. RF CRC invalid.");
						JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
								"RF firmware checksum invalid. Please update the firmware again", "Error",
								JOptionPane.ERROR_MESSAGE);
						dispose();
					} else if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.UNREACHABLE) {
						logger.warn("Firmware update fails. Gateway unreachable after firmware update");
						JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
								"Firmware update fails. Gateway unreachable after firmware update", "Error",
								JOptionPane.ERROR_MESSAGE);
						dispose();
					} else {
						JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
								"Error occurs. The reason is " + event.getErrorReason(), "Error",
								JOptionPane.ERROR_MESSAGE);
						dispose();
					}
				}
			});
		}
	}

	/**
	 * Receives events from the RF-chip service. Its transfer end, not a service shutdown, triggers
	 * afterFlashWork, and timeouts are retried before they are reported.
	 */
	private class MRFFirmwareFlashListener implements FWUpdateServiceListener {

		/**
		 * Timeouts allowed to trigger a new push before the error is shown.
		 */
		private int MAX_RETRY_TIMES = 2;

		private int retry = 0;

		@Override
		public void onServiceShutdown(FWUpdateServiceShutdownEvent event) {
			
		}

		@Override
		public void onServiceStartup(FWUpdateServiceStartEvent event) {
			
		}

		@Override
		public void onTransferStart(final TransferStartEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					lblUpdatingFirmware.setText("Updating RF-Chip firmware");
					updateBar.setMinimum(0);
					// The value is cleared because the bar may still hold the main firmware
					// transfer's last packet number.
					updateBar.setValue(0);
					updateBar.setMaximum(event.getNumberOfPackets());
				}
			});
		}

		@Override
		public void onTransferEnd(TransferEndEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					lblUpdatingFirmware.setText("Update Success");
				}
			});
			afterFlashWork();
		}

		@Override
		public void onOnePacketTransfered(final PacketTransferedEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateBar.setValue(event.getPacketNumber());
				}
			});
		}

		@Override
		public void onErrorOccurs(FWUpdateErrorEvent event) {
			if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.TIMEOUT) {
				retry++;
				if (retry > MAX_RETRY_TIMES) {
					// Display an error message.
					handleError(event);
				}
				else {
					try {
						// The 500 ms pause and the new push run on the thread that reported the
						// error, before this callback returns.
						Thread.sleep(500);
						rfUpdateService.startPushing();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				// Display an error message.
				handleError(event);
			}
		}

		/**
		 * Unlike the main listener, this leaves result unchanged and disposes the dialog in no
		 * branch; the Yes choice on a fatal error restarts from a new download.
		 */
		private void handleError(final FWUpdateErrorEvent event) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					btnClose.setVisible(true);
					if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.NO_NEW_VERSION) {
						logger.warn("RF-Chip Firmware update fails. Maybe there is no new version.");
						JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
								"Maybe there is no new version", "Error",
								JOptionPane.ERROR_MESSAGE);
					} else if (event.getErrorReason() == FWUpdateErrorEvent.FWUpdateErrorReason.FATAL_ERROR) {
						logger.error("Fatal error occured during RF-Chip firmware update");
						int dlgResult = JOptionPane.showConfirmDialog(FirmwareUpdateExDlg.this,
								"Fatal error occured during RF-Chip firmware update.\nTo try again, click Yes and reset the gateway manually.\nIf you click No now, your gateway will not work any longer (Please contact support)",
								"Error", JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
						if (dlgResult == JOptionPane.YES_OPTION) {
							btnClose.setVisible(false);
							lblDownloadResult.setText("");
							timeoutTimer.stopTimer();
							downloadFirmware();
						} else if (dlgResult == JOptionPane.NO_OPTION) {
							setVisible(false);
						}
					}  else {
						JOptionPane.showMessageDialog(FirmwareUpdateExDlg.this,
								"Error occurs. The reason is " + event.getErrorReason(), "Error",
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
	}
}
