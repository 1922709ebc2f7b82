package de.dorvavan.gui.elements;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JToggleButton;

/**
 * Switch between normal mode (off) and recovery mode (on); its text tells the mode it is in.
 */
public class OnOffButton extends JToggleButton {

	private static final long serialVersionUID = 1L;

	public OnOffButton() {
		super("Recovery mode: off");
		// Runs on every state change, including setSelected from code, so the text always follows
		// the state.
		addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				setText(isSelected() ? "Recovery mode: on" : "Recovery mode: off");
			}
		});
	}
}
