/*
 * Shows a notice and a clickable link that opens the download page in the system browser. It
 * offers the same selection methods as DebugTab: set, unlock, update and cleanData. Because
 * lockComponent, unlockComponent and cleanComponentValue have empty bodies, those calls change
 * only the stored gateway.
 */
package de.dorvavan.gui.elements;

import de.dorvavan.gui.Utils;
import de.dorvavan.java.services.GatewayHttpService;
import de.dorvavan.java.services.impl.GatewayHttpServiceImpl;
import de.dorvavan.message.Gateway;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

public class GatewayV5Tab extends JPanel {

	/**
	 * The click handler opens this field; the link label below holds its own copy of the same
	 * text, so changing one does not change the other.
	 */
	private final String url = "http://www.vendor.example/downloads";

	private static final long serialVersionUID = 5629957090877416648L;

	private static final Logger logger = Logger.getLogger(GatewayV5Tab.class);

	private Gateway currentGateway;

	private GatewayHttpService httpService = new GatewayHttpServiceImpl();

	public GatewayV5Tab() {
		this.setLayout(null);

		JLabel lblPleaseDownloadThe = new JLabel(
				"<html>Please download the \"Gateway ConfigTool\"<br> for Gateway V5 from the link below:</html>");
		lblPleaseDownloadThe.setHorizontalAlignment(SwingConstants.CENTER);
		lblPleaseDownloadThe.setBounds(6, 46, 330, 92);
		this.add(lblPleaseDownloadThe);

		JLabel link = new JLabel("http://www.vendor.example/downloads");
		link.setHorizontalAlignment(SwingConstants.CENTER);
		link.setForeground(Color.BLUE);
		link.setBounds(0, 165, 330, 16);
		link.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Desktop is null when the platform does not support it, and without the BROWSE
				// action a click does nothing.
				Desktop desktop = Desktop.isDesktopSupported() ? Desktop
						.getDesktop() : null;
				if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
					try {
						desktop.browse(URI.create(url));
					} catch (Exception ex) {
						// A failure to open the browser is printed to standard error, not to the
						// class logger.
						ex.printStackTrace();
					}
				}
			}
		});

		// The hand cursor marks the label as clickable.
		Cursor cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		link.setCursor(cursor);
		this.add(link);

		adjustUI();
	}

	public void setSelectedGateway(Gateway selectedGateway) {
		currentGateway = selectedGateway;
		lockComponent();
	}

	public void unlockSelectedGateway(Gateway gateway) {
		// As in DebugTab, only the admin password is copied into the gateway stored earlier by
		// setSelectedGateway.
		this.currentGateway.setAdminPassword(gateway.getAdminPassword());
		unlockComponent();
	}

	public void updateSelectedGateway(Gateway gateway) {
		this.currentGateway = gateway;
	}

	private void lockComponent() {
	}

	private void unlockComponent() {

	}

	private void adjustUI() {
		Component[] comps = this.getComponents();
		Utils.adjustTextField(comps);
	}

	public void cleanData() {
		cleanComponentValue();
		lockComponent();
	}

	private void cleanComponentValue() {

	}
}
