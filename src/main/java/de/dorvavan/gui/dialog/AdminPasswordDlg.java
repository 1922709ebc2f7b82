/*
 * Shows a modal dialog where the user types an admin password twice. Pressing OK checks the entry
 * and stores it only if it passes; the caller reads it with getPassword once the blocking
 * setVisible(true) returns. Cancel or closing the window leaves the field unset. Both buttons only
 * hide the dialog rather than dispose it, and each failed check shows an error box and clears both
 * fields so the user must type both again.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.gui.Utils;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class AdminPasswordDlg extends JDialog {
	private static final long serialVersionUID = 1L;
	private JPasswordField txtPass1;
	private JPasswordField txtPass2;
	/**
	 * Set only by a successful OK; it remains null when the user cancels or closes the window
	 * before any accepted entry.
	 */
	private String password;
	
	/** 
	 * @return Return the password
	 */
	public String getPassword() {
		return password;
	}
	
	
	/**
	 * Create the dialog.
	 * @param frame 
	 */
	public AdminPasswordDlg(Frame frame) {
		super(frame);
		setTitle("Set admin password");
		setResizable(false);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Modal, so showing the dialog blocks the caller until a button hides it or the window is
		// closed.
		setModal(true);
		setBounds(100, 100, 238, 204);
		getContentPane().setLayout(null);
		
		JLabel lblPassword = new JLabel("Password");
		lblPassword.setBounds(24, 21, 115, 14);
		getContentPane().add(lblPassword);
		
		txtPass1 = new JPasswordField();
		txtPass1.setBounds(24, 36, 187, 20);
		getContentPane().add(txtPass1);
		
		JLabel lblPasswordretype = new JLabel("Password(retype)");
		lblPasswordretype.setBounds(24, 78, 115, 14);
		getContentPane().add(lblPasswordretype);
		
		txtPass2 = new JPasswordField();
		txtPass2.setBounds(24, 93, 187, 20);
		getContentPane().add(txtPass2);
		
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnCancel.setBounds(45, 125, 74, 29);
		getContentPane().add(btnCancel);
		
		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String strPass1 = new String(txtPass1.getPassword());
				String strPass2 = new String(txtPass2.getPassword());
				// Checks run in order: blank, mismatch, length. A whitespace-only entry such as "
				// " fails here because of trim, but an accepted password keeps any surrounding
				// spaces.
				if(strPass1.trim().length() == 0)
				{
					JOptionPane.showMessageDialog(AdminPasswordDlg.this, "The passowrds must not be empty.", "Error", JOptionPane.ERROR_MESSAGE);
					txtPass1.setText("");
					txtPass2.setText("");
					return;
				}
				else if(!strPass1.equals(strPass2))
				{
					JOptionPane.showMessageDialog(AdminPasswordDlg.this, "Two passowrds are not identical.", "Error", JOptionPane.ERROR_MESSAGE);
					txtPass1.setText("");
					txtPass2.setText("");
					return;
				}
				else if(strPass1.length() > 8)
				{
					JOptionPane.showMessageDialog(AdminPasswordDlg.this, "The length of password should NOT be greater than 8", "Error", JOptionPane.ERROR_MESSAGE);
					txtPass1.setText("");
					txtPass2.setText("");
					return;
				}
				
				password = strPass1;
				
				setVisible(false);
			}
		});
		btnOk.setBounds(131, 125, 74, 29);
		getContentPane().add(btnOk);
		// Must come after setBounds, since centring reads the dialog's own width and height.
		setCenter();
		
		Utils.adjustTextField(getContentPane().getComponents());
	}
	
	private void setCenter()
	{
		// Centres on the owner: with owner x=50 and width=800 and dialog width 238, newX =
		// (800-238)/2 + 50 = 331; integer division drops any half pixel.
		Rectangle parentRect = getParent().getBounds();
		Rectangle selfRect = getBounds();
		int newX = (parentRect.width - selfRect.width) / 2 + parentRect.x;
		int newY = (parentRect.height - selfRect.height) / 2 + parentRect.y;
		setLocation(newX, newY);
	}
}
