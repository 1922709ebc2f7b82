/*
 * A Swing panel that shows one gateway's network settings (IP address, subnet mask, router, DNS
 * and MAC) in fields placed at fixed positions. setSelectedGateway fills the fields and locks
 * them, hiding every action control. unlockSelectedGateway copies the admin password and reveals
 * Save and Revert, plus the suggest and NTP links according to the gateway's capability flags.
 * Save checks four address fields as IPv4 and sends only the values that changed through the
 * discovery service. currentGateway is the shared baseline that Revert and change detection
 * compare against, and the suggest link only fills the fields.
 */
package de.dorvavan.gui.elements;

import de.dorvavan.gui.Utils;
import de.dorvavan.gui.dialog.AnimationDialog;
import de.dorvavan.gui.dialog.SetGatewayNTPDlg;
import de.dorvavan.java.platform.PlatformManager;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.SuggestIPObtainService;
import de.dorvavan.java.util.Validator;
import de.dorvavan.message.Gateway;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class NetworkTab extends JPanel {
    
	private static final long serialVersionUID = 5629957090877416648L;
	private static final boolean IS_NEW_VERSION_SUPPORT_DHCP = true;
	
	private static final Logger logger = Logger.getLogger(NetworkTab.class);
	private final JTextField txtIpAddress;
	private final JTextField txtSubnet;
    private final JTextField txtGateway;   
    private final JTextField txtDns;
    private final JTextField txtMacAddress;
    private final JLabel lblSuggestedIp;  
    private final JLabel lblSetupNTP;
    private final JButton btnNetworkSave;
    private final JButton btnNetworkRevert;
    
    /**
     * Gateway whose values the fields show and the baseline for Revert and Save; the controls that
     * read it become visible only through unlockComponent, which itself dereferences it.
     */
    private Gateway currentGateway;
    
	public NetworkTab() {
		// With a null layout, every child is positioned solely by its own setBounds call, so
		// moving one control means editing its coordinates by hand.
		setLayout(null);
		
		JLabel lblIpAddress = new JLabel("IP address");
        lblIpAddress.setHorizontalAlignment(SwingConstants.LEFT);
        lblIpAddress.setBounds(27, 25, 99, 14);
        add(lblIpAddress);

        txtIpAddress = new JTextField();
        txtIpAddress.setBounds(139, 22, 170, 20);
        txtIpAddress.setColumns(10);
        add(txtIpAddress);

        JLabel lblSubnetMask = new JLabel("Subnet mask");
        lblSubnetMask.setHorizontalAlignment(SwingConstants.LEFT);
        lblSubnetMask.setBounds(27, 55, 99, 14);
        add(lblSubnetMask);

        txtSubnet = new JTextField();        
        txtSubnet.setColumns(10);
        txtSubnet.setBounds(138, 52, 170, 20);
        add(txtSubnet);

        JLabel lblGateway = new JLabel("Router");
        lblGateway.setHorizontalAlignment(SwingConstants.LEFT);
        lblGateway.setBounds(27, 85, 99, 14);
        add(lblGateway);

        txtGateway = new JTextField();        
        txtGateway.setColumns(10);
        txtGateway.setBounds(139, 82, 170, 20);
        add(txtGateway);

        JLabel lblDnsServer = new JLabel("DNS server");
        lblDnsServer.setHorizontalAlignment(SwingConstants.LEFT);
        lblDnsServer.setBounds(27, 115, 99, 14);
        add(lblDnsServer);

        txtDns = new JTextField();        
        txtDns.setColumns(10);
        txtDns.setBounds(139, 112, 170, 20);
        add(txtDns);

        JLabel lblMacAddress = new JLabel("MAC address");
        lblMacAddress.setHorizontalAlignment(SwingConstants.LEFT);
        lblMacAddress.setBounds(27, 145, 99, 14);
        add(lblMacAddress);

        // The MAC field is set read-only here, and it is neither validated nor included in the
        // settings that Save sends.
        txtMacAddress = new JTextField();      
        txtMacAddress.setEditable(false);
        txtMacAddress.setColumns(10);
        txtMacAddress.setBounds(139, 142, 170, 20);
        add(txtMacAddress);
        
        btnNetworkSave = new JButton("Save");        
        btnNetworkSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JTextField text;
				// validateIPAddress stops at the first failing field in the order DNS, router, IP,
				// subnet; if both DNS and IP are invalid, the message quotes only the DNS text.
				if ((text = validateIPAddress(txtDns, txtGateway, txtIpAddress, txtSubnet)) != null) {
					JOptionPane.showMessageDialog(NetworkTab.this, text.getText() + "  is not a valid IP address", "Error", JOptionPane.ERROR_MESSAGE);
				} else {
					saveNetworkSettings();
				}
			}
		});
        btnNetworkSave.setFont(UIManager.getFont("Button.font"));        
        btnNetworkSave.setBounds(155, 256, 71, 28);
        add(btnNetworkSave);
        
        btnNetworkRevert = new JButton("Revert");
        btnNetworkRevert.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Only the four editable fields are restored from currentGateway; the MAC field is
				// left as it is.
				txtIpAddress.setText(currentGateway.getIpAddress());
				txtDns.setText(currentGateway.getDnsServer());
				txtGateway.setText(currentGateway.getGateway());
				txtSubnet.setText(currentGateway.getSubMask());				
			}
		});
        btnNetworkRevert.setFont(UIManager.getFont("Button.font"));        
        btnNetworkRevert.setBounds(238, 256, 71, 28);
        add(btnNetworkRevert);
        
        lblSuggestedIp = new JLabel("Suggest Network Settings");
        PlatformManager manager = PlatformManager.getInstance();
        String osName = manager.getOSName();
        osName = osName.toLowerCase();
        
		lblSuggestedIp.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent e) {
        		// The dialog is created before the request starts, and both callbacks hide it
        		// inside invokeLater so that all Swing changes run on the event dispatch thread.
        		final AnimationDialog dlg = new AnimationDialog((JFrame) SwingUtilities.getRoot(NetworkTab.this));
				SuggestIPObtainService suggestService = new SuggestIPObtainService();
				// The request uses the local address of the gateway's incoming socket, the
				// gateway's MAC and a timeout value of 5000.
				suggestService.getSuggestIPAddress(currentGateway.getIncomeSocket().getLocalAddress(), currentGateway.getMacAddress(), 5000, new SuggestIPObtainService.Callback() {
					@Override
					public void onSuccess(final Gateway gateway) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dlg.setVisible(false);
								// The suggested values only fill the fields; nothing reaches the
								// gateway until Save is pressed and the values pass validation.
								JOptionPane.showMessageDialog(NetworkTab.this, "Received DHCP address from server.\nPlease Click Save to store it permanently.");
								txtIpAddress.setText(gateway.getIpAddress());
								txtDns.setText(gateway.getDnsServer());
								txtGateway.setText(gateway.getGateway());
								txtSubnet.setText(gateway.getSubMask());
							}
						});						
					}
					@Override
					public void onFailure(final String reason) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								dlg.setVisible(false);
								JOptionPane.showMessageDialog(NetworkTab.this, "Fail to get suggested IP. The reason is " + reason, "Error", JOptionPane.ERROR_MESSAGE);
							}
						});						
					}
				});
				// The dialog is shown only after the request has been started, so the callbacks
				// may already have been queued by the time it appears.
				dlg.setVisible(true);            		
        	}    
		});
        lblSuggestedIp.setHorizontalAlignment(SwingConstants.RIGHT);
    	lblSuggestedIp.setForeground(Color.BLUE);
    	lblSuggestedIp.setBounds(129, 173, 180, 14);
    	lblSuggestedIp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    	lblSuggestedIp.setToolTipText("<html>It detects the network settings of your current network<br> and suggests a free IP address.You should only use the suggested IP, <br>when you are not familar with manually setting or IP connecting.</html>");
        add(lblSuggestedIp);
        
        lblSetupNTP = new JLabel("Setup NTP Server");
		lblSetupNTP.setHorizontalAlignment(SwingConstants.RIGHT);
    	lblSetupNTP.setForeground(Color.BLUE);
    	lblSetupNTP.setBounds(129, 195, 180, 14);
    	lblSetupNTP.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        add(lblSetupNTP);

        lblSetupNTP.addMouseListener(new MouseAdapter() {
        	@Override
        	public void mouseClicked(MouseEvent e) {
        		SetGatewayNTPDlg dlg = new SetGatewayNTPDlg((JFrame) SwingUtilities.getRoot(NetworkTab.this), currentGateway);
        		dlg.setVisible(true);        				
        	}
		});
        
        adjustUI();
	}
	
	/**
	 * Selecting a gateway always relocks the panel, even if the previous gateway was unlocked, so
	 * unlockSelectedGateway must be called again before editing.
	 */
	public void setSelectedGateway(Gateway selectedGateway) {		
		this.currentGateway = selectedGateway;
		setComponentValue(selectedGateway);
		lockComponent();
	}

	/**
	 * From the argument, only the admin password is copied into currentGateway; its other values
	 * are ignored and the fields keep their current text.
	 */
	public void unlockSelectedGateway(Gateway gateway) {
		currentGateway.setAdminPassword(gateway.getAdminPassword());
		unlockComponent();
	}

	/**
	 * Replaces the baseline and refills every field without changing the lock state, so any
	 * unsaved edits are overwritten.
	 */
	public void updateSelectedGateway(Gateway gateway) {
		this.currentGateway = gateway;
		setComponentValue(gateway);
	}
	
	private void lockComponent() {
		Utils.setControlEditable(false, txtIpAddress, txtMacAddress, txtDns, txtSubnet, txtGateway);
		Utils.setControlVisible(false, btnNetworkSave, btnNetworkRevert, lblSuggestedIp, lblSetupNTP);
	}
	
	private void unlockComponent() {
		Utils.setControlEditable(true, txtIpAddress, txtMacAddress, txtDns, txtSubnet, txtGateway);
		Utils.setControlVisible(true, btnNetworkSave, btnNetworkRevert);
		// The suggest and NTP links follow the gateway's own capability flags rather than
		// appearing together with the buttons.
		if (currentGateway.isSupportDhcpAndAdvanced()) {
			lblSuggestedIp.setVisible(true);
		} else {
			lblSuggestedIp.setVisible(false);
		}
		if (currentGateway.isSupportSetNTP()) {
			lblSetupNTP.setVisible(true);
		} else {
			lblSetupNTP.setVisible(false);
		}
	}
	
	private void setComponentValue(Gateway gateway) {
		txtIpAddress.setText(gateway.getIpAddress());
		txtMacAddress.setText(gateway.getMacAddress());
		txtDns.setText(gateway.getDnsServer());
		txtSubnet.setText(gateway.getSubMask());
		txtGateway.setText(gateway.getGateway());
	}
	
	private void saveNetworkSettings() {
		StringBuilder sbSettings = new StringBuilder();
		if (!currentGateway.getIpAddress().equals(txtIpAddress.getText())) {
			sbSettings.append("IP:");
			sbSettings.append(txtIpAddress.getText()); 
			sbSettings.append("\n");
		}
		if (!currentGateway.getDnsServer().equals(txtDns.getText())) {
			sbSettings.append("DNS:");
			sbSettings.append(txtDns.getText()); 
			sbSettings.append("\n");
		}
		if (!currentGateway.getGateway().equals(txtGateway.getText())) {
			sbSettings.append("GW:");
			sbSettings.append(txtGateway.getText()); 
			sbSettings.append("\n");
		}
		if (!currentGateway.getSubMask().equals(txtSubnet.getText())) {
			sbSettings.append("SN:");
			sbSettings.append(txtSubnet.getText()); 
			sbSettings.append("\n");
		}
		
		if (sbSettings.length() != 0) {
			try {
				GatewayDiscoveryService discoveryService = GatewayDiscoveryServiceFactory.getService();
				// The password comes from the discovery service, not from currentGateway. After
				// the settings are sent, sendGetMessage asks the gateway for its state again.
				discoveryService.setGatewaySettings(currentGateway.getIncomeSocket(), currentGateway.getMacAddress(), discoveryService.getAdminPassword(), sbSettings.toString());
				discoveryService.sendGetMessage(currentGateway);
			} catch (IOException e) {
				// A failure is only logged at debug level; the user sees no message and the fields
				// keep the edited values.
				logger.debug("get discovery service error", e);
			}
		}
	}
	
	private void adjustUI() {
		// Runs once at the end of the constructor, so it covers only the children that have been
		// added by then.
		Component[] comps = this.getComponents();
		Utils.adjustTextField(comps);
	}
	
	/**
	 * Returns the first field whose text fails IPv4 validation, or null when every field passes,
	 * including when no fields are given.
	 */
	private JTextField validateIPAddress(JTextField... texts) {
		for (JTextField text : texts) {
			if (!Validator.validateIPV4(text.getText())) {
				return text;
			} 
		}
		return null;
	}

	/**
	 * Clears all five fields, including the MAC, and relocks the panel; currentGateway is kept, so
	 * it still holds the last gateway.
	 */
	public void cleanData() {
		cleanComponentValue();	
		lockComponent();
	}

	private void cleanComponentValue() {
		txtIpAddress.setText("");
		txtMacAddress.setText("");
		txtDns.setText("");
		txtSubnet.setText("");
		txtGateway.setText("");
	}
}
