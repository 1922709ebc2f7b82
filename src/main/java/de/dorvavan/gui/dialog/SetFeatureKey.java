/*
 * Dialog that reads a feature key typed by the user and sends it to one gateway through the
 * gateway discovery service. OK trims the text and calls setFeatureKey. On success it reports the
 * result, starts a background status query for the gateway and closes; on failure it warns and
 * stays open. Cancel only disposes the dialog.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.message.Gateway;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class SetFeatureKey extends JDialog {

	private static final long serialVersionUID = -7163438672064212642L;
	private static final Logger logger = Logger.getLogger(SetFeatureKey.class);
	private final JPanel contentPanel = new JPanel();
	private final JTextField txtFeatureKey;
	private Gateway currentGateway;
	

	public SetFeatureKey(Frame frame, Gateway gateway) {
		super(frame);
		currentGateway = gateway;
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(0, 0, 362, 112);
		Rectangle parentRect = getParent().getBounds();
		Rectangle selfRect = getBounds();
		
		// Centres over the parent using integer division; for example a parent 800 wide at x=100
		// gives (800-362)/2+100 = 319.
		int newX = (parentRect.width-selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height-selfRect.height) / 2 + parentRect.y;
		
		setLocation(newX, newY);
		getContentPane().setLayout(new BorderLayout());
		
		{
			contentPanel.setLayout(new FlowLayout());
			contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
			getContentPane().add(contentPanel, BorderLayout.CENTER);
		}
		
		{
			JLabel lblFeatureKey = new JLabel("Feature Key");
			contentPanel.add(lblFeatureKey);
		}
		
		txtFeatureKey = new JTextField();
		contentPanel.add(txtFeatureKey);
		txtFeatureKey.setBounds(139, 178, 170, 20);
		txtFeatureKey.setColumns(20);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent arg0) {
						// Trimming turns a key of only spaces into an empty string, which
						// setFeatureKey then drops.
						String key = txtFeatureKey.getText().trim();
						setFeatureKey(key);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dispose();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}
	
	/**
	 * Returns without any message when the discovery service cannot be obtained or the key is null
	 * or empty; only an actual send shows a dialog.
	 */
	private void setFeatureKey(String featureKey) {
		GatewayDiscoveryService discoveryService = null;
		try {
			discoveryService = GatewayDiscoveryServiceFactory.getService();
		} catch(IOException e) {
			logger.debug("get discovery service error", e);
		}
		if(discoveryService == null)
			return;
		
		if(featureKey == null || featureKey.equals("")) {
			return;
		}
		
		// The key goes to the gateway's IP address, with the local address of the gateway's
		// incoming socket as the second argument; the boolean result chooses the message.
		boolean success = discoveryService.sendSetFeatureKey(
				currentGateway.getIpAddress(), 
				currentGateway.getIncomeSocket().getLocalAddress(), 
				featureKey);
		if(!success) {
			// On failure the dialog stays open, so the user can retry with the same key or a
			// different one.
			JOptionPane.showMessageDialog(this, 
					"Unable to set the feature key.", 
					"Error", JOptionPane.WARNING_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(this, 
					"Set feature key successfully.", 
					"Info", JOptionPane.INFORMATION_MESSAGE);
			refreshGateway();
			dispose();
		}
	}
	
	/**
	 * A daemon thread keeps the status query off the event thread and does not keep the JVM
	 * running.
	 */
	private void refreshGateway() {
		RefreshGatewayStatus task = new RefreshGatewayStatus();
		Thread th = new Thread(task, "refresh gateway task");
		th.setDaemon(true);
		th.start();
	}
	
	/**
	 * Sends one get message for currentGateway; a failure is only logged at debug level.
	 */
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
