/*
 * Entry point: sets the system look and feel and creates the singleton before any frame, because
 * JMD5Frame reads settings through getInstance(). If an instance already answers on the configured
 * port, the arguments are forwarded to it; otherwise a new main window is locked as the single
 * instance.
 */
import core.io.Application;

import javax.swing.UIManager;

import singleInstance.SingleInstance;

public class JMD5Init extends Application {

	private static JMD5Init instance;

	public static JMD5Init getInstance() {
		return instance;
	}

	private JMD5Init(String[] args) {
		super(null, "settings", false);
	}

	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			instance = new JMD5Init(args);

			if (SingleInstance.isInstanceRunning(instance.settings.getInt("port"))) {
				SingleInstance.sendArgsToInstance(args);
			} else {
				SingleInstance.lock(new JMD5Frame());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
