package ch.randelshofer.quaqua;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for the Quaqua look and feel library (its jar is not served): it hands out the system
 * look and feel, the Mac one on a Mac.
 */
public class QuaquaManager {

	public static LookAndFeel getLookAndFeel() {
		try {
			return (LookAndFeel) Class.forName(UIManager.getSystemLookAndFeelClassName()).getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			return new MetalLookAndFeel();
		}
	}
}
