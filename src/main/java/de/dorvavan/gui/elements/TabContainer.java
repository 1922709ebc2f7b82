package de.dorvavan.gui.elements;

import de.dorvavan.message.Gateway;

import javax.swing.JTabbedPane;

/**
 * Tabbed pane holding the gateway configuration tabs.
 * 
 */
public class TabContainer extends JTabbedPane {
	private static final long	serialVersionUID	= 3696333262069921593L;

	/**
	 * Every tab is created once and reused. Switching gateways or modes only adds and removes
	 * these instances.
	 */
	private final GeneralTab	tabGeneral			= new GeneralTab();
	private final NetworkTab	tabNetwork			= new NetworkTab();
	private final AdvancedTab	tabAdvance			= new AdvancedTab();
	private final SettingTab	tabSetting			= new SettingTab();
	private final RecoveryTab	tabRecovery			= new RecoveryTab();
	private final DebugTab		tabDebug			= new DebugTab();
	private final GatewayV5Tab	tabV5				= new GatewayV5Tab();
	private Gateway				selectedGateway;

	/** Create the panel. */
	public TabContainer() {
		super(JTabbedPane.TOP);

		this.addTab("General", tabGeneral);
		this.addTab("Network", tabNetwork);
		this.addTab("Advanced", tabAdvance);
		// The Setting and Recovery tabs are not added here. setSelectedGateway and setMode add
		// them when needed.
		this.addTab("Debug", tabDebug);
	}

	/**
	 * used to initial componet, all controls set to unavailable at first
	 * 
	 * @param selectedGateway
	 */
	public void setSelectedGateway(Gateway selectedGateway) {
		// if gateway is v5 replace the previous tabs by the new v5 tabs
		if (selectedGateway.getGatewayRevision() == Gateway.GatewayRevision.V5) {
			this.remove(tabGeneral);
			this.remove(tabNetwork);
			this.remove(tabAdvance);
			this.remove(tabSetting);
			this.remove(tabRecovery);
			this.remove(tabDebug);

			this.addTab("Gateway V5", this.tabV5);

		} else {
			// Re-adding a tab that is already present moves it instead of duplicating it, so the
			// standard tabs end up in this order.
			this.addTab("General", this.tabGeneral);
			this.addTab("Network", this.tabNetwork);
			this.addTab("Advanced", this.tabAdvance);
			this.addTab("Debug", this.tabDebug);

			this.remove(tabV5);
			this.tabV5.setVisible(false);

			// Must be set before unlockSelectedGateway and updateSelectedGateway, which compare
			// MAC addresses against it.
			this.selectedGateway = selectedGateway;
			tabGeneral.setSelectedGateway(selectedGateway);
			tabNetwork.setSelectedGateway(selectedGateway);
			tabAdvance.setSelectedGateway(selectedGateway);
			tabSetting.setSelectedGateway(selectedGateway);
			tabRecovery.setSelectedGateway(selectedGateway);
			tabDebug.setSelectedGateway(selectedGateway);

			// The Additional Setting tab is shown only when the gateway reports an RF frequency
			// setting.
			Gateway.RFfrequency rfConfig = selectedGateway.getRFfrequency();
			if (rfConfig != null) {
				this.addTab("Additional Setting", tabSetting);
				tabSetting.setVisible(false);
			} else {
				// remove the setting tab if present
				this.remove(tabSetting);
				tabSetting.setVisible(false);
			}
		}
	}

	/**
	 * used to unlock tabs' ui
	 */
	public void unlockSelectedGateway(Gateway gateway) {
		// Unlocks only when the MAC address matches the selected gateway, compared
		// case-insensitively. The Recovery tab is never unlocked.
		if (selectedGateway != null && gateway.getMacAddress() != null && gateway.getMacAddress().equalsIgnoreCase(selectedGateway.getMacAddress())) {
			tabGeneral.unlockSelectedGateway(gateway);
			tabNetwork.unlockSelectedGateway(gateway);
			tabAdvance.unlockSelectedGateway(gateway);
			tabSetting.unlockSelectedGateway(gateway);
			tabDebug.unlockSelectedGateway(gateway);
		}
	}

	/**
	 * used to update all tab ui
	 */
	public void updateSelectedGateway(Gateway gateway) {
		// verify the gateway information, if macAddress is not equal with
		// selectedGateway's, don't update
		if (gateway != null && selectedGateway != null && gateway.getMacAddress() != null && gateway.getMacAddress().equalsIgnoreCase(selectedGateway.getMacAddress())) {
			// transfer admin password
			gateway.setAdminPassword(selectedGateway.getAdminPassword());
			this.selectedGateway = gateway;
			tabGeneral.updateSelectedGateway(gateway);
			tabNetwork.updateSelectedGateway(gateway);
			tabAdvance.updateSelectedGateway(gateway);
			tabSetting.updateSelectedGateway(gateway);
			tabDebug.updateSelectedGateway(gateway);
		}
	}

	public void setMode(int mode) {
		// Mode 0 is normal configuration and mode 1 is recovery only. Any other value changes
		// nothing.
		switch (mode) {
			case 0:
				// remove Recover ui
				this.addTab("General", tabGeneral);
				this.addTab("Network", tabNetwork);
				this.addTab("Advanced", tabAdvance);
				this.remove(tabRecovery);
				this.addTab("Debug", tabDebug);
				break;
			case 1:
				this.remove(tabGeneral);
				this.remove(tabNetwork);
				this.remove(tabAdvance);
				this.remove(tabSetting);
				this.remove(tabDebug);
				this.addTab("Recovery", tabRecovery);
				break;
		}
	}

	/**
	 * reset panel status, all controls set to unavailable
	 */
	public void cleanData() {
		tabGeneral.cleanData();
		tabNetwork.cleanData();
		tabAdvance.cleanData();
		tabSetting.cleanData();
		tabRecovery.cleanData();
		tabDebug.cleanData();
	}

	public AdvancedTab getAdvancedTab() {
		return tabAdvance;
	}
}
