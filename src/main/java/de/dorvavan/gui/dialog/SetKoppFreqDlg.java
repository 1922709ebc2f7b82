/*
 * Reads and sets a gateway's Kopp frequency through a combo box filled with the values from
 * Gateway.GatewayKoppFreq. Opening the window starts ReadTask on a daemon thread, which fetches
 * the current value and selects it through setKoppFreqCombo. Clicking OK with a selection starts
 * SetTask, which writes the value and closes the dialog on success. Each task creates its own
 * GatewaySettingService, and every combo change from the tasks goes through setKoppFreqCombo,
 * which hands it to the event thread.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.GatewaySettingService;
import de.dorvavan.java.services.impl.GatewaySettingServiceImpl;
import de.dorvavan.message.Gateway;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;

public class SetKoppFreqDlg extends JDialog {

	private static final long serialVersionUID = -7163438672064212642L;
	private final static Logger logger = Logger.getLogger(SetKoppFreqDlg.class);

	private final JPanel contentPanel = new JPanel();
	private Gateway currentGateway;
	private JComboBox<String> cbKoppFreq;	
	
	public SetKoppFreqDlg(Frame frame, final Gateway gateway){
		super(frame);
	    addWindowListener(new WindowAdapter() {
	    	@Override
			public void windowOpened(WindowEvent e) {
	    		// Reading on windowOpened instead of in the constructor means the fetch starts
	    		// only once the dialog is on screen, after currentGateway has been set.
	    		getKoppFreq();
			}
	    });
		
		currentGateway = gateway;
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		int w = 220;
		int h = 112;

		setBounds(0, 0, w, h);
		Rectangle pRect = this.getParent().getBounds();
		Rectangle selfRect = this.getBounds();
		int newX = (pRect.width - selfRect.width) / 2 + pRect.x;
		int newY = (pRect.height - selfRect.height) / 2 + pRect.y;
		this.setLocation(newX, newY);

		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new FlowLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
				
		JLabel lblKoppFreq = new JLabel("Kopp Frequency:");
		contentPanel.add(lblKoppFreq);
	
		String[] freqList = Gateway.GatewayKoppFreq.toStringArray();
		cbKoppFreq = new JComboBox<String>(freqList); 
		// Starts with nothing selected, so an unread or failed value shows as blank instead of the
		// first list entry.
		cbKoppFreq.setSelectedIndex(-1);
		contentPanel.add(cbKoppFreq);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.CENTER));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent arg0) {
						String item = (String) cbKoppFreq.getSelectedItem();
						// Null covers the case where the read failed or has not finished and the
						// user chose nothing.
						if(item == null || item.length() == 0){
							JOptionPane.showMessageDialog(SetKoppFreqDlg.this, "Please select a value.", 
									"Warn", JOptionPane.WARNING_MESSAGE);
						}else{
							setKoppFreq(item);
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
	}
	
	private void setKoppFreqCombo(final String freq){
		SwingUtilities.invokeLater(new Runnable(){
			@Override
			public void run(){
				// Null clears the selection. A string that is not in the list leaves the current
				// selection unchanged, because a non-editable JComboBox selects only items it
				// holds.
				if(freq == null){
					cbKoppFreq.setSelectedIndex(-1);
				}else{
					cbKoppFreq.setSelectedItem(freq);
				}
			}
		});
	}
	
	/**
	 * Runs off the event thread so the window stays responsive while the gateway is contacted; the
	 * thread is a daemon and is named so it can be identified in thread dumps.
	 */
	private void setKoppFreq(String freq){
		SetTask task = new SetTask(freq);
		Thread th = new Thread(task, "set kopp frequency task");
		th.setDaemon(true);
		th.start();
	}

	private void getKoppFreq(){
		ReadTask task = new ReadTask();
		Thread th = new Thread(task, "read kopp frequency task");
		th.setDaemon(true);
		th.start();
		
	}	
	
	private class ReadTask implements Runnable {

		@Override
		public void run() {
			try{
				GatewaySettingService service = new GatewaySettingServiceImpl();
				String kfs = service.getKoppFreq(currentGateway.getIpAddress(), 
							currentGateway.getPassword());
				// A null result from the service clears the selection instead of keeping an
				// earlier value.
				setKoppFreqCombo(kfs);
			}catch(Exception ex){
				setKoppFreqCombo(null);
				logger.debug("read kopp frequency error", ex);
				JOptionPane.showMessageDialog(SetKoppFreqDlg.this, 
						"Unable to read the kopp frequency.", "Error", JOptionPane.WARNING_MESSAGE);
			}
		}	
	}
	
	private class SetTask implements Runnable {

		private String freq;
		
		private SetTask(String freq){
			this.freq = freq;
		}
		
		@Override
		public void run() {
			try{
				GatewaySettingService service = new GatewaySettingServiceImpl();
				// The service's return value is not consulted; reaching the next line without an
				// exception counts as success.
				service.setKoppFreq(currentGateway.getIpAddress(), 
							currentGateway.getPassword(), freq);
				JOptionPane.showMessageDialog(SetKoppFreqDlg.this, 
						"Set Kopp Frequency Success.", "Info", JOptionPane.INFORMATION_MESSAGE);
				SetKoppFreqDlg.this.dispose();
			}catch(Exception ex){
				setKoppFreqCombo(null);
				logger.debug("set kopp frequency error", ex);
				JOptionPane.showMessageDialog(SetKoppFreqDlg.this, 
						"Unable to set the kopp frequency.", "Error", JOptionPane.WARNING_MESSAGE);
			}
		}	
	}
}
