/*
 * Modal dialog that asks for a password. Enter in the field or the OK button stores at most 8
 * characters and hides the dialog, which ends the modal wait so the caller can read getPassword.
 * If the window is closed instead, the password stays null.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.gui.Utils;

import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class PasswordDlg extends JDialog
{
    private static final long serialVersionUID = 1L;
    private JPasswordField passwordField;
    /**
     * Null until OK or Enter; it is still readable after the dialog is hidden.
     */
    private String password;

    public PasswordDlg(Frame frame)
    {
        super(frame);
        
        setResizable(false);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setModal(true);
        setTitle("Password");
        setBounds(100, 100, 225, 148);
        getContentPane().setLayout(null);
        
        JLabel lblPassword = new JLabel("Password");
        lblPassword.setBounds(30, 23, 74, 14);
        getContentPane().add(lblPassword);
        
        passwordField = new JPasswordField();
        passwordField.addKeyListener(new KeyAdapter()
        {
            
            @Override
            public void keyTyped(KeyEvent e)
            {
                // keyTyped reports Enter as the '\n' character.
                if (e.getKeyChar() == '\n')
                {
                    btnOkPressed();
                }
            }


        });
        
        passwordField.setBounds(30, 46, 168, 20);
        getContentPane().add(passwordField);
        
        JButton btnOk = new JButton("OK");
        btnOk.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                btnOkPressed();
            }

            
        });
        
        btnOk.setBounds(124, 77, 74, 29);
        getContentPane().add(btnOk);
        
        // Runs after setBounds so the dialog's own size is known when centring on the parent.
        setCenter();
        Utils.adjustTextField(getContentPane().getComponents());
    }

    private void setCenter()
    {
        Rectangle r2 = this.getParent().getBounds();
        Rectangle r22 = this.getBounds();
        int newX = (r2.width - r22.width) / 2 + r2.x;
        int newY = (r2.height - r22.height) / 2 + r2.y;
        setLocation(newX, newY);
    }

    public String getPassword()
    {
        return password;
    }
    
    private void btnOkPressed()
    {
        String temp = new String(passwordField.getPassword());
        // Passwords are limited to 8 characters
        if (temp.length() > 8)
            temp = temp.substring(0, 8);
        // Example: typing abcdefghij stores abcdefgh.
        password = temp;
        
        // Hiding rather than disposing ends the modal wait and leaves the dialog ready to be shown
        // again.
        setVisible(false);
    }
}
