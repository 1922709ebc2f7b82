/*
 * Shows progress of an RF configuration backup or restore by listening to the RF service
 * callbacks, each of which queues its Swing changes with invokeLater. Start callbacks set the bar
 * maximum and a "0/total" counter, and progress callbacks update the count. Finish and error
 * callbacks hide the dialog, each after a message box except restore finish. Finishing a restore
 * runs gateway discovery and then disposes the dialog; the close button does nothing, so only
 * these callbacks remove it.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.GatewayRFEEPBackupServiceListener;
import de.dorvavan.message.Gateway;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class BackupRFEEPROMDlg extends JDialog implements GatewayRFEEPBackupServiceListener {
	private static final long serialVersionUID = -5789160455567020737L;
	/**
	 * Only chooses the label text; any configer value other than BACKUP_EEPROM shows the restore
	 * text.
	 */
	public static final int BACKUP_EEPROM = 0;
	public static final int REATORE_EEPROM = 1;
	private final JPanel contentPanel = new JPanel();
	private JProgressBar progressBar;
	private JLabel lblInfo;
	private JLabel lblProgress;
	private Gateway currentGateway;

	/**
	 * Create the dialog.
	 */
	public BackupRFEEPROMDlg(int configer, Gateway currentGateway) {
		
		this.currentGateway = currentGateway;
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 334, 157);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gbl_contentPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
		gbl_contentPanel.columnWeights = new double[]{1.0, 1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		
		if(configer == BACKUP_EEPROM)
		{
			lblInfo = new JLabel("Backup rf configuration Data");
		}
		else
		{
			lblInfo = new JLabel("Restore rf configuration Data");
		}
		
		GridBagConstraints gbc_lblInfo = new GridBagConstraints();
		gbc_lblInfo.anchor = GridBagConstraints.WEST;
		gbc_lblInfo.insets = new Insets(0, 0, 5, 5);
		gbc_lblInfo.gridx = 1;
		gbc_lblInfo.gridy = 1;
		contentPanel.add(lblInfo, gbc_lblInfo);
		
		// Placeholder in "current/total" form, so the progress handlers can split on "/" even
		// before a start callback; hidden until a total is known.
		lblProgress = new JLabel("0/100");
		GridBagConstraints gbc_labelProgress = new GridBagConstraints();
		gbc_labelProgress.anchor = GridBagConstraints.EAST;
		gbc_labelProgress.insets = new Insets(0, 0, 5, 5);
		gbc_labelProgress.gridx = 3;
		gbc_labelProgress.gridy = 1;
		lblProgress.setVisible(false);
		contentPanel.add(lblProgress, gbc_labelProgress);
		
		progressBar = new JProgressBar();
		progressBar.setPreferredSize(new Dimension(200, 20));
		progressBar.setMinimumSize(new Dimension(300, 20));
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_progressBar.gridwidth = 3;
		gbc_progressBar.insets = new Insets(0, 0, 5, 5);
		gbc_progressBar.gridx = 1;
		gbc_progressBar.gridy = 2;
		contentPanel.add(progressBar, gbc_progressBar);
	}

	@Override
	public void onStartBackupRFEEP(final int totalProgress) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Backup ...");
				lblProgress.setText("0/"+totalProgress);
				lblProgress.setVisible(true);
				// Sets the range that setValue in the progress callbacks works within; the minimum
				// stays 0 from the default constructor.
				progressBar.setMaximum(totalProgress);
			}
		});			
	}

	@Override
	public void onBackupRFEEPProgress(final int currentProgress, final String msg) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Backup " + msg);
				// Keeps the total from the label: "5/40" with currentProgress 6 gives "6/40";
				// without a prior start call it reads the placeholder 100.
				String[] r = lblProgress.getText().split("/");
				lblProgress.setText(currentProgress+"/"+r[1]);
				progressBar.setValue(currentProgress);
			}
		});			
	}

	@Override
	public void onBackupRFEEPFinish() 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupRFEEPROMDlg.this, "Backup rf configuration successfully.", "Info", JOptionPane.INFORMATION_MESSAGE);
				// Backup completion hides the dialog without disposing it and without rediscovery.
				BackupRFEEPROMDlg.this.setVisible(false);
			}
		});		
		
	}

	@Override
	public void onBackupRFEEPError(final String msg) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupRFEEPROMDlg.this, "Backup rf configuration fail. Error: " + msg, "Error", JOptionPane.INFORMATION_MESSAGE);
				BackupRFEEPROMDlg.this.setVisible(false);
			}
		});				
	}

	@Override
	public void onStartRestoreRFEEP(final int totalProgress) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Restore ...");
				lblProgress.setText("0/"+totalProgress);
				lblProgress.setVisible(true);
				progressBar.setMaximum(totalProgress);
			}
		});			
	}

	@Override
	public void onRestoreRFEEPProgress(final int currentProgress, final String msg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Restore " + msg );
				String[] r = lblProgress.getText().split("/");
				lblProgress.setText(currentProgress+"/"+r[1]);
				progressBar.setValue(currentProgress);
			}
		});			
		
	}

	@Override
	public void onRestoreRFEEPFinish() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Refreshes the gateway list on the event thread; an IOException is printed,
					// and the dialog is still hidden and disposed.
					GatewayDiscoveryServiceFactory.getService().discoveryGateways();
				} catch (IOException e) {
					e.printStackTrace();
				}
				BackupRFEEPROMDlg.this.setVisible(false);
				BackupRFEEPROMDlg.this.dispose();
			}
		});		
		
	}

	@Override
	public void onRestoreRFEEPError(final String msg) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupRFEEPROMDlg.this, "Restore rf configuration fail. Error: " + msg, "Error", JOptionPane.INFORMATION_MESSAGE);
				BackupRFEEPROMDlg.this.setVisible(false);
			}
		});				
		
	}

	@Override
	public void onRestoreRFEEPResetGateway() 
	{
		// Only updates the info text; the counter and bar keep their last values.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Restartting Gateway ...");
			}
		});			
	}


}
