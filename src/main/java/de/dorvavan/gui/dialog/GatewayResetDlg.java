/*
 * Shows a modal, indeterminate progress dialog while a gateway restarts, then asks it to reset
 * over HTTP. Once the window opens, a check task polls the gateway's reachability on a single
 * worker thread. If the gateway answers, its callback queues a reset task on the same worker,
 * which sends a GET to the reset URL and hides the dialog. If the check fails, it shows an error
 * instead. The callbacks chain the two tasks, and both run on that worker thread.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.httptransmission.GCTHttpclient;
import de.dorvavan.message.Gateway;

import java.awt.Dialog;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GatewayResetDlg extends JDialog {

	private static final long serialVersionUID = 1L;

	/**
	 * Compared against the whitespace-trimmed response body to decide whether the reset succeeded.
	 */
	private static final String SUC_RESP = "{XC_SUC}";

	private JProgressBar progressBar;

	private JLabel lblStatus;

	private String urlToReset;

	private static Log logger = LogFactory.getLog(GatewayResetDlg.class);

	/**
	 * A single thread runs the check and the reset strictly one after the other.
	 */
	private ExecutorService threadPool;

	private Gateway gateway;

	public GatewayResetDlg(Dialog frame, Gateway gateway, String urlToReset) {
		super(frame);
		this.setModal(true);
		this.gateway = gateway;
		this.threadPool = Executors.newSingleThreadExecutor();

		addWindowListener(new WindowAdapter() {
			// The sequence starts only when the window first opens, so the modal dialog is already
			// on screen while the tasks run.
			@Override
			public void windowOpened(WindowEvent e) {
				CheckGatewayTask chkTask = new CheckGatewayTask();
				chkTask.setCallback(new TaskCallback<Boolean>() {

					@Override
					public void onDone(Boolean result) {
						if (result) {
							// The reset request is bound to the local address of the gateway's
							// incoming socket.
							ResetGatewayTask resetTask = new ResetGatewayTask(gateway.getIncomeSocket()
									.getLocalAddress());
							resetTask.setCallback(new TaskCallback<Boolean>() {
								@Override
								public void onDone(Boolean result) {
									// The dialog hides whatever the reset result is; because it is
									// modal, this returns control to the code that showed it.
									GatewayResetDlg.this.setVisible(false);
								}
							});
							// This must be queued before shutdown below: shutdown still runs tasks
							// already queued but rejects new ones.
							threadPool.execute(resetTask);
						} else {
							JOptionPane.showMessageDialog(GatewayResetDlg.this,
									"Cannot reset gateway, please restart it.", "Error.", JOptionPane.ERROR_MESSAGE);
						}

						threadPool.shutdown();
					}
				});
				threadPool.execute(chkTask);
			}

		});
		this.urlToReset = urlToReset;

		this.setModalityType(ModalityType.APPLICATION_MODAL);

		this.setBounds(200, 200, 382, 122);
		this.setResizable(false);
		getContentPane().setLayout(null);

		progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressBar.setBounds(6, 20, 370, 20);
		getContentPane().add(progressBar);

		lblStatus = new JLabel("Restarting gateway...");
		lblStatus.setFont(new Font("Lucida Grande", Font.PLAIN, 12));
		lblStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		lblStatus.setBounds(213, 55, 163, 16);
		getContentPane().add(lblStatus);

		this.setCenter();
	}

	private void setCenter() {
		// Relies on the bounds set earlier in the constructor, e.g. width 382 and height 122.
		Rectangle parentRect = this.getParent().getBounds();
		Rectangle selfRect = this.getBounds();

		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;

		this.setLocation(newX, newY);
	}

	class ResetGatewayTask implements Runnable {

		private TaskCallback<Boolean> callback;

		private InetAddress address;

		public ResetGatewayTask(InetAddress localAddress) {
			this.address = localAddress;
		}

		public void setCallback(TaskCallback<Boolean> callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			try {
				GCTHttpclient client = new GCTHttpclient();

				byte[] rsp = client.sendGetRequest(urlToReset, address);
				// Decoded with the platform default charset and trimmed, so surrounding whitespace
				// or line breaks still match SUC_RESP.
				String resp = new String(rsp).trim();

				logger.debug("After reseting, the response is " + resp);

				if (SUC_RESP.equals(resp)) {

					if (callback != null) {
						callback.onDone(true);
					}

				} else {

					if (callback != null) {
						callback.onDone(false);
					}
				}

			} catch (MalformedURLException e) {
				// A malformed URL and an I/O failure both report false to the callback.
				logger.error("URL to reset Gateway is incorrect. The url is " + urlToReset);

				if (callback != null) {
					callback.onDone(false);
				}

			} catch (IOException e) {
				logger.error("Cannot open the url: " + urlToReset, e);

				if (callback != null) {
					callback.onDone(false);
				}
			}
		}

	}

	class CheckGatewayTask implements Runnable {

		private TaskCallback<Boolean> callback;

		public void setCallback(TaskCallback<Boolean> callback) {
			this.callback = callback;
		}

		@Override
		public void run() {
			// At most three attempts, each after a 2 second sleep, so about 6 seconds pass before
			// giving up.
			int i = 0;
			while (i < 3) {
				try {
					Thread.sleep(2000); // 2 seconds, delay a while then Gateway
										// may be shutdown completely.
					if (!gateway.isReachable()) {
						logger.debug(String.format("Cannot reach gateway %s. Retry...", gateway.getIpAddress()));
						i++;
					} else {

						if (callback != null) {
							callback.onDone(true);
						}
						return;
					}

				} catch (InterruptedException e1) {
					// On interrupt, the callback gets false only if the gateway is reachable at
					// that moment; otherwise the task ends without any callback.
					if (gateway.isReachable()) {
						if (callback != null) {
							callback.onDone(false);
						}
					}
					return;
				}
			}

			logger.warn(String.format("Cannot reach gateway %s. Give up!", gateway.getIpAddress()));
			if (callback != null) {
				callback.onDone(false);
			}
		}

	}

	interface TaskCallback<T> {

		void onDone(T result);

	}

}
