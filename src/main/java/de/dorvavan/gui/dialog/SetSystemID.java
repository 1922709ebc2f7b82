/*
 * Shows a small dialog that fetches a new system ID from a remote server and writes it to the
 * given gateway, then displays it. The constructor builds the busy view and registers a
 * windowOpened listener. When the window opens, that listener calls startSetSID, which runs getSID
 * and then setSID on a pool thread. Screen changes are posted back through
 * SwingUtilities.invokeLater: on success the busy view is swapped for the ID and an OK button, and
 * on any failure an error box appears and the dialog disposes itself. getSID hands the SID handler
 * a LoggerFactory whose MLogger forwards everything to this class's log4j logger.
 */
package de.dorvavan.gui.dialog;

import com.jalsavik.aiocore.logger.LoggerFactory;
import com.jalsavik.aiocore.taskmanager.ServerSIDHandler;
import com.jalsavik.aiocore.taskmanager.ServerSIDHandlerFactory;

import de.dorvavan.gui.Utils;
import de.dorvavan.java.platform.PlatformManager;
import de.dorvavan.java.services.GatewayExecutionException;
import de.dorvavan.java.services.GatewaySettingService;
import de.dorvavan.java.services.impl.GatewaySettingServiceImpl;
import de.dorvavan.message.Gateway;
import de.dorvavan.threadpool.MExecutor;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.concurrent.Executor;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SetSystemID extends JDialog {

	private static final long serialVersionUID = -2888538613292304395L;

	private static final Logger logger = Logger.getLogger(SetSystemID.class);

	private static final String SERVER = "sid-server.example";

	private final JPanel contentPanel = new JPanel();

	private final JButton okButton;

	private final JLabel waitingImg;

	private Gateway currentGateway;

	private JLabel lblSettingSystemId;

	private JLabel lblTheCurrentSystem;

	private JLabel labelSystemID;

	public SetSystemID(Frame frame, Gateway gateway) {
		super(frame);
		this.currentGateway = gateway;
		// Ignoring the close button keeps the dialog open while the request runs; the success path
		// switches this to DISPOSE_ON_CLOSE, and the failure paths call dispose themselves.
		this.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

		String osName = PlatformManager.getInstance().getOSName();
		
		// On Mac OS X the dialog is 180 pixels wide instead of 200; the labels are always 180
		// wide.
		if (osName.equals("Mac OS X")) {
			setBounds(0, 0, 180, 160);	
		} else {
			setBounds(0, 0, 200, 160);
		}

		Rectangle parentRect = this.getParent().getBounds();
		Rectangle selfRect = this.getBounds();
		// Centres the dialog on its owner, for example a parent at x=100 with width 800 and a
		// dialog width of 200 gives (800-200)/2+100 = 400.
		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;
		this.setLocation(newX, newY);
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// With a null layout every child below is placed by its setBounds values alone.
		contentPanel.setLayout(null);
		{
			okButton = new JButton("OK");
			okButton.setBounds(50, 85, 80, 29);
			contentPanel.add(okButton);
			okButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					SetSystemID.this.dispose();

				}
			});
			okButton.setActionCommand("OK");			
			// The button stays hidden until the success path shows it, and it is registered as the
			// root pane's default button.
			okButton.setVisible(false);
			getRootPane().setDefaultButton(okButton);
		}

		waitingImg = new JLabel();
		waitingImg.setIcon(new ImageIcon(
				SetSystemID.class.getResource("/de/dorvavan/gui/res/busy.gif")));
		waitingImg.setBounds(60, 10, 60, 60);
		contentPanel.add(waitingImg);

		lblSettingSystemId = new JLabel("Setting System ID");
		lblSettingSystemId.setHorizontalAlignment(SwingConstants.CENTER);
		lblSettingSystemId.setBounds(0, 78, 180, 16);
		contentPanel.add(lblSettingSystemId);

		lblTheCurrentSystem = new JLabel("The Current System ID is");
		lblTheCurrentSystem.setHorizontalAlignment(SwingConstants.CENTER);
		lblTheCurrentSystem.setBounds(0, 27, 180, 16);
		lblTheCurrentSystem.setVisible(false);
		contentPanel.add(lblTheCurrentSystem);

		labelSystemID = new JLabel("");
		labelSystemID.setHorizontalAlignment(SwingConstants.CENTER);
		labelSystemID.setBounds(0, 55, 180, 16);
		labelSystemID.setVisible(false);
		contentPanel.add(labelSystemID);

		// Starting the work from windowOpened means the request begins only after the dialog has
		// been shown, not during construction.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				startSetSID();
			}
		});

		Utils.setCenter(this);
	}

	private void startSetSID() {
		// getSID and setSID do network I/O, so they run on the shared executor rather than on the
		// event thread.
		Executor executor = MExecutor.getInstance().getExecutor();
		executor.execute(new Runnable() {
			public void run() {
				try {
					String sid = getSID(SERVER);
					// getSID returns an empty string when the response has no TOKEN, so that case
					// is reported here as a missing ID.
					if (null == sid || sid.length() <= 0) {
						JOptionPane.showMessageDialog(SetSystemID.this,
								"Could not get property system ID from Server.",
								"Error", JOptionPane.ERROR_MESSAGE);
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								SetSystemID.this.dispose();
							}
						});
						return;
					}

					setSID(sid);
					// A final copy is needed so the anonymous Runnable can capture the ID.
					final String nsid = sid;
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// Closing is allowed only once the ID has been written and is on
							// screen.
							SetSystemID.this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							
							okButton.setVisible(true);
							lblSettingSystemId.setVisible(false);
							waitingImg.setVisible(false);
							lblTheCurrentSystem.setVisible(true);
							labelSystemID.setText(nsid);
							labelSystemID.setVisible(true);
						}
					});
					return;
				} catch (final java.io.IOException e) {
					JOptionPane.showMessageDialog(SetSystemID.this,
							"Error: " + e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							SetSystemID.this.dispose();
						}
					});
					return;
				} catch (final org.json.JSONException e) {
					JOptionPane.showMessageDialog(SetSystemID.this,
							"Error: " + e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							SetSystemID.this.dispose();
						}
					});
					return;
				}
			}
		});
	}

	/**
	 * A new service instance is created per call; it authenticates with the gateway's IP address
	 * and password.
	 */
	private void setSID(String sid) throws IOException, JSONException {
		GatewaySettingService service = new GatewaySettingServiceImpl();
		service.setSystemID(currentGateway.getIpAddress(), currentGateway.getPassword(),
				sid);
	}

	private String getSID(String server) throws IOException, JSONException {
		// The factory ignores the requested log type and class and returns a fresh MLogger for
		// every request.
		LoggerFactory factory = new LoggerFactory() {
			public com.jalsavik.aiocore.logger.Logger getLogger(LoggerFactory.LoggerType logType, Class<?> clz) {
				return new MLogger();
			}
		};

		ServerSIDHandler handler = ServerSIDHandlerFactory.getHandler(factory);
		String rsp = handler.getNewSID(SERVER);

		// A null response, or one shorter than the 8-character header, is rejected before the
		// header is cut off, so the substring call below cannot go out of range.
		if (null == rsp) {
			throw new GatewayExecutionException("Server response is null");
		} else if (rsp.length() < "{XC_SUC}".length()) {
			throw new GatewayExecutionException("Server response format error: " + rsp);
		}

		// The response starts with a status header, followed by the JSON body
		String header = rsp.substring(0, "{XC_SUC}".length());
		// Only the header that equals the success marker is followed by a JSON object body;
		// everything after the header is parsed as that object.
		if ("{XC_SUC}".equals(header)) {

			String jsonValue = rsp.substring("{XC_SUC}".length());
			JSONTokener tokener = new JSONTokener(jsonValue);
			JSONObject jsonObj = new JSONObject(tokener);
			String sid = null;
			if (jsonObj.has("TOKEN")) {
				sid = (String) jsonObj.get("TOKEN");
			}

			if (null != sid) {
				// The ID is upper-cased, so "ab12" becomes "AB12"; a missing TOKEN becomes "".
				sid = sid.toUpperCase();
			} else {
				sid = "";
			}
			return sid;
		} else if ("{XC_AUT}".equals(header)) {
			throw new GatewayExecutionException("server authentication error.");
		} else {
			throw new GatewayExecutionException("request execution fail: " + rsp);
		}
	}

	/**
	 * Adapts the handler's logger interface by sending each level, with or without a Throwable, to
	 * the same level of SetSystemID's log4j logger.
	 */
	private class MLogger implements com.jalsavik.aiocore.logger.Logger {

		public void warn(String message, Throwable t) {
			SetSystemID.logger.warn(message, t);
		}

		public void warn(String message) {
			SetSystemID.logger.warn(message);
		}

		public void trace(String message, Throwable t) {
			SetSystemID.logger.trace(message, t);
		}

		public void trace(String message) {
			SetSystemID.logger.trace(message);
		}

		public void info(String message, Throwable t) {
			SetSystemID.logger.info(message, t);
		}

		public void info(String message) {
			SetSystemID.logger.info(message);
		}

		public void error(String message, Throwable t) {
			SetSystemID.logger.error(message, t);
		}

		public void error(String message) {
			SetSystemID.logger.error(message);
		}

		public void debug(String message, Throwable t) {
			SetSystemID.logger.debug(message, t);
		}

		public void debug(String message) {
			SetSystemID.logger.debug(message);
		}

	}
}
