/*
 * Asks the user to choose between gateway version 2 and 3 and hands a matching code to a listener
 * when Next is clicked. The two radio buttons stay mutually exclusive through their own action
 * listeners, each clearing the other. Next maps the selection to "F0" or "F3", calls the optional
 * listener and disposes the dialog.
 */
package de.dorvavan.gui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.EmptyBorder;

public class GatewayVersionSelectDlg extends JDialog {

	private static final long serialVersionUID = -1674978295418340512L;
	private final JPanel contentPanel = new JPanel();

	private GatewaySelectDlgListener listener;

	/**
	 * These two buttons are in no ButtonGroup, so clicking a selected one clears it and both can
	 * end up unselected.
	 */
	private JRadioButton rdbtnGatrewayVersion2;
	private JRadioButton rdbtnGatewayVersion3;

	/**
	 * Create the dialog.
	 */
	public GatewayVersionSelectDlg(Frame frame, GatewaySelectDlgListener listener) {
		super(frame);
		this.listener = listener;
		this.setCenter();
	}

	private void setCenter() {
		setTitle("Select RF Chip Version");

		this.setSize(352, 168);
		// Called after setSize, so the dialog is centred over its parent using its final size.
		this.setLocationRelativeTo(this.getParent());

		this.getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		// The grid has three real columns and three real rows; the weight of 1.0 gives all extra
		// width to the middle column, where the radio buttons sit.
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		gbl_contentPanel.columnWidths = new int[] { 0, 0, 0, 0 };
		gbl_contentPanel.rowHeights = new int[] { 0, 0, 0, 0 };
		gbl_contentPanel.columnWeights = new double[] { 0.0, 1.0, 0.0, Double.MIN_VALUE };
		gbl_contentPanel.rowWeights = new double[] { 0.0, 0.0, 0.0, Double.MIN_VALUE };
		contentPanel.setLayout(gbl_contentPanel);
		{
			JLabel lblPleaseSelectOne = new JLabel(
					"<html>Please select appropriate one of the follwong<br>gateway version and click \"Next\"</html>");
			GridBagConstraints gbc_lblPleaseSelectOne = new GridBagConstraints();
			// The prompt spans all three columns of the top row.
			gbc_lblPleaseSelectOne.gridwidth = 3;
			gbc_lblPleaseSelectOne.insets = new Insets(0, 0, 5, 0);
			gbc_lblPleaseSelectOne.gridx = 0;
			gbc_lblPleaseSelectOne.gridy = 0;
			contentPanel.add(lblPleaseSelectOne, gbc_lblPleaseSelectOne);
		}
		{
			rdbtnGatrewayVersion2 = new JRadioButton("Gateway Version 2 (V.2)");
			rdbtnGatrewayVersion2.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Selecting version 2 clears version 3; the listener below does the reverse.
					rdbtnGatewayVersion3.setSelected(false);
				}

			});
			GridBagConstraints gbc_rdbtnRfChipVersion = new GridBagConstraints();
			gbc_rdbtnRfChipVersion.insets = new Insets(0, 0, 5, 5);
			gbc_rdbtnRfChipVersion.anchor = GridBagConstraints.WEST;
			gbc_rdbtnRfChipVersion.gridx = 1;
			gbc_rdbtnRfChipVersion.gridy = 1;
			contentPanel.add(rdbtnGatrewayVersion2, gbc_rdbtnRfChipVersion);

		}
		{
			rdbtnGatewayVersion3 = new JRadioButton("Gateway Version 3 (V.3)");
			rdbtnGatewayVersion3.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					rdbtnGatrewayVersion2.setSelected(false);
				}

			});

			GridBagConstraints gbc_rdbtnRfChipVersion_1 = new GridBagConstraints();
			gbc_rdbtnRfChipVersion_1.anchor = GridBagConstraints.WEST;
			gbc_rdbtnRfChipVersion_1.insets = new Insets(0, 0, 0, 5);
			gbc_rdbtnRfChipVersion_1.gridx = 1;
			gbc_rdbtnRfChipVersion_1.gridy = 2;
			contentPanel.add(rdbtnGatewayVersion3, gbc_rdbtnRfChipVersion_1);

		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				// Clicking Next always closes the dialog.
				JButton nextButton = new JButton("Next");
				nextButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Version 2 is checked first, so it wins if both happen to be selected.
						// With neither selected, the listener still receives the initial value.
						String rfchip_version = "";
						if (rdbtnGatrewayVersion2.isSelected()) {
							rfchip_version = "F0";
						}
						else if (rdbtnGatewayVersion3.isSelected()) {
							rfchip_version = "F3";
						}

						// The listener is optional; without one, Next only closes the dialog.
						if (listener != null) {
							listener.onNext(rfchip_version);
						}

						dispose();
					}
				});
				buttonPane.add(nextButton);
			}
		}

	}

	public interface GatewaySelectDlgListener {

		void onNext(String rfchip_version);

	}
}
