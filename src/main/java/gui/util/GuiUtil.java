/*
 * Shared empty border leaving five pixels on every side.
 */
package gui.util;

import javax.swing.BorderFactory;
import javax.swing.border.Border;

public class GuiUtil {
	public static final Border DEFAULT_EMPTY_BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);
}
