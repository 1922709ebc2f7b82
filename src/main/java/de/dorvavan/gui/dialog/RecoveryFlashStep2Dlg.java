package de.dorvavan.gui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Second step of flashing a gateway in recovery: the firmware is offered now, so the gateway is
 * turned on again and takes it while it starts.
 */
public class RecoveryFlashStep2Dlg extends JDialog {

	private static final long serialVersionUID = 1L;

	public RecoveryFlashStep2Dlg(JFrame frame) {
		super(frame);
		setModal(true);
		setTitle("Instruction");
		setSize(450, 120);
		setLocationRelativeTo(frame);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel(new FlowLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.add(new JLabel("<html>Please turn on the aio gateway (plug in the power cable) now,<br>and wait until the update has finished.</html>"));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton("OK");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		buttonPane.add(okButton);
		getRootPane().setDefaultButton(okButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
	}
}
