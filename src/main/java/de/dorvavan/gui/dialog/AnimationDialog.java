/*
 * Builds a small fixed-size modal dialog that shows a spinner image loaded from the classpath and
 * a waiting message, centred over the owner frame. It has no buttons, so it goes away only through
 * the window close control or when other code hides it.
 */
package de.dorvavan.gui.dialog;

import java.awt.Frame;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class AnimationDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Create the dialog.
	 * @param frame 
	 */
	public AnimationDialog(Frame frame) 
	{
		super(frame);
		setResizable(false);
		setBounds(100, 100, 213, 169);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(null);
	
		setModal(true);
		JLabel lblScanningNetwork = new JLabel("Waiting for response...");
		lblScanningNetwork.setBounds(28, 82, 163, 25);
		getContentPane().add(lblScanningNetwork);
		
		JLabel label = new JLabel("New label");
		label.setIcon(new ImageIcon(AnimationDialog.class.getResource("/de/dorvavan/manager/spinner.gif")));
		label.setBounds(71, 21, 51, 50);
		getContentPane().add(label);
		// Runs after setBounds because it uses the dialog's own size, with the same centring
		// arithmetic as the admin password dialog.
		setCenter();
	}
	
	private void setCenter()
	{
		Rectangle parentRect = getParent().getBounds();
		Rectangle selfRect = getBounds();
		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;
		setLocation(newX, newY);
	}
}
