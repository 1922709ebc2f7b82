/*
 * Static Swing helpers that enable or show many components at once, center a component within its
 * parent's bounds, and set text field and combo box heights according to the operating system.
 */
package de.dorvavan.gui;

import de.dorvavan.java.platform.PlatformManager;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class Utils {
	public static final void setControlEditable(boolean isEditable, JComponent ...controlList){
		
		for (JComponent comp : controlList) {
			comp.setEnabled(isEditable);
		}
	}
	
	public static final void setControlVisible(boolean isVisible, JComponent ...controlList){
		
		for (JComponent comp : controlList) {
			comp.setVisible(isVisible);
		}
	}
	
	/**
	 * The parent must not be null. Example: parent x 100, width 400, child width 200 gives newX =
	 * (400 - 200) / 2 + 100 = 200; y is worked out the same way.
	 */
	public static final void setCenter(Component component){
		Rectangle parent = component.getParent().getBounds();
		Rectangle self = component.getBounds();
		int newX = (parent.width - self.width) / 2 + parent.x;
		int newY = (parent.height - self.height) / 2 + parent.y;
		component.setLocation(newX, newY);
	}
	
	/**
	 * Only the height changes: 28 when the OS name is exactly Mac OS X, 20 when it contains
	 * Windows, and otherwise the bounds are set back unchanged; components of other types are
	 * skipped.
	 */
	public static void adjustTextField(Component[] comps)
	{
	   String osName = PlatformManager.getInstance().getOSName();

	   for (Component comp : comps) {
	      if (comp instanceof JTextField) {
	         Rectangle r = comp.getBounds();
	         if (osName.equals("Mac OS X")) {
	            r.height = 28;
	         }
	         else if (osName.contains("Windows")) {
	            r.height = 20;
	         }
	         comp.setBounds(r);
	      }
	      if (comp instanceof JComboBox) {
	    	  Rectangle r = comp.getBounds();
	         if (osName.equals("Mac OS X")) {
	            r.height = 28;
	         }
	         else if (osName.contains("Windows")) {
	            r.height = 20;
	         }
	         comp.setBounds(r);
	      }
	   }
	}
}
