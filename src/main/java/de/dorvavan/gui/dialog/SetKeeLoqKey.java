/*
 * Lets the user enter a KeeLoq ID and key and send them to a gateway through the discovery
 * service. The ID field starts filled from the gateway and the key field starts empty. Clicking OK
 * with both trimmed fields non-empty calls setKeeLogKey, which sends the pair and reports the
 * result in a message dialog. The dialog closes itself only after a send that reports success.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.gui.AppManager;
import de.dorvavan.gui.Utils;
import de.dorvavan.java.services.GatewayDiscoveryService;
import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.message.Gateway;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class SetKeeLoqKey extends JDialog {

	private static final long serialVersionUID = -2888538613292304395L;
	private final static Logger logger = Logger.getLogger(SetKeeLoqKey.class);

	private final JPanel contentPanel = new JPanel();
	private final JTextField txtKeeLogID;
	private final JTextField txtKeeLogKey;
	
	private Gateway currentGateway;
	
	public SetKeeLoqKey(Frame frame, final Gateway gateway){
		super(frame);
		this.currentGateway = gateway;
		// set size
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		int w = 289;
		int h = 163;

		setBounds(0, 0, w, h);
		// Centred on the owner the same way as the other setting dialogs: half the width and
		// height difference is added to the owner's origin, e.g. (800 - 289) / 2 + 100 = 355 for
		// an owner 800 wide at x=100.
		Rectangle pRect = this.getParent().getBounds();
		Rectangle selfRect = this.getBounds();
		int newX = (pRect.width - selfRect.width) / 2 + pRect.x;
		int newY = (pRect.height - selfRect.height) / 2 + pRect.y;
		this.setLocation(newX, newY);

		// end set size
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout, so the labels and fields keep the absolute bounds given below.
		contentPanel.setLayout(null);
		
		JLabel lblKeeloqid = new JLabel("KeeLoq-ID");
		lblKeeloqid.setBounds(16, 28, 93, 16);
		contentPanel.add(lblKeeloqid);
		
		txtKeeLogID = new JTextField();
		txtKeeLogID.setBounds(101, 22, 170, 28);
		contentPanel.add(txtKeeLogID);
		txtKeeLogID.setColumns(10);
		txtKeeLogID.setText(currentGateway.getKeeLoqID());
		
		JLabel lblKeelogkey = new JLabel("KeeLog-Key");
		lblKeelogkey.setBounds(16, 67, 93, 16);
		contentPanel.add(lblKeelogkey);
		
		txtKeeLogKey = new JTextField();
		txtKeeLogKey.setBounds(101, 61, 170, 28);
		contentPanel.add(txtKeeLogKey);
		txtKeeLogKey.setColumns(10);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				// The handler runs on a mouse click. If either trimmed field is empty, nothing
				// happens and no message is shown.
				okButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						String id = txtKeeLogID.getText().trim();
						String key = txtKeeLogKey.getText().trim();
						if(id.length() > 0 && key.length() > 0){
							setKeeLogKey(id, key);
						}
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						dispose();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		
		Utils.setCenter(this);
	}
	
	/**
	 * Each guard returns without any message: when AppManager.allowKeeLog is false, when either
	 * value is null or empty, or when no discovery service can be obtained. Only a completed send
	 * gives feedback: a warning on false, and an info message followed by dispose on true.
	 */
	private void setKeeLogKey(String keeloqID, String keeloqKey) {
		if(!AppManager.allowKeeLog)
			return;
		if(keeloqID == null || keeloqID.equals("")){
			return;
		}
		if(keeloqKey == null || keeloqKey.equals("")){
			return;
		}
		
		GatewayDiscoveryService discoveryService = null;
		
		try {
			// An IOException from the factory is only logged at debug level; discoveryService then
			// stays null and the next check ends the method.
			discoveryService = GatewayDiscoveryServiceFactory.getService();
		} catch (IOException e) {
			logger.debug("get discovery service error", e);
		}
		if(discoveryService == null){
			return;
		}
		
		// Along with the gateway's IP, the local address of the gateway's incoming socket is
		// passed, telling the service which local side to use.
		boolean success = discoveryService.sendSetKeeLoq(currentGateway.getIpAddress(), 
				currentGateway.getIncomeSocket().getLocalAddress(), 
				keeloqID, keeloqKey);
		
		if(!success){
			JOptionPane.showMessageDialog(this, "Unable to set the KeeLoq ID and Key.", "Error", JOptionPane.WARNING_MESSAGE);
		}else{
			JOptionPane.showMessageDialog(this, "Set KeeLoq ID and Key successfully.", "Info", JOptionPane.INFORMATION_MESSAGE);
			this.dispose();
		}		
	}

	
}
