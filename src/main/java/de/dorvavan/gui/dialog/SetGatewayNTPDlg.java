/*
 * Shows a gateway's current NTP server and lets the user send a new one. When the window first
 * opens, a daemon thread asks GatewaySettingService for the current value while a modal busy
 * dialog with no buttons is up. The thread then queues the busy dialog's disposal and either a
 * label update or an error dialog onto the event thread. Pressing OK sends the trimmed text field
 * value through setNewNTP on the event thread, and the dialog closes only when the service reports
 * success. The busy dialog reference is the state shared between the worker and the event thread,
 * and both sides touch it only inside invokeLater runnables.
 */
package de.dorvavan.gui.dialog;

import de.dorvavan.gui.Utils;
import de.dorvavan.java.services.GatewaySettingService;
import de.dorvavan.java.services.impl.GatewaySettingServiceImpl;
import de.dorvavan.message.Gateway;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.apache.log4j.Logger;
import org.json.JSONException;

public class SetGatewayNTPDlg extends JDialog {

	private static final long serialVersionUID = -2888538613292304395L;
	private final static Logger logger = Logger.getLogger(SetGatewayNTPDlg.class);

    /**
     * Set only inside the showBusyDialog runnable on the event thread, and null until that
     * runnable has run, which closeBusyDialog checks for.
     */
    private JDialog busyDlg;
	
	private final JPanel contentPanel = new JPanel();
	private final JLabel txtCurrentNTP;
	private final JTextField txtNewNTP;
	
	private Gateway currentGateway;
	/**
	 * One service instance serves both the read on the worker thread and the write from the OK
	 * button.
	 */
	private GatewaySettingService service = new GatewaySettingServiceImpl();
	
