/*
 * Shows the gateway's details read-only and offers a clickable link that starts firmware recovery.
 * setSelectedGateway stores the gateway, fills the labels from it and from the firmware check
 * service, then locks the fields. cleanData resets the labels and locks the fields again. A click
 * on the link runs startToRecovery. For one hardware value it first asks the user for a version
 * through GatewayVersionSelectDlg, whose onNext callback continues here; otherwise it goes
 * straight to recoverFirmware, which opens the recovery dialog and may copy the latest version
 * into the current one.
 */
package de.dorvavan.gui.elements;

import de.dorvavan.gui.Utils;
import de.dorvavan.gui.dialog.FirmwareUpdateExRecoveryDlg;
import de.dorvavan.gui.dialog.GatewayVersionSelectDlg;
import de.dorvavan.java.services.FirmwareCheckServiceFactory;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class RecoveryTab extends JPanel implements GatewayVersionSelectDlg.GatewaySelectDlgListener {
	private static final long	serialVersionUID	= 1410259927909153865L;
	private final JLabel		lblGatewayVersion;
	private final JLabel		labelRFchipVersion;
	private final JTextField	txtName;
	private final JLabel		lblCurrent;
	private final JLabel		lblRFcurrent;
	private final JLabel		lblLatest;
	private final JLabel		lblRFlatest;
	private final JLabel		lblRecovery;

	/**
	 * Null until setSelectedGateway is called; startToRecovery returns early while it is null, but
	 * onNext and recoverFirmware dereference it.
	 */
	private Gateway				currentGateway;
	private JTextField			textMac;

	/** Create the panel. */
	public RecoveryTab() {
		// Null layout: every component is placed with absolute setBounds values, so moving one
		// means adjusting its neighbours' coordinates by hand.
		setLayout(null);

		JLabel lblGWVersion = new JLabel("Gateway Version");
		lblGWVersion.setBounds(22, 11, 112, 16);
		add(lblGWVersion);

		lblGatewayVersion = new JLabel("");
		lblGatewayVersion.setBounds(139, 11, 181, 20);
		add(lblGatewayVersion);

		labelRFchipVersion = new JLabel();
		labelRFchipVersion.setBounds(139, 30, 180, 20);
		add(labelRFchipVersion);

		JLabel lblName = new JLabel("Name");
		lblName.setHorizontalAlignment(SwingConstants.LEFT);
		lblName.setBounds(22, 60, 88, 14);
		add(lblName);

		txtName = new JTextField();
		txtName.setBounds(139, 57, 170, 20);
		add(txtName);
		txtName.setColumns(10);

		JLabel lblFirmware = new JLabel("Firmware");
		lblFirmware.setHorizontalAlignment(SwingConstants.LEFT);
		lblFirmware.setBounds(22, 148, 88, 14);
		add(lblFirmware);

		JLabel lblCurrentVersion = new JLabel("Current version:");
		lblCurrentVersion.setBounds(139, 148, 129, 14);
		add(lblCurrentVersion);

		lblCurrent = new JLabel("n.a.");
		lblCurrent.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCurrent.setBounds(238, 148, 71, 14);
		add(lblCurrent);

		// The RF labels sit just below the firmware labels (y 161 and 196), and lockComponent
		// shows or hides them depending on whether the gateway reports an RF firmware value.
		lblRFcurrent = new JLabel("(n.a.)");
		lblRFcurrent.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRFcurrent.setBounds(248, 161, 61, 14);
		add(lblRFcurrent);

		JLabel lblLatestVersion = new JLabel("Latest version:");
		lblLatestVersion.setHorizontalAlignment(SwingConstants.LEFT);
		lblLatestVersion.setBounds(139, 185, 129, 14);
		add(lblLatestVersion);

		lblLatest = new JLabel("n.a.");
		lblLatest.setHorizontalAlignment(SwingConstants.RIGHT);
		lblLatest.setBounds(238, 185, 71, 14);
		add(lblLatest);

		lblRFlatest = new JLabel("(n.a.)");
		lblRFlatest.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRFlatest.setBounds(248, 196, 61, 16);
		add(lblRFlatest);

		lblRecovery = new JLabel("Recover gateway");
		lblRecovery.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRecovery.setForeground(Color.BLUE);
		lblRecovery.setBounds(89, 220, 220, 14);
		lblRecovery.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(lblRecovery);
		// The hand cursor set above makes this label behave as a link; only a mouse click triggers
		// recovery.
		lblRecovery.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				startToRecovery();
			}
		});

		textMac = new JTextField();
		textMac.setColumns(10);
		textMac.setBounds(139, 97, 170, 20);
		add(textMac);

		JLabel lblMacAddress = new JLabel("MAC Address");
		lblMacAddress.setHorizontalAlignment(SwingConstants.LEFT);
		lblMacAddress.setBounds(22, 99, 88, 14);
		add(lblMacAddress);
		// Runs last so that getComponents returns every component added above.
		adjustUI();
	}

	/**
	 * start to recovering gateway, and behavior is the same with start to
	 * update gateway
	 */
	protected void startToRecovery() {
		if (currentGateway == null) {
			return;
		}
		final String hwv = currentGateway.getHwv();
		// A null or empty hardware version does nothing at all: no dialog opens and no recovery
		// starts.
		if (hwv != null && hwv.length() > 0) {
			// For hardware "f3", matched ignoring case, the software version comes from the user
			// instead of the gateway; the dialog is opened later on the event thread and reports
			// the choice back through onNext.
			if (hwv.equalsIgnoreCase("f3")) {
				// need to select gateway version
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						GatewayVersionSelectDlg dlg = new GatewayVersionSelectDlg((JFrame) SwingUtilities.getRoot(RecoveryTab.this), RecoveryTab.this);
						dlg.setVisible(true);
					}
				});
			} else {
				// Any other hardware uses the gateway's own hardware, software and RF versions to
				// look up both update packages.
				FirmwareUpdateInfo fwInfo = FirmwareCheckServiceFactory.getService().getFirmwareUpdateInfo(currentGateway, currentGateway.getHwv(), currentGateway.getSWV());
				RFFirmwareUpdateInfo rfInfo = FirmwareCheckServiceFactory.getService().getRFFirmwareUpdateInfo(currentGateway, currentGateway.getRFV());
				recoverFirmware(fwInfo, rfInfo);
			}
		}
	}

	private void adjustUI() {
		Component[] comps = this.getComponents();

		Utils.adjustTextField(comps);
	}

	/**
	 * used to initial componet, all controls set to unavailable at first
	 * 
	 * @param selectedGateway
	 */
	public void setSelectedGateway(Gateway selectedGateway) {
		// Must be assigned before setComponentValue, which reads several values from
		// currentGateway rather than from its parameter; a null gateway throws there.
		this.currentGateway = selectedGateway;
		setComponentValue(selectedGateway);
		lockComponent();
	}

	private void setComponentValue(Gateway gateway) {
		lblGatewayVersion.setText(currentGateway.getGatewayVersion());
		String swv = currentGateway.getSWV();
		String hwv = currentGateway.getHwv();
		// Joins hardware and software version in upper case, with null parts left out: for example
		// hwv "f3" and swv "a1" give "(F3A1)", and both null give "()".
		labelRFchipVersion.setText("(" + ((hwv == null ? "" : hwv) + (swv == null ? "" : swv)).toUpperCase() + ")");
		txtName.setText(gateway.getName());
		textMac.setText(gateway.getMacAddress());
		lblCurrent.setText(gateway.getFWVersion());

		// The latest version comes from the firmware check service and is passed through
		// Util.formatRevision before display, so lblLatest may not hold the raw version string.
		String version = FirmwareCheckServiceFactory.getService().getLatestVersion(gateway, gateway.getHwv(), gateway.getSWV());
		lblLatest.setText(Util.formatRevision(version));

		String rff = gateway.getRFF();
		// With no RF firmware value the RF labels keep their previous text; lockComponent hides
		// them in that case.
		if (rff != null) {
			// A stored text "null" is treated like a missing value and shown as "(n.a.)".
			if (rff.length() >= 0 && !rff.equalsIgnoreCase("null")) {
				lblRFcurrent.setText("(" + rff + ")");
			} else {
				lblRFcurrent.setText("(n.a.)");
			}
			version = FirmwareCheckServiceFactory.getService().getRFLatestVersion(gateway, gateway.getRFV());
			lblRFlatest.setText("(" + version + ")");
		}
	}

	/**
	 * used to set ui lock status
	 */
	private void lockComponent() {
		String rff = currentGateway != null ? currentGateway.getRFF() : null;
		// Visibility follows getRFF() alone, so it matches the check in setComponentValue.
		if (rff == null) {
			lblRFcurrent.setVisible(false);
			lblRFlatest.setVisible(false);
		} else {
			lblRFcurrent.setVisible(true);
			lblRFlatest.setVisible(true);
		}
		// The recovery link stays visible in every state, while name and MAC are never editable on
		// this tab.
		lblRecovery.setVisible(true);

		Utils.setControlEditable(false, txtName, textMac);
	}

	public void cleanData() {
		cleanComponentValue();
		// currentGateway is not cleared here, so lockComponent still decides RF label visibility
		// from the last selected gateway.
		lockComponent();
	}

	private void cleanComponentValue() {
		lblGatewayVersion.setText("");
		labelRFchipVersion.setText("");
		txtName.setText("");
		textMac.setText("");
		lblCurrent.setText("n.a.");
		lblLatest.setText("n.a.");
		lblRFlatest.setText("n.a.");
	}

	@Override
	public void onNext(String gateway_swv) {
		// The software version picked in the dialog replaces the gateway's own one for the
		// firmware lookup.
		FirmwareUpdateInfo fwInfo = FirmwareCheckServiceFactory.getService().getFirmwareUpdateInfo(currentGateway, currentGateway.getHwv(), gateway_swv);
		// The RF package is looked up with the fixed RF version "0101" instead of the gateway's
		// getRFV().
		RFFirmwareUpdateInfo rfInfo = FirmwareCheckServiceFactory.getService().getRFFirmwareUpdateInfo(currentGateway, "0101");
		recoverFirmware(fwInfo, rfInfo);
	}

	private void recoverFirmware(FirmwareUpdateInfo fwInfo, RFFirmwareUpdateInfo rfInfo) {
		try {
			FirmwareUpdateExRecoveryDlg dlg = new FirmwareUpdateExRecoveryDlg((JFrame) SwingUtilities.getRoot(this), GatewayDiscoveryServiceFactory.getService(), fwInfo, rfInfo, currentGateway, true, false);
			dlg.setVisible(true);

			// Read right after setVisible returns.
			int result = dlg.getUpdateResult();

			// A result of 1 copies the latest-version label text into both the current-version
			// label and the gateway, so the tab shows the new version without querying the gateway
			// again.
			if (result == 1) {
				lblCurrent.setText(lblLatest.getText());
				currentGateway.setFWVersion(lblLatest.getText());
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
}
