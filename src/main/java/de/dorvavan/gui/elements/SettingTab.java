/*
 * Shows and edits which RF receive frequencies (433 MHz, 868 MHz) a gateway uses, as two
 * checkboxes. setSelectedGateway and updateSelectedGateway set the boxes from the gateway's
 * RFfrequency value, and only setSelectedGateway also locks them and hides the buttons.
 * unlockSelectedGateway makes them editable and shows Save and Revert. Save turns the two boxes
 * into a two-character code sent through the discovery service, and Revert restores the boxes from
 * the stored value.
 */
package de.dorvavan.gui.elements;

import de.dorvavan.gui.Utils;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.message.Gateway;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class SettingTab extends JPanel {
	private static final long	serialVersionUID	= -3376291256568472031L;
	private static final Logger	logger				= Logger.getLogger(SettingTab.class);

	private JCheckBox			chkRF433;
	private JCheckBox			chkRF868;
	private JButton				btnSettingSave;
	private JButton				btnSettingRevert;

	/**
	 * Set by setSelectedGateway or updateSelectedGateway; Revert, Save and setComponentValue all
	 * read it, so it must be set before any of them runs.
	 */
	private Gateway				currentGateway;

	/** Create the panel. */
	public SettingTab() {
		setLayout(null);

		JLabel txtRFreceive = new JLabel("RF receive frequnecy");
		txtRFreceive.setHorizontalAlignment(SwingConstants.LEFT);
		txtRFreceive.setBounds(27, 25, 200, 14);
		add(txtRFreceive);

		chkRF433 = new JCheckBox("Frequency 433 MHz");
		chkRF433.setSelected(false);
		chkRF433.setBounds(27, 80, 200, 14);
		add(chkRF433);

		chkRF868 = new JCheckBox("Frequency 868 MHz");
		chkRF868.setSelected(false);
		chkRF868.setBounds(27, 140, 200, 14);
		add(chkRF868);

		btnSettingSave = new JButton("Save");
		btnSettingSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveSettingSettings();
			}
		});
		btnSettingSave.setFont(UIManager.getFont("Button.font"));
		btnSettingSave.setBounds(143, 223, 71, 28);
		add(btnSettingSave);

		btnSettingRevert = new JButton("Revert");
		btnSettingRevert.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Revert restores the checkboxes from the gateway's stored frequency. A null value
				// is skipped, as in setComponentValue.
				Gateway.RFfrequency tmp = currentGateway.getRFfrequency();
				if (tmp == null) {
					return;
				}
				// Every branch sets both boxes, so no earlier selection survives a revert.
				switch (tmp) {
					case NULL:
						chkRF433.setSelected(false);
						chkRF868.setSelected(false);
						break;
					case F433:
						chkRF433.setSelected(true);
						chkRF868.setSelected(false);
						break;
					case F868:
						chkRF433.setSelected(false);
						chkRF868.setSelected(true);
						break;
					case BOTH:
						chkRF433.setSelected(true);
						chkRF868.setSelected(true);
						break;
				}
			}
		});

		btnSettingRevert.setFont(UIManager.getFont("Button.font"));
		btnSettingRevert.setBounds(224, 223, 71, 28);
		add(btnSettingRevert);
		adjustUI();
	}

	/**
	 * used to initial componet, all controls set to unavailable at first
	 * 
	 * @param selectedGateway
	 */
	public void setSelectedGateway(Gateway selectedGateway) {
		// Assigned first because setComponentValue reads currentGateway rather than its parameter.
		this.currentGateway = selectedGateway;
		setComponentValue(selectedGateway);
		lockComponent();
	}

	/**
	 * used to unlock tab ui
	 */
	public void unlockSelectedGateway(Gateway gateway) {
		// Only changes the editable and visible state; the checkbox values stay as they are.
		unlockComponent(gateway);
	}

	public void updateSelectedGateway(Gateway gateway) {
		this.currentGateway = gateway;
		// Refreshes the values without touching the lock state, so an unlocked tab stays editable.
		setComponentValue(gateway);
	}

	private void setComponentValue(Gateway gateway) {
		Gateway.RFfrequency rfConfig = currentGateway.getRFfrequency();
		// A null frequency leaves both checkboxes exactly as they were.
		if (rfConfig != null) {
			if (rfConfig == Gateway.RFfrequency.NULL) {
				chkRF433.setSelected(false);
				chkRF868.setSelected(false);
			} else if (rfConfig == Gateway.RFfrequency.F433) {
				chkRF433.setSelected(true);
				chkRF868.setSelected(false);
			} else if (rfConfig == Gateway.RFfrequency.F868) {
				chkRF433.setSelected(false);
				chkRF868.setSelected(true);
			} else if (rfConfig == Gateway.RFfrequency.BOTH) {
				chkRF433.setSelected(true);
				chkRF868.setSelected(true);
			}
		}
	}

	/**
	 * used to set ui lock status
	 */
	private void lockComponent() {
		Utils.setControlEditable(false, chkRF433, chkRF868);
		// Hiding the buttons is what keeps Save and Revert unreachable while the tab is locked.
		Utils.setControlVisible(false, btnSettingSave, btnSettingRevert);
	}

	/**
	 * used to set ui unlock status
	 */
	private void unlockComponent(Gateway gateway) {
		Utils.setControlEditable(true, chkRF433, chkRF868);
		Utils.setControlVisible(true, btnSettingSave, btnSettingRevert);
	}

	private void saveSettingSettings() {
		boolean s433 = chkRF433.isSelected();
		boolean s868 = chkRF868.isSelected();
		GatewayDiscoveryService discoveryService = null;
		try {
			// Failing to get the service is logged at debug level only, and nothing is sent.
			discoveryService = GatewayDiscoveryServiceFactory.getService();
		} catch (IOException e) {
			logger.debug("get discovery service error", e);
		}

		if (discoveryService == null) {
			return;
		}

		// The first character stands for 433 MHz and the second for 868 MHz: 433 only gives "10",
		// 868 only gives "01". The four branches cover every combination, so exactly one call is
		// made.
		if (!s433 && !s868) {
			discoveryService.setRFSettings(currentGateway, "00");
		} else if (s433 && !s868) {
			discoveryService.setRFSettings(currentGateway, "10");
		} else if (!s433 && s868) {
			discoveryService.setRFSettings(currentGateway, "01");
		} else if (s433 && s868) {
			discoveryService.setRFSettings(currentGateway, "11");
		}
	}

	private void adjustUI() {
		Component[] comps = this.getComponents();

		Utils.adjustTextField(comps);
	}

	public void cleanData() {
		// Unchecks both boxes, then locks them and hides the buttons.
		cleanComponentValue();
		lockComponent();
	}

	private void cleanComponentValue() {
		chkRF433.setSelected(false);
		chkRF868.setSelected(false);
	}
}