	public SetGatewayNTPDlg(Frame frame, final Gateway gateway){
		super(frame);
		
	    // The listener is registered before currentGateway is assigned; this works because
	    // windowOpened fires only once the dialog is shown, after the constructor has finished.
	    addWindowListener(new WindowAdapter() {
	    	@Override
			public void windowOpened(WindowEvent e) {
	    		// The show request is queued with invokeLater before the worker starts, so its
	    		// runnable runs ahead of any dispose request the worker queues later, even if the
	    		// fetch returns at once.
	    		showBusyDialog("Retrieve gateway current NTP info ...");
	    		Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							final String response = service.getNTPServer(currentGateway.getIpAddress(), currentGateway.getPassword());
							// Closed before either outcome is handled, so the busy dialog goes
							// away whether or not the gateway returned a value.
							closeBusyDialog();
							// A null response is reported as an error, and the current-value label
							// stays empty.
							if(response == null){
								showErrorDialog("Gateway has no NTP info");
								return;
							}
							// The label is a Swing component, so the update is handed to the event
							// thread instead of being done from this worker.
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									txtCurrentNTP.setText(response);
								}
							});
						}catch(IOException ex){
							closeBusyDialog();
							showErrorDialog("get current gateway NTP info error", ex);
						}catch(JSONException ex){
							closeBusyDialog();
							showErrorDialog("get current gateway NTP info error", ex);
						}catch(RuntimeException ex){
							closeBusyDialog();
							showErrorDialog("get current gateway NTP info error", ex);
						}
					}
				});
	    		// Daemon, so a fetch that is still running does not keep the JVM alive after the
	    		// application's other threads end.
	    		th.setDaemon(true);
	    		th.start();
			}
	    });
		
		
		this.currentGateway = gateway;
		// set size
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		int w = 289;
		int h = 163;

		setBounds(0, 0, w, h);
		// Centres on the owner by hand: with a parent 800 wide at x=100, newX = (800 - 289) / 2 +
		// 100 = 255 + 100 = 355, where integer division drops the half pixel.
		Rectangle pRect = this.getParent().getBounds();
		Rectangle selfRect = this.getBounds();
		int newX = (pRect.width - selfRect.width) / 2 + pRect.x;
		int newY = (pRect.height - selfRect.height) / 2 + pRect.y;
		this.setLocation(newX, newY);

		// end set size
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: every child below is placed by its absolute setBounds rectangle, so moving
		// or resizing one means editing those numbers.
		contentPanel.setLayout(null);
		
		JLabel lblKeeloqid = new JLabel("Current NTP");
		lblKeeloqid.setBounds(16, 28, 93, 16);
		contentPanel.add(lblKeeloqid);
		
		txtCurrentNTP = new JLabel();
		txtCurrentNTP.setBounds(101, 22, 170, 28);
		contentPanel.add(txtCurrentNTP);
		txtCurrentNTP.setText("");
		
		JLabel lblKeelogkey = new JLabel("New NTP");
		lblKeelogkey.setBounds(16, 67, 93, 16);
		contentPanel.add(lblKeelogkey);
		
		txtNewNTP = new JTextField();
		txtNewNTP.setText("203.0.113.10");
		txtNewNTP.setBounds(101, 61, 170, 28);
		contentPanel.add(txtNewNTP);
		txtNewNTP.setColumns(10);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				// The text is sent as given, with no check for empty input.
				okButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Leading and trailing spaces are dropped before the value reaches
						// setNewNTP.
						String ip = txtNewNTP.getText().trim();
						setNewNTP(ip);
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// As the default button, it also fires this same action listener when Enter is
				// pressed in the text field.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						dispose();
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
		
		Utils.setCenter(this);
	}
	
	protected void showBusyDialog(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// An empty options array gives the pane no buttons, so the busy dialog can be
				// removed only through closeBusyDialog.
				JOptionPane optionPane = new JOptionPane(
						message,
						JOptionPane.INFORMATION_MESSAGE,
						JOptionPane.DEFAULT_OPTION,
						null, new Object[]{}, null);
				// The cast requires the owner passed to the constructor to be a JFrame.
				busyDlg = new JDialog((JFrame)getParent());
				busyDlg.setTitle("Message");
				busyDlg.setModal(true);
				busyDlg.setContentPane(optionPane);
				busyDlg.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

				busyDlg.pack();

				// get the bounds of the parent window
				java.awt.Rectangle pRect = busyDlg.getParent().getBounds();
		
				// get the rect. of this dialog
				java.awt.Rectangle cRect = busyDlg.getBounds();
		
				// Same centring arithmetic as the constructor, using the packed size of the
				// message pane.
				int newX = (pRect.width - cRect.width) / 2 + pRect.x;
				int newY = (pRect.height - cRect.height) / 2 + pRect.y;
				busyDlg.setLocation(newX, newY);
				Container cont = busyDlg.getContentPane();
				cont.setLayout(new BorderLayout(0, 0));
				// Because the dialog is modal, this call does not return until the dialog is
				// disposed. Swing keeps dispatching events meanwhile, which is how the queued
				// closeBusyDialog runnable gets to run.
				busyDlg.setVisible(true);
			}
		});
	}

	protected void closeBusyDialog() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Covers the case where no busy dialog was ever created.
				if(busyDlg != null)
					busyDlg.dispose();
			}
		});
	}

	protected void showErrorDialog(String message, Throwable t){
		// Puts the exception text on its own line, e.g. "get current gateway NTP info error"
		// followed by a second line holding t.getMessage().
		showErrorDialog(message + "\n" + t.getMessage());
	}
	
	protected void showErrorDialog(final String message){
        // Posted to the event thread because the worker thread calls this method.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(SetGatewayNTPDlg.this, 
                    message, "Error", JOptionPane.ERROR_MESSAGE); 
            }
        });
	}

	/**
	 * Runs on the event thread from the OK listener, so the window waits for the service call to
	 * return. A false result or any exception shows a warning and leaves the dialog open for
	 * another try; only success disposes it.
	 */
	private void setNewNTP(String ntpServerIP) {
		try{
			boolean success = service.setNTPServer(currentGateway.getIpAddress(), 
					currentGateway.getPassword(), ntpServerIP);
			if(!success){
				JOptionPane.showMessageDialog(this, "Unable to set NTP.", "Error", JOptionPane.WARNING_MESSAGE);
			}else{
				JOptionPane.showMessageDialog(this, "Set NTP successfully.", "Info", JOptionPane.INFORMATION_MESSAGE);
				this.dispose();
			}
		}catch(Exception ex){
			JOptionPane.showMessageDialog(this, "Set NTP Error:" + ex.getLocalizedMessage(), "Error", JOptionPane.WARNING_MESSAGE);
		}
	}
	
}
