/*
 * Shows progress of a gateway configuration backup or restore, for both the main and the RF
 * memory, by acting as listener for both services. A start callback sets the bar maximum and a
 * "0/total" counter, progress callbacks rewrite the current count, and finish or error callbacks
 * hide the dialog, mostly after a message box. Each of these posts its Swing changes with
 * invokeLater instead of touching components on the calling thread. Restore completion also
 * triggers a new gateway discovery before disposing the dialog.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.java.services.GatewayDiscoveryServiceFactory;
import de.dorvavan.java.services.GatewayEEPBackupServiceListener;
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

public class BackupEEPROMDlg extends JDialog implements GatewayEEPBackupServiceListener, GatewayRFEEPBackupServiceListener {
	private static final long serialVersionUID = -5789160455567020737L;
	/**
	 * Passed as configer; it only picks the initial label text, and any value other than
	 * BACKUP_EEPROM gets the restore text.
	 */
	public static final int BACKUP_EEPROM = 0;
	public static final int REATORE_EEPROM = 1;
	private final JPanel contentPanel = new JPanel();
	private JProgressBar progressBar;
	private JLabel lblInfo;
	private JLabel lblProgress;
	/**
	 * Gateway whose admin password is updated when a restore reports a changed password.
	 */
	private Gateway currentGateway;

	/**
	 * Create the dialog.
	 */
	public BackupEEPROMDlg(int configer, Gateway currentGateway) {
		
		this.currentGateway = currentGateway;
		// The close button is ignored, so the dialog is removed only by a finish or error
		// callback.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 334, 157);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel);
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[]{0, 0, 0, 0, 0, 0};
		gbl_contentPanel.rowHeights = new int[]{0, 0, 0, 0, 0};
		// Columns 0, 1 and 4 and rows 0 and 3 take the spare space, which keeps the label, counter
		// and bar grouped near the middle.
		gbl_contentPanel.columnWeights = new double[]{1.0, 1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_contentPanel.rowWeights = new double[]{1.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
		contentPanel.setLayout(gbl_contentPanel);
		
		if(configer == BACKUP_EEPROM)
		{
			lblInfo = new JLabel("Backup gateway configuration Data");
		}
		else
		{
			lblInfo = new JLabel("Restore gateway configuration Data");
		}
		
		GridBagConstraints gbc_lblInfo = new GridBagConstraints();
		gbc_lblInfo.anchor = GridBagConstraints.WEST;
		gbc_lblInfo.insets = new Insets(0, 0, 5, 5);
		gbc_lblInfo.gridx = 1;
		gbc_lblInfo.gridy = 1;
		contentPanel.add(lblInfo, gbc_lblInfo);
		
		// The placeholder keeps the "current/total" form that the progress callbacks split on; it
		// stays hidden until a start callback sets the real total.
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
		// Spans columns 1 to 3 so the bar sits under both the info label and the counter.
		gbc_progressBar.gridwidth = 3;
		gbc_progressBar.insets = new Insets(0, 0, 5, 5);
		gbc_progressBar.gridx = 1;
		gbc_progressBar.gridy = 2;
		contentPanel.add(progressBar, gbc_progressBar);
	}
	
	
	@Override
	public void onStartBackupEEP(final int totalProgress)
	{
		// Swing components must be changed on the event thread, so the update is queued rather
		// than applied on whatever thread called the listener.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Backup EEPROM...");
				lblProgress.setText("0/"+totalProgress);
				lblProgress.setVisible(true);
				progressBar.setMaximum(totalProgress);
			}
		});
		
	}
	
	@Override
	public void onBackupEEPProgress(final int currentProgress, final String msg)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Backup " + msg);
				// Reuses the total kept in the label text: with "12/80" and currentProgress 13,
				// r[1] is "80" and the label becomes "13/80". Before any start callback the total
				// read is the placeholder 100.
				String[] r = lblProgress.getText().split("/");
				lblProgress.setText(currentProgress+"/"+r[1]);
				progressBar.setValue(currentProgress);
			}
		});
		
	}
	
	@Override
	public void onBackupEEPFinish()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupEEPROMDlg.this, "Backup gateway configuration successfully.", "Info", JOptionPane.INFORMATION_MESSAGE);
				// Only hides the dialog; unlike restore completion, it does not dispose it or run
				// discovery.
				BackupEEPROMDlg.this.setVisible(false);
			}
		});
		
	}
	
	@Override
	public void onBackupEEPError(final String msg)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupEEPROMDlg.this, "Backup gateway configuration fail. Error: " + msg, "Error", JOptionPane.INFORMATION_MESSAGE);
				BackupEEPROMDlg.this.setVisible(false);
			}
		});	
	}
	
	@Override
	public void onStartRestoreEEP(final int totalProgress)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Restore EEPROM...");
				lblProgress.setText("0/"+totalProgress);
				lblProgress.setVisible(true);
				progressBar.setMaximum(totalProgress);
			}
		});	
	}
	
	@Override
	public void onRestoreEEPProgress(final int currentProgress, final String msg)
	{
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
	public void onRestoreEEPFinish()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					// Runs on the event thread; a failed discovery is only printed, and the dialog
					// still closes.
					GatewayDiscoveryServiceFactory.getService().discoveryGateways();
				} catch (IOException e) {
					e.printStackTrace();
				}
				BackupEEPROMDlg.this.setVisible(false);
				// Restore completion releases the dialog's window resources after hiding it.
				BackupEEPROMDlg.this.dispose();
			}
		});
	}
	
	@Override
	public void onRestoreEEPError(final String msg)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupEEPROMDlg.this, "Restore gateway configuration fail. Error: " + msg, "Error", JOptionPane.INFORMATION_MESSAGE);
				BackupEEPROMDlg.this.setVisible(false);
			}
		});	
	}
	
	@Override
	public void onRestoreEEPResetGateway()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Only the info text changes; the bar and counter keep their last values.
				lblInfo.setText("Restarting Gateway ...");
			}
		});			
	}

	@Override
	public void onChangeAdminPassword(String password) 
	{
		// Not queued with invokeLater: it updates the gateway object on the caller's thread and
		// changes no component.
		currentGateway.setAdminPassword(password);
	}

	@Override
	public void onStartBackupRFEEP(final int totalProgress) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Backup RF EEPROM...");
				lblProgress.setText("0/"+totalProgress);
				lblProgress.setVisible(true);
				progressBar.setMaximum(totalProgress);
			}
		});			
	}

	@Override
	public void onBackupRFEEPProgress(final int currentProgress, final String msg) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Same "current/total" rewrite as the main-memory progress handler, sharing the
				// one counter and bar.
				lblInfo.setText("Start Backup RF " + msg);
				String[] r = lblProgress.getText().split("/");
				lblProgress.setText(currentProgress+"/"+r[1]);
				progressBar.setValue(currentProgress);
			}
		});			
	}

	@Override
	public void onBackupRFEEPFinish() 
	{
	}

	@Override
	public void onBackupRFEEPError(final String msg) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupEEPROMDlg.this, "Backup rf configuration fail. Error: " + msg, "Error", JOptionPane.INFORMATION_MESSAGE);
				BackupEEPROMDlg.this.setVisible(false);
			}
		});				
	}

	@Override
	public void onStartRestoreRFEEP(final int totalProgress) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				lblInfo.setText("Start Restore RF EEPROM...");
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
				lblInfo.setText("Start Restore RF " + msg );
				String[] r = lblProgress.getText().split("/");
				lblProgress.setText(currentProgress+"/"+r[1]);
				progressBar.setValue(currentProgress);
			}
		});			
		
	}

	@Override
	public void onRestoreRFEEPFinish() {
		// Same ending as onRestoreEEPFinish: rediscovery on the event thread, then hide and
		// dispose.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					GatewayDiscoveryServiceFactory.getService().discoveryGateways();
				} catch (IOException e) {
					e.printStackTrace();
				}
				BackupEEPROMDlg.this.setVisible(false);
				BackupEEPROMDlg.this.dispose();
			}
		});		
	}

	@Override
	public void onRestoreRFEEPError(final String msg) 
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(BackupEEPROMDlg.this, "Restore rf configuration fail. Error: " + msg, "Error", JOptionPane.INFORMATION_MESSAGE);
				BackupEEPROMDlg.this.setVisible(false);
			}
		});	
		
	}

	@Override
	public void onRestoreRFEEPResetGateway() {
	}

}
