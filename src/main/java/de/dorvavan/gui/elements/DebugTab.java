/*
 * Shows a tab that dumps the raw results of three HTTP queries against the selected gateway into a
 * text area. setSelectedGateway stores the gateway and locks the tab by hiding the button and
 * clearing the output. unlockSelectedGateway then copies the admin password in and shows the
 * button. updateSelectedGateway only swaps the gateway reference and leaves the lock state as it
 * is. A Debug click starts doDebug, which queries on its own thread so the UI is not blocked.
 */
package de.dorvavan.gui.elements;

import de.dorvavan.gui.Utils;
import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.java.services.impl.GatewayHttpServiceImpl;
import de.dorvavan.message.Gateway;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

public class DebugTab extends JPanel {

	private static final long serialVersionUID = 5629957090877416648L;

	private static final Logger logger = Logger.getLogger(DebugTab.class);

	private final JButton btnDebug;

	private final JTextArea textOutput;

	private Gateway currentGateway;

	private GatewayHttpService httpService = new GatewayHttpServiceImpl();

	public DebugTab() {
		this.setLayout(null);

		btnDebug = new JButton("Debug");
		btnDebug.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doDebug();
			}
		});
		btnDebug.setFont(UIManager.getFont("Button.font"));
		btnDebug.setBounds(216, 245, 71, 28);
		this.add(btnDebug);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(22, 21, 300, 220);
		this.add(scrollPane);

		textOutput = new JTextArea();
		textOutput.setLineWrap(true);
		scrollPane.setViewportView(textOutput);

		adjustUI();
	}

	public void setSelectedGateway(Gateway selectedGateway) {
		currentGateway = selectedGateway;
		lockComponent();
	}

	public void unlockSelectedGateway(Gateway gateway) {
		// Only the admin password is copied into the gateway already held, so setSelectedGateway
		// must have run first; the passed object itself is not kept.
		this.currentGateway.setAdminPassword(gateway.getAdminPassword());
		unlockComponent();
	}

	public void updateSelectedGateway(Gateway gateway) {
		this.currentGateway = gateway;
	}

	private void lockComponent() {
		Utils.setControlEditable(false, textOutput);
		Utils.setControlVisible(false, btnDebug);
		textOutput.setText("");
	}

	private void unlockComponent() {
		Utils.setControlEditable(true, textOutput);
		Utils.setControlVisible(true, btnDebug);
		textOutput.setText("");
	}

	private void doDebug() {
		// Each click starts a new thread that clears the output and fills it section by section.
		Thread th = new Thread(new Runnable() {
			public void run() {
				textOutput.setText("");
				textOutput.append("GetSI\n-------------------------\n");
				// Each query has its own try block, so if getSI throws, its section shows the
				// exception message and GetAll and GetStates still run.
				try {
					String getSIrsp = httpService.getSI(currentGateway);
					textOutput.append(getSIrsp);
				} catch (Exception ex) {
					textOutput.append(ex.getMessage());
				}

				textOutput.append("\n\n");
				textOutput.append("GetAll\n-------------------------\n");
				try {
					String getAllrsp = httpService.getAll(currentGateway);
					textOutput.append(getAllrsp);
				} catch (Exception ex) {
					textOutput.append(ex.getMessage());
				}

				textOutput.append("\n\n");
				textOutput.append("GetStates\n-------------------------\n");
				try {
					String getStatesRsp = httpService.getStates(currentGateway);
					textOutput.append(getStatesRsp);
				} catch (Exception ex) {
					textOutput.append(ex.getMessage());
				}
			}
		});

		th.start();
	}

	private void adjustUI() {
		Component[] comps = this.getComponents();
		Utils.adjustTextField(comps);
	}

	/**
	 * Clears the output and locks the tab while keeping the current gateway reference.
	 */
	public void cleanData() {
		cleanComponentValue();
		lockComponent();
	}

	private void cleanComponentValue() {
		textOutput.setText("");
	}
}
