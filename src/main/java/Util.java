/*
 * Copies text to the system clipboard with no owner to notify; the list form joins the items with
 * newlines, with none after the last.
 */
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.List;

public class Util {

	public static void setClipboardString(String s) {
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(s), null);
	}

	/**
	 * Puts the items on the clipboard, one line each.
	 */
	public static void setClipboardString(List<String> lines) {
		setClipboardString(String.join("\n", lines));
	}
}
