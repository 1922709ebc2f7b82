/*
 * Two-step instruction dialog that tells the user to unplug and then replug the gateway, reporting
 * each step to an optional listener. Each Next press passes the current step to onNext and
 * advances the counter. It then changes the text and button at step 1 or disposes the dialog at
 * step 2. Closing the window by any path calls onClose.
 */
package de.dorvavan.gui.dialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class RecoveryInstructionDlg extends JDialog {

	private static final long serialVersionUID = -3100750518628697713L;
	
	private final JPanel contentPanel = new JPanel();
	private final JLabel info = new JLabel();
	private final JButton okButton = new JButton();
	private RecoveryInstructionDlgListener listener;
	/**
	 * Step counter: 0 before the first press, 1 after the power-off step, 2 after Finish.
	 */
	private AtomicInteger status = new AtomicInteger(0);

	public RecoveryInstructionDlg(Frame frame, RecoveryInstructionDlgListener listener) {
		super(frame);
		this.listener = listener;
		setTitle("Instruction");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setCenter();
	}
	
	private void setCenter() {
		setSize(450, 120);
		setLocationRelativeTo(getParent());
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setLayout(new FlowLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		info.setText("<html>Please turn off the aio gateway (plug out the power cable),<br>and click \"Next\"</html>");
		contentPanel.add(info);
		
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				okButton.setText("Next");
				okButton.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent arg0) {
						
						if (listener != null) {
							// getAndIncrement gives the listener the step just completed, 0 and
							// then 1, before the switch reads the new value.
							listener.onNext(status.getAndIncrement());
						}
						
						switch (status.get()) {
						case 1:
							info.setText("<html>Please turn on the aio gateway (plug in the power cable),<br>and click \"Finish\"</html>");
							okButton.setText("Finish");
							// From here the close button is ignored, so the dialog can only end
							// through Finish.
							setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
							break;
						case 2:
							dispose();
							break;
						default:
							break;
						}
					}
					
				});
				
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				getRootPane().setDefaultButton(okButton);
			}
		}
		
		// windowClosed follows dispose(), whether it comes from Finish or from the close button
		// before the first Next, so onClose is the single end notification.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosed(WindowEvent e) {
				
				if (listener != null) {
					listener.onClose();
				}
				
			}
			
		});
	}

	public interface RecoveryInstructionDlgListener {
		
		public void onNext(int state);
		
		public void onClose();
		
	}
	
}
