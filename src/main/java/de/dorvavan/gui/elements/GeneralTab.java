/*
 * A Swing panel that shows and edits one gateway's general settings (name, time zone and
 * daylight-saving flag) and its firmware versions, with links that open the geolocation, recovery,
 * amber-flash and firmware-update dialogs. Callers pass a gateway to setSelectedGateway, which
 * fills the fields, locks them read-only and may announce newer firmware. unlockSelectedGateway
 * then copies the admin password and makes the fields editable, showing the action links that suit
 * the gateway's revision and state. Save sends newline-separated NAME: and TZ: entries through the
 * discovery service, Revert refills the fields from the stored gateway, and cleanData resets and
 * relocks the panel.
 */
package de.dorvavan.gui.elements;

import de.dorvavan.gui.Utils;
import de.dorvavan.gui.dialog.FirmwareUpdateExDlg;
import de.dorvavan.gui.dialog.FlashAmberDlg;
import de.dorvavan.gui.dialog.RecoveryDlg;
import de.dorvavan.gui.dialog.SetGatewayGeolocationDlg;
import de.dorvavan.java.services.FirmwareCheckServiceFactory;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.util.NetworkUtil;
import de.dorvavan.java.util.Util;
import de.dorvavan.message.Gateway;
import de.dorvavan.model.FirmwareUpdateInfo;
import de.dorvavan.model.RFFirmwareUpdateInfo;
import de.dorvavan.model.UTCTime;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class GeneralTab extends JPanel {
	private static final long serialVersionUID = 571892399080994729L;
	private final JLabel lblGatewayVersion;
	private final JLabel labelRFchipVersion;
	private final JTextField txtName;
	private final JLabel lblTimeZone;
	private final JComboBox cbTimezone;
	private final JCheckBox ckboxDaylight;
	private final JLabel lblCurrent;
	private final JLabel lblRFcurrent;
	private final JLabel lblLatest;
	private final JLabel lblRFlatest;
	private final JLabel lblUpdate;
	private final JLabel lblRecovery;
	private final JLabel lblFlashArmberFirmware;
	private final JButton btnGeneralSave;
	private final JButton btnGeneralRevert;
	private final JLabel lblSetGeolocation;

	/**
	 * Shared by every listener below and null until setSelectedGateway runs; the update, revert,
	 * save and unlock paths read it without a null check, so they rely on a gateway having been
	 * set first.
	 */
	private Gateway currentGateway;

	public GeneralTab() {
		// With no layout manager, every component needs its own setBounds call, or it is added
		// with zero size and never appears.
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

		lblTimeZone = new JLabel("Time zone");
		lblTimeZone.setBounds(22, 90, 99, 14);
		add(lblTimeZone);

		cbTimezone = new JComboBox();
		cbTimezone.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				// Only SELECTED events are handled, so the tooltip tracks the newly chosen entry
				// and ignores the matching DESELECTED event for the old one.
				if(e.getStateChange() == ItemEvent.SELECTED) {
		    		cbTimezone.setToolTipText(UTCTime.getCityNameFromUTC(cbTimezone.getSelectedItem().toString()));
		    	}
			}
		});
		// The combo items come from UTCTime.getUTCs(), and their string forms are the keys later
		// passed to getCityNameFromUTC and getBinFromUTC.
		DefaultComboBoxModel tzModel = new DefaultComboBoxModel(UTCTime.getUTCs());
		cbTimezone.setModel(tzModel);
		cbTimezone.setBounds(139, 88, 170, 20);
		add(cbTimezone);

		ckboxDaylight = new JCheckBox("Daylight saving time");
		ckboxDaylight.setBounds(149, 112, 162, 23);
		add(ckboxDaylight);

		lblSetGeolocation = new JLabel("Set Gateway Geolocation");
		lblSetGeolocation.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// The dialog owner is the panel's root cast to JFrame, so the panel must sit
				// inside a JFrame when the link is clicked, or the cast throws.
				SetGatewayGeolocationDlg dlg = new SetGatewayGeolocationDlg((JFrame) SwingUtilities.getRoot(GeneralTab.this), currentGateway);
				dlg.setVisible(true);
			}
		});
		lblSetGeolocation.setHorizontalAlignment(SwingConstants.RIGHT);
		lblSetGeolocation.setForeground(Color.BLUE);
		lblSetGeolocation.setBounds(85, 132, 220, 18);
		// Stays hidden until unlockComponent finds that the gateway supports setting a
		// geolocation.
		lblSetGeolocation.setVisible(false);
		lblSetGeolocation.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(lblSetGeolocation);

		JLabel lblFirmware = new JLabel("Firmware");
		lblFirmware.setHorizontalAlignment(SwingConstants.LEFT);
		lblFirmware.setBounds(22, 158, 88, 14);
		add(lblFirmware);

		JLabel lblCurrentVersion = new JLabel("Current version:");
		lblCurrentVersion.setBounds(139, 158, 129, 14);
		add(lblCurrentVersion);

		lblCurrent = new JLabel("n.a.");
		lblCurrent.setHorizontalAlignment(SwingConstants.RIGHT);
		lblCurrent.setBounds(238, 158, 71, 14);
		add(lblCurrent);

		lblRFcurrent = new JLabel("(n.a.)");
		lblRFcurrent.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRFcurrent.setBounds(248, 171, 61, 14);
		// Both RF labels stay hidden until setComponentValue sees a non-null RF firmware string.
		lblRFcurrent.setVisible(false);
		add(lblRFcurrent);

		JLabel lblLatestVersion = new JLabel("Latest version:");
		lblLatestVersion.setHorizontalAlignment(SwingConstants.LEFT);
		lblLatestVersion.setBounds(139, 180, 129, 14);
		add(lblLatestVersion);

		lblLatest = new JLabel("n.a.");
		lblLatest.setHorizontalAlignment(SwingConstants.RIGHT);
		lblLatest.setBounds(238, 180, 71, 14);
		add(lblLatest);

		lblRFlatest = new JLabel("(n.a.)");
		lblRFlatest.setHorizontalAlignment(SwingConstants.RIGHT);
		lblRFlatest.setBounds(248, 201, 61, 16);
		lblRFlatest.setVisible(false);
		add(lblRFlatest);

		lblUpdate = new JLabel("Update firmware");
		lblUpdate.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				boolean isMajorUpdate = false;
				// The subnet check runs first, so on a mismatch the user sees the error and no
				// firmware lookup or dialog happens.
				if(!isInSubnet()) {
					JOptionPane.showConfirmDialog(GeneralTab.this, "Unable to update firmware (subnet doesn't match).\nPlease make sure the gateway"
							+ " to update is in the same subnet.", "Error", JOptionPane.OK_CANCEL_OPTION);
					return;
				}

			    // newVersion is formatted with Util.formatRevision so that the major-update check
			    // compares it in the same form as the gateway's stored firmware version.
			    FirmwareUpdateInfo fwInfo = FirmwareCheckServiceFactory.getService().getFirmwareUpdateInfo(currentGateway, currentGateway.getHwv(), currentGateway.getSWV());
			    String newVersion = Util.formatRevision(fwInfo.getVersion());
			    RFFirmwareUpdateInfo rfInfo= FirmwareCheckServiceFactory.getService().getRFFirmwareUpdateInfo(currentGateway, currentGateway.getRFV());
			    // The major-update warning is skipped for V1 gateways. Confirming on other
			    // revisions means events and tasks stored on the gateway are lost. Anything
			    // other than an explicit YES, including closing the dialog, cancels the
			    // update.
			    if ((currentGateway.getGatewayRevision() != Gateway.GatewayRevision.V1) && Util.isMajorUpdate(newVersion, currentGateway.getFWVersion())){
			        isMajorUpdate = true;
			        int result = JOptionPane.showConfirmDialog(GeneralTab.this, "This is a major system update.\nIf you continue, all events and tasks stored on the gateway will be lost.\nContinue update?", "Question", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			        if(result != JOptionPane.YES_OPTION){
			            return;
			        }
			    }
			   
			    try {
			    	FirmwareUpdateExDlg dlg = new FirmwareUpdateExDlg((JFrame) SwingUtilities.getRoot(GeneralTab.this), GatewayDiscoveryServiceFactory.getService(), fwInfo, rfInfo, currentGateway, false, isMajorUpdate);
			    	dlg.setVisible(true);
					// The result is read once setVisible returns. Only a value of 1 counts as
					// success, and then the latest-version label text is copied into both the
					// current-version label and the gateway's cached firmware version.
					int result = dlg.getUpdateResult();
			    	if (result == 1){
			            lblCurrent.setText(lblLatest.getText());//update the GW current FW version
			            currentGateway.setFWVersion(lblLatest.getText());//set the local cache also
			    	}
				} catch (IOException e1) {
					// A failure here is only printed, so the current-version label and the cached
					// version stay as they were.
					e1.printStackTrace();
				}
			}
		});
		lblUpdate.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		lblUpdate.setHorizontalAlignment(SwingConstants.RIGHT);
		lblUpdate.setForeground(Color.BLUE);
		lblUpdate.setBounds(195, 220, 110, 14);
		add(lblUpdate);
		
		lblRecovery = new JLabel("Recover gateway");
		lblRecovery.setHorizontalAlignment(SwingConstants.RIGHT);
        lblRecovery.setForeground(Color.BLUE);
        // This link shares the y position of the firmware-update link, and lockComponent and
        // unlockComponent show it based on whether the gateway is in the BL state.
        lblRecovery.setBounds(89, 220, 220, 14);
        lblRecovery.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(lblRecovery);
        lblRecovery.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                RecoveryDlg dlg = new RecoveryDlg((JFrame) SwingUtilities.getRoot(GeneralTab.this), currentGateway);
                dlg.setVisible(true);
            }
        });
		
		lblFlashArmberFirmware = new JLabel("Update amber firmware");
		lblFlashArmberFirmware.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				FlashAmberDlg dlg = new FlashAmberDlg((JFrame) SwingUtilities.getRoot(GeneralTab.this), currentGateway);
				dlg.setVisible(true);
			}
		});
		lblFlashArmberFirmware.setHorizontalAlignment(SwingConstants.RIGHT);
		lblFlashArmberFirmware.setForeground(Color.BLUE);
		lblFlashArmberFirmware.setBounds(89, 234, 220, 18);
		// Hidden until unlockComponent sees a V2S or TEST gateway revision, and hidden again by
		// every lockComponent call.
		lblFlashArmberFirmware.setVisible(false);
		lblFlashArmberFirmware.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		add(lblFlashArmberFirmware);

		btnGeneralSave = new JButton("Save");
		btnGeneralSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveGeneralSettings();
			}
		});
		btnGeneralSave.setFont(UIManager.getFont("Button.font"));
		btnGeneralSave.setBounds(155, 256, 71, 28);
		add(btnGeneralSave);

		btnGeneralRevert = new JButton("Revert");
		btnGeneralRevert.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The name is always restored. The time-zone fields are restored only for gateways
				// without extender support, the same condition under which saveGeneralSettings
				// writes a TZ entry.
				txtName.setText(currentGateway.getName());
				if (!currentGateway.isSupportExtender()) {
					UTCTime utctime = currentGateway.getUTCTime();
					ckboxDaylight.setSelected(utctime.isDaylightSaving());
					cbTimezone.setSelectedItem(utctime.getUTC());
				}
			}
		});
		btnGeneralRevert.setFont(UIManager.getFont("Button.font"));
		btnGeneralRevert.setBounds(238, 256, 71, 28);
		add(btnGeneralRevert);

		// Runs after every component has been added, because it walks the list returned by
		// getComponents().
		adjustUI();
	}

	/**
	 * The gateway is stored before setComponentValue, which reads version and time-zone data from
	 * the field. Locking follows the fill, and the firmware alert comes last so any message
	 * appears over a panel that is already filled in.
	 */
	public void setSelectedGateway(Gateway selectedGateway) {
		this.currentGateway = selectedGateway;
		setComponentValue(selectedGateway);
		lockComponent();
		alertNewFirmwareVersion(selectedGateway);
	}

	/**
	 * Keeps the gateway object already selected and copies only the admin password from the
	 * argument, so setSelectedGateway must have run before this call.
	 */
	public void unlockSelectedGateway(Gateway gateway) {
		currentGateway.setAdminPassword(gateway.getAdminPassword());
		unlockComponent();
	}

	/**
	 * Replaces the gateway and refreshes the shown values but leaves the lock state alone and
	 * shows no firmware alert.
	 */
	public void updateSelectedGateway(Gateway gateway) {
		this.currentGateway = gateway;
		setComponentValue(gateway);

	}

	/**
	 * Even when locked, the time-zone controls follow isSupportTimeZone and the recovery link
	 * shows in the BL state. The save, revert, update, amber-flash and geolocation links are
	 * always hidden here.
	 */
	private void lockComponent() {
		if(currentGateway != null && currentGateway.isSupportTimeZone()){
            cbTimezone.setVisible(true);
            lblTimeZone.setVisible(true);
            ckboxDaylight.setVisible(true);
        }else{
            cbTimezone.setVisible(false);
            lblTimeZone.setVisible(false);
            ckboxDaylight.setVisible(false);
        }
		if(currentGateway != null && currentGateway.getGatewayState() == Gateway.GatewayState.BL){
            lblRecovery.setVisible(true);
        }else{
            lblRecovery.setVisible(false);
        }
		Utils.setControlEditable(false, txtName, cbTimezone, ckboxDaylight);
		Utils.setControlVisible(false, btnGeneralSave, btnGeneralRevert, lblUpdate, lblFlashArmberFirmware);
		lblSetGeolocation.setVisible(false);
	}

	private void unlockComponent() {
		Utils.setControlEditable(true, txtName, cbTimezone, ckboxDaylight);
		Utils.setControlVisible(true, btnGeneralSave, btnGeneralRevert);

		if( (currentGateway != null) && 
                ((currentGateway.getGatewayRevision() == Gateway.GatewayRevision.V2S) || 
                 (currentGateway.getGatewayRevision() == Gateway.GatewayRevision.TEST))){
			lblFlashArmberFirmware.setVisible(true);
		}
		// In the BL state recovery replaces the normal firmware-update link. The two are never
		// visible together after unlocking.
		if (currentGateway.getGatewayState() == Gateway.GatewayState.BL) {
            lblRecovery.setVisible(true);
            lblUpdate.setVisible(false);
        } else {
            lblRecovery.setVisible(false);
            lblUpdate.setVisible(true);
        }
		if(currentGateway.isSupportSetGeolocation()) {
			lblSetGeolocation.setVisible(true);
		}
	}

	/**
	 * Version strings and time zone are read from currentGateway, while name, firmware and RF
	 * values come from the argument; every call site passes the gateway it has just stored in
	 * currentGateway.
	 */
	private void setComponentValue(Gateway gateway) {
		lblGatewayVersion.setText(currentGateway.getGatewayVersion());
		String swv = currentGateway.getSWV();
		String hwv = currentGateway.getHwv();
		// Missing parts become empty strings before upper-casing. For example, hwv "a1" with swv
		// null gives "(A1)", and both null gives "()".
		labelRFchipVersion.setText("(" + ((hwv == null? "":hwv)+(swv == null?"":swv)).toUpperCase()+ ")");
		if (currentGateway.isSupportTimeZone()) {
			ckboxDaylight.setSelected(currentGateway.getUTCTime().isDaylightSaving());
			cbTimezone.setSelectedItem(currentGateway.getUTCTime().getUTC());
			if(cbTimezone.getSelectedItem() != null)
				cbTimezone.setToolTipText(UTCTime.getCityNameFromUTC(cbTimezone.getSelectedItem().toString()));
		} 
		txtName.setText(gateway.getName());
		lblCurrent.setText(gateway.getFWVersion());
		// The latest version is asked from the firmware check service on every refresh and shown
		// after Util.formatRevision.
		String version = FirmwareCheckServiceFactory.getService().getLatestVersion(gateway, gateway.getHwv(), gateway.getSWV());
		lblLatest.setText(Util.formatRevision(version));
		
		String rff = gateway.getRFF();
		lblRFcurrent.setVisible(rff != null);
		lblRFlatest.setVisible(rff != null);
		if(rff != null) {
			// An RF firmware value equal to the text "null" in any case is shown as "(n.a.)"
			// instead of being printed.
			if(rff.length() >= 0 && !rff.equalsIgnoreCase("null"))
				lblRFcurrent.setText("("+rff+")");
			else
				lblRFcurrent.setText("(n.a.)");
			version = FirmwareCheckServiceFactory.getService().getRFLatestVersion(gateway, gateway.getRFV());
			lblRFlatest.setText("("+version+")");
		}
	}

	/**
	 * True when any of this host's addresses is in the same subnet as the gateway's IP address.
	 */
	private boolean isInSubnet() {
		return NetworkUtil.isInSameSubnetMultiAddress (NetworkUtil.getHostAddresses(), currentGateway.getIpAddress());
	}

	/**
	 * Returns without a message when the current or latest version is null or empty, or the latest
	 * is "n.a.". Otherwise it formats the latest version and shows the notice only if
	 * compareRevision ranks it strictly above the current one.
	 */
	private void alertNewFirmwareVersion(Gateway gateway) {
		String currentVersion = gateway.getFWVersion();
		String newVersion = FirmwareCheckServiceFactory.getService().getLatestVersion(gateway, gateway.getHwv(), gateway.getSWV());
		if(currentVersion == null || currentVersion.length() <= 0)
			return;

		if(newVersion == null || newVersion.length() <= 0){
			return;
		}
		if(newVersion.equalsIgnoreCase("n.a."))
			return;
		newVersion = Util.formatRevision(newVersion);
		if(Util.compareRevision(newVersion, currentVersion) > 0) {
			JOptionPane.showMessageDialog(this, "New gateway firmware verion "+newVersion+" is available.", "Info", JOptionPane.INFORMATION_MESSAGE);
		}
	}

	private void saveGeneralSettings() {
		// Builds text such as "NAME:<new name>\nTZ:<hex>\n". The NAME entry appears only when the
		// field differs from the stored name, and the TZ entry only for gateways without extender
		// support.
		StringBuilder sbSettings = new StringBuilder();
		if (!currentGateway.getName().equals(txtName.getText())) {
			sbSettings.append("NAME:").append(txtName.getText()).append("\n");
		}
		if (!currentGateway.isSupportExtender()) {
			sbSettings.append("TZ:");
			StringBuilder sbTimezone = new StringBuilder();
			// The time-zone bit string is "001" when daylight saving is checked, "000" when it is
			// not, followed by the binary form of the chosen UTC entry. It is then parsed into a
			// UTCTime and sent in hex form.
			if (ckboxDaylight.isSelected()) {
				sbTimezone.append("001");
			} else {
				sbTimezone.append("000");
			}
			sbTimezone.append(UTCTime.getBinFromUTC(cbTimezone.getSelectedItem().toString()));
			UTCTime utcTime = UTCTime.parseFromBinString(sbTimezone.toString());
			sbSettings.append(utcTime.getHexFormat());
			sbSettings.append("\n");
		}
		try {
			GatewayDiscoveryService discoveryService = GatewayDiscoveryServiceFactory.getService();
			// The password sent is the one held by the discovery service, not the one copied onto
			// currentGateway by unlockSelectedGateway.
			discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), currentGateway.getMacAddress(),
					discoveryService.getAdminPassword(), sbSettings.toString());
		} catch (IOException e) {
			// Errors are only printed. Whether or not the call succeeds, the stored gateway's name
			// and time zone are not updated here.
			e.printStackTrace();
		}
	}

	private void adjustUI() {
		Component[] comps = getComponents();
		Utils.adjustTextField(comps);
	}

	/**
	 * Clearing comes before locking. currentGateway is left as it was, so lockComponent still
	 * bases the time-zone and recovery visibility on the last gateway shown.
	 */
	public void cleanData() {
		cleanComponentValue();
		lockComponent();
	}

	private void cleanComponentValue() {
		labelRFchipVersion.setText("");
		ckboxDaylight.setSelected(false);
		cbTimezone.setSelectedItem(-1);
		cbTimezone.setToolTipText("");
		txtName.setText("");
		lblCurrent.setText("n.a.");
		lblLatest.setText("n.a.");
		lblRFcurrent.setText("(n.a.)");
	}
}
