/*
 * Shows a modal dialog with two tabs: one of centered text labels, and one with the COPYING file
 * from the program's execution path as read-only text. The layout is built first. The license file
 * is then read line by line and joined with newline characters. If reading fails, the stack trace
 * is printed and the License tab stays empty. The Close button disposes the dialog.
 */
import core.io.Application;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class AboutDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private JScrollPane scrollLic;
	private JTextArea licenseText;
	private JPanel contentPane;
	private JPanel buttonPanel;
	private JPanel aboutPanel;
	private JButton closeButton;
	private JTabbedPane tabs = new JTabbedPane();

	public AboutDialog() {
		super();
		setTitle("About JMD5");
		setSize(640, 480);
		// Modal, so setVisible(true) blocks the caller until Close disposes the dialog.
		setModal(true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		contentPane = new JPanel();
		setContentPane(contentPane);

		licenseText = new JTextArea();
		scrollLic = new JScrollPane(licenseText);
		aboutPanel = new JPanel();
		// With 10 rows and 1 column, the five labels take the top five equal rows and the rest
		// stay empty, so each label gets one tenth of the height rather than a fifth.
		aboutPanel.setLayout(new GridLayout(10, 1));

		for (JLabel l : new JLabel[] { new JLabel("JMD5 version 1.3"), new JLabel("A multithreaded java program to calculate MD5 sums"),
				new JLabel("written by jdoe"), new JLabel("(c) 2011"),
				new JLabel("licensed under the terms of the European Union Publlic License") }) {
			l.setHorizontalAlignment(SwingConstants.CENTER);
			aboutPanel.add(l);
		}
		closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Each About click builds a new dialog, so this one is released.
				AboutDialog.this.dispose();

			}
		});
		buttonPanel = new JPanel();
		buttonPanel.add(closeButton);

		tabs.addTab("About JMD5", aboutPanel);
		tabs.addTab("License", scrollLic);

		contentPane.setLayout(new BorderLayout());
		contentPane.add(tabs, BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		try {
			// An IOException is caught below; Files.readAllLines also throws one when the file's
			// bytes do not decode with the given charset.
			List<String> lic = Files.readAllLines(JMD5Init.getInstance().getExecPath().resolve("COPYING"), Application.UTF8);
			StringBuilder sb = new StringBuilder(1024);
			for (String s : lic) {
				sb.append(s);
				// readAllLines strips line terminators, so each line gets '\n' back; the text
				// therefore ends with a newline.
				sb.append('\n');
			}
			licenseText.setText(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
		licenseText.setEditable(false);

		// Setting the text can move the caret, so putting it back at 0, together with zeroing both
		// scroll bars, makes the tab open at the first line.
		licenseText.setCaretPosition(0);
		scrollLic.getVerticalScrollBar().setValue(0);
		scrollLic.getHorizontalScrollBar().setValue(0);
		validate();
	}
}
