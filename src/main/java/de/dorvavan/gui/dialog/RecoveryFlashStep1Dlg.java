package de.dorvavan.gui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * First step of flashing a gateway in recovery: the gateway must be off before the firmware is
 * offered to it. Start, like closing the window, tells the listener, which starts the flash.
 */
public class RecoveryFlashStep1Dlg extends JDialog {

	private static final long serialVersionUID = 1L;

	public RecoveryFlashStep1Dlg(JFrame frame, RecoveryFlashStep1 listener) {
		// HTML lets the label break at <br>.
		this(frame, "<html>Please turn off the aio gateway (plug out the power cable),<br>and click \"Start\"</html>", "Start", listener);
	}

	/** An instruction with one button that closes it; closing tells the listener, if any. */
	protected RecoveryFlashStep1Dlg(JFrame frame, String instruction, String button, final RecoveryFlashStep1 listener) {
		super(frame);
		// Modal: setVisible(true) returns only after the dialog closes.
		setModal(true);
		setTitle("Instruction");
		setSize(450, 120);
		setLocationRelativeTo(frame);

		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel(new FlowLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.add(new JLabel(instruction));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton okButton = new JButton(button);
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// dispose fires windowClosed, so the button and the window's close box both reach
				// the listener.
				dispose();
			}
		});
		buttonPane.add(okButton);
		// Enter presses the button.
		getRootPane().setDefaultButton(okButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		// windowClosed fires only after dispose, so closing by the window frame needs
		// DISPOSE_ON_CLOSE to reach the listener.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// RecoveryFlashStep2Dlg passes null, so its closing tells no one.
				if (listener != null) {
					listener.onClose();
				}
			}
		});
	}

	public interface RecoveryFlashStep1 {

		public void onClose();
	}
}
