package de.dorvavan.gui.dialog;

import javax.swing.JFrame;

/**
 * Second step of flashing a gateway in recovery: the firmware is offered now, so the gateway is
 * turned on again and takes it while it starts.
 */
public class RecoveryFlashStep2Dlg extends RecoveryFlashStep1Dlg {

	private static final long serialVersionUID = 1L;

	public RecoveryFlashStep2Dlg(JFrame frame) {
		// No listener: closing this step only disposes the dialog.
		super(frame, "<html>Please turn on the aio gateway (plug in the power cable) now,<br>and wait until the update has finished.</html>", "OK", null);
	}
}
