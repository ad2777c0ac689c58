/*
 * Starts the whole JMD5 program in this JVM and works its window through Swing. Components are
 * found by polling the open windows for a type plus a button text or first-column name. Clicks go
 * through doClick, and results are read from the sums table, the window title and the clipboard.
 * All tests share the one window and the static fields set in start(), so each test that counts
 * rows clicks Clear first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gui.filelist.FileList;
import gui.filetree.FileTree;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import core.io.Application;
import settings.Settings;

/**
 * Drives the window that JMD5Init.main opens, as a user would. The shipped settings file is put
 * back afterwards.
 */
public class JMD5Test {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Expected lowercase hex digests by file name; the files written below match these names.
	 */
	private static final Map<String, String> SUMS = new HashMap<>();
	/**
	 * dir holds the fixture files, empty has none, and big is filled by cancelDropsQueuedFiles.
	 */
	private static Path settingsFile, dir, empty, big;
	private static byte[] shippedSettings;
	private static JMD5Frame frame;
	private static FileTree tree;
	private static JTable files, sums;
	/**
	 * Captured right after startup, before any test moves the window or the tree.
	 */
	private static Rectangle startBounds;
	private static Path startDir;

	@BeforeClass
	public static void start() throws Exception {
		// made before the tree reads their parent
		dir = tmp.newFolder("d").toPath();
		empty = tmp.newFolder("empty").toPath();
		big = tmp.newFolder("big").toPath();
		SUMS.put("a.txt", "b1946ac92492d2347c6235b4d2611184");
		SUMS.put("b c.bin", "7007d9ba10b9a5e64a9f92df87e94a06");
		SUMS.put("c.txt", "d41d8cd98f00b204e9800998ecf8427e");
		// Six bytes, the size that folderListsExactlyItsFiles expects in row 0.
		Files.write(dir.resolve("a.txt"), "hello\n".getBytes());
		// 100000 bytes cycling 0 to 255, more than one 65536-byte read, with a space in the name.
		byte[] b = new byte[100000];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) i;
		}
		Files.write(dir.resolve("b c.bin"), b);
		Files.createFile(dir.resolve("c.txt"));
		// A subfolder holding a file, which the file list must leave out.
		Files.createDirectories(dir.resolve("sub")).resolve("s.txt").toFile().createNewFile();

		JMD5Init.main(new String[0]);
		settingsFile = JMD5Init.getInstance().getExecPath().resolve("settings");
		// Kept as raw bytes so that restoreSettings writes back exactly this content.
		shippedSettings = Files.readAllBytes(settingsFile);
		// find() looks only at the children of windows, so the frame is reached as the window
		// ancestor of its Calculate button.
		frame = (JMD5Frame) SwingUtilities.getWindowAncestor(find(JButton.class, "Calculate"));
		tree = find(FileTree.class, null);
		// The tables are told apart by their first column name: Name for the file list, File for
		// the sums.
		files = find(JTable.class, "Name");
		sums = find(JTable.class, "File");
		startBounds = frame.getBounds();
		startDir = tree.getSelectedDir();
	}

	@AfterClass
	public static void restoreSettings() throws Exception {
		Files.write(settingsFile, shippedSettings);
	}

	/** Finds a showing component of that type, with that button text or first column name. */
	private static <T extends Component> T find(Class<T> type, String text) throws InterruptedException {
		// Up to 100 rounds of 100 ms, about 10 s, for windows and dialogs that open
		// asynchronously.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				T t = w.isShowing() ? find(w, type, text) : null;
				if (t != null) {
					return t;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(type.getSimpleName() + " " + text);
	}

	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		// A JMenu's items live in its popup rather than among its children, so they are listed
		// through getMenuComponents.
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents()) {
			String name = child instanceof AbstractButton ? ((AbstractButton) child).getText()
					: child instanceof JTable ? ((JTable) child).getColumnName(0) : null;
			// Depth-first, so the first match in window and child order wins; a null text accepts
			// any component of that type.
			if (type.isInstance(child) && (text == null || text.equals(name))) {
				return type.cast(child);
			}
			T t = child instanceof Container ? find((Container) child, type, text) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	private static void click(String text) throws InterruptedException {
		find(AbstractButton.class, text).doClick();
	}

	/** Clicks on the event thread, for items that open a modal dialog. */
	private static void clickLater(final String text) throws InterruptedException {
		final AbstractButton b = find(AbstractButton.class, text);
		// doClick on a button that opens a modal dialog would block until the dialog closed, so
		// the click runs later on the event thread and the caller goes on to find the dialog.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				b.doClick();
			}
		});
	}

	/** Waits until the table holds n rows and the title shows no work, then checks the count. */
	private static void waitRows(int n) throws InterruptedException {
		// Waits for enough rows and for the plain title; after about 10 s it stops waiting and the
		// exact assert reports the count.
		for (int i = 0; i < 100 && (sums.getRowCount() < n || !frame.getTitle().equals("JMD5")); i++) {
			Thread.sleep(100);
		}
		assertEquals(n, sums.getRowCount());
	}

	/** The rows of the table, file to sum. */
	private static Map<String, String> rows() {
		// Keyed by file so that row order does not matter; a repeated file counts once.
		Map<String, String> m = new HashMap<>();
		for (int row = 0; row < sums.getRowCount(); row++) {
			m.put(sums.getValueAt(row, 0).toString(), sums.getValueAt(row, 1).toString());
		}
		return m;
	}

	/** The expected rows for these files of the test folder. */
	private static Map<String, String> expected(String... names) {
		Map<String, String> m = new HashMap<>();
		for (String name : names) {
			m.put(dir.resolve(name).toString(), SUMS.get(name));
		}
		return m;
	}

	private static String clipboard() throws Exception {
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	@Test
	public void opensAtSavedBoundsAndFolder() throws Exception {
		Settings s = new Settings();
		s.load(new ByteArrayInputStream(shippedSettings));
		assertEquals(new Rectangle(s.getInt("x"), s.getInt("y"), s.getInt("width"), s.getInt("height")), startBounds);
		// Made absolute because the tree selects absolute, normalized paths.
		assertEquals(s.getPath("lastPath").toAbsolutePath(), startDir);
	}

	@Test
	public void folderListsExactlyItsFiles() throws Exception {
		tree.expandFileTree(dir);
		assertEquals(dir, find(FileList.class, null).getDir());
		// Three rather than four, because the folder sub is left out.
		assertEquals(3, files.getRowCount());
		assertEquals("a.txt", files.getValueAt(0, 0));
		// The size column holds a Long, hence 6L for hello plus a newline.
		assertEquals(6L, files.getValueAt(0, 1));
		assertEquals("b c.bin", files.getValueAt(1, 0));
		assertEquals("c.txt", files.getValueAt(2, 0));
	}

	@Test
	public void calculateHashesSelectionOrWholeFolder() throws Exception {
		click("Clear");
		tree.expandFileTree(dir);
		files.setRowSelectionInterval(0, 1);
		final boolean[] offEventThread = new boolean[1];
		TableModelListener l = new TableModelListener() {

			@Override
			public void tableChanged(TableModelEvent e) {
				// Records whether any table change arrived off the event thread; |= keeps a single
				// true.
				offEventThread[0] |= !SwingUtilities.isEventDispatchThread();
			}
		};
		sums.getModel().addTableModelListener(l);
		click("Calculate");
		waitRows(2);
		sums.getModel().removeTableModelListener(l);
		assertFalse("rows added off the event thread", offEventThread[0]);
		assertEquals(expected("a.txt", "b c.bin"), rows());

		click("Clear");
		// With no selection the whole folder is hashed: three files, with sub still left out.
		files.clearSelection();
		click("Calculate");
		waitRows(3);
		assertEquals(expected("a.txt", "b c.bin", "c.txt"), rows());

		click("Clear");
		tree.expandFileTree(empty);
		click("Calculate");
		// With nothing to hash the title is plain at once; the pause gives any late row time to
		// show up.
		assertEquals("JMD5", frame.getTitle());
		Thread.sleep(300);
		assertEquals(0, sums.getRowCount());
	}

	@Test
	public void cancelDropsQueuedFiles() throws Exception {
		click("Clear");
		for (int i = 0; i < 100; i++) {
			// 100 files of 8 << 20 = 8388608 bytes, 800 MiB in all, so hashing is still under way
			// when Cancel is clicked.
			try (RandomAccessFile f = new RandomAccessFile(big.resolve("f" + i).toFile(), "rw")) {
				f.setLength(8 << 20);
			}
		}
		tree.expandFileTree(big);
		click("Calculate");
		assertEquals("JMD5 [working]", frame.getTitle());
		find(JButton.class, "Cancel").doClick();
		for (int i = 0; i < 100 && !frame.getTitle().equals("JMD5"); i++) {
			Thread.sleep(100);
		}
		assertEquals("JMD5", frame.getTitle());
		// Some files may finish before Cancel; the check is only that not all of them were hashed.
		assertTrue(sums.getRowCount() < 100);
	}

	/** File > Select files, choosing these files of the test folder, then Open or Cancel. */
	private static void chooseFiles(final boolean open, final String... names) throws Exception {
		clickLater("Select files");
		final JFileChooser fc = find(JFileChooser.class, null);
		SwingUtilities.invokeAndWait(new Runnable() {

			@Override
			public void run() {
				File[] chosen = new File[names.length];
				for (int i = 0; i < names.length; i++) {
					chosen[i] = dir.resolve(names[i]).toFile();
				}
				// Full paths inside dir, so the chooser's current folder does not matter.
				fc.setSelectedFiles(chosen);
				if (open) {
					fc.approveSelection();
				} else {
					fc.cancelSelection();
				}
			}
		});
	}

	@Test
	public void selectFilesAddsChosenFilesAndCancelNone() throws Exception {
		click("Clear");
		chooseFiles(true, "a.txt", "c.txt");
		waitRows(2);
		assertEquals(expected("a.txt", "c.txt"), rows());
		chooseFiles(false, "b c.bin");
		// A cancelled chooser adds nothing; the pause gives a wrong row time to arrive.
		Thread.sleep(500);
		assertEquals(2, sums.getRowCount());
	}

	@Test
	public void copyButtonsAndPopup() throws Exception {
		DefaultTableModel model = (DefaultTableModel) sums.getModel();
		// Filled directly, without hashing, so the copied text is known exactly.
		model.setRowCount(0);
		model.addRow(new Object[] { "/a", "s1" });
		model.addRow(new Object[] { "/b", "s2" });
		JCheckBoxMenuItem names = find(JCheckBoxMenuItem.class, "Copy file names");
		// Unchecked copies only the sums; checked copies name, tab and sum. Rows are joined by
		// newlines.
		names.setSelected(false);
		sums.setRowSelectionInterval(1, 1);
		click("Copy selected");
		assertEquals("s2", clipboard());
		click("Copy all");
		assertEquals("s1\ns2", clipboard());
		names.setSelected(true);
		click("Copy selected");
		assertEquals("/b\ts2", clipboard());
		click("Copy all");
		assertEquals("/a\ts1\n/b\ts2", clipboard());

		Rectangle cell = sums.getCellRect(0, 0, true);
		// A right-button press with popupTrigger true, 2 px inside cell 0,0, opens the table's
		// popup.
		sums.dispatchEvent(new MouseEvent(sums, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 2, cell.y + 2, 1, true, MouseEvent.BUTTON3));
		find(JMenuItem.class, "Copy").doClick();
		assertEquals("/a", clipboard());
		click("Clear");
		assertEquals(0, sums.getRowCount());
	}

	@Test
	public void aboutShowsLicenseAndCloseDisposes() throws Exception {
		clickLater("About");
		JTextArea license = find(JTextArea.class, null);
		// The license is the COPYING file beside the program, read as UTF-8.
		assertEquals(new String(Files.readAllBytes(JMD5Init.getInstance().getExecPath().resolve("COPYING")), Application.UTF8), license.getText());
		click("Close");
		// Disposed, not just hidden.
		assertFalse(SwingUtilities.getWindowAncestor(license).isDisplayable());
	}

	private static void setMaxThreads(String text) throws InterruptedException {
		// The dialog is modal, hence clickLater; the loop below waits for it to close, with no
		// time limit.
		clickLater("Set max. simultanous threads");
		JTextField input = find(JTextField.class, null);
		input.setText(text);
		click("OK");
		while (input.isShowing()) {
			Thread.sleep(50);
		}
	}

	@Test
	public void exitSavesWhatTheNextStartLoads() throws Exception {
		setMaxThreads("3");
		// A non-number after 3; the saved value is expected to stay 3.
		setMaxThreads("abc");
		frame.setBounds(10, 20, 700, 500);
		find(JCheckBoxMenuItem.class, "Copy file names").setSelected(true);
		tree.expandFileTree(dir);
		// the save that File > Exit and closing the window run before System.exit
		Method save = JMD5Frame.class.getDeclaredMethod("saveSettings");
		save.setAccessible(true);
		save.invoke(frame);

		// A fresh Application with no path finds the settings file through the code source folder,
		// apart from the running frame.
		Settings s = new Application(null, "settings", false).getSettings();
		assertEquals(new Rectangle(10, 20, 700, 500), new Rectangle(s.getInt("x"), s.getInt("y"), s.getInt("width"), s.getInt("height")));
		assertTrue(s.getBoolean("copyFn"));
		assertEquals(3, s.getInt("maxThreads"));
		assertEquals(dir, s.getPath("lastPath"));
		assertEquals(tree.getVerticalScrollBar().getValue(), s.getInt("treeVScroll"));
	}

	@Test
	public void secondStartHandsItsFilesToTheWindow() throws Exception {
		click("Clear");
		// Same Java and class path, with two files of dir as arguments.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "JMD5Init",
				dir.resolve("a.txt").toString(), dir.resolve("b c.bin").toString()).inheritIO().start();
		// The second process must end within 60 s; its files are expected as rows in this window.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		waitRows(2);
		assertEquals(expected("a.txt", "b c.bin"), rows());
	}
}
