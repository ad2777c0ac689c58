/*
 * Main window: picks files from a directory tree and file list, queues one MD5 task per file in a
 * Scheduler2, and appends each result as a File/MD5 row to a table. Tasks come from the Calculate
 * button, the File menu chooser, or arguments forwarded through passArguments. Each task
 * constructor increments fileCount, and each finished hash increments counter on the event thread
 * to drive the progress bar. When the scheduler calls allDone, the bar and both counters are
 * reset. Window bounds, options and tree position come from Settings at construction and are
 * written back on Exit or window close, just before System.exit.
 */
import gui.filelist.FileList;
import gui.filetree.FileTree;
import gui.util.GuiUtil;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import scheduler2.Scheduler2;
import scheduler2.SchedulerClient;
import scheduler2.SchedulerRunnable2;

import settings.Settings;

import singleInstance.SingleInstanceHandler;

public class JMD5Frame extends JFrame implements SingleInstanceHandler, SchedulerClient {
	private static final long serialVersionUID = 1L;
	private FileList fileList;
	private JTable tblSums;
	private DefaultTableModel tblSumsModel;
	/**
	 * Read from the JMD5Init singleton during field initialization, so that instance must be set
	 * before a frame is constructed.
	 */
	private Settings settings = JMD5Init.getInstance().getSettings();
	private Scheduler2 scheduler;
	private JMenuBar menuBar;
	private JMenu mFile, mOption, mHlp;
	private JMenuItem mSelectFiles, mExit, mThreads, mAbout, mCp;
	private JCheckBoxMenuItem mCopyFilenames;
	private JProgressBar prog;
	/**
	 * Field initializers run in declaration order, so settings above is already assigned when
	 * maxThreads is read.
	 */
	private int threads = settings.getInt("maxThreads");
	private JButton cmdCalc, cmdCancel;
	private JButton bCopySelected, bCopyAll, bCopyClear;
	private JPopupMenu popup;
	private FileTree dirTree;
	/**
	 * counter is finished hashes and fileCount is created tasks since the last allDone; both
	 * change only on the event thread, because tasks are built in listeners or invokeLater and
	 * counter is bumped in invokeLater.
	 */
	private int counter, fileCount;

	/**
	 * Reloads the stored settings, expands the tree to the last selected directory, then restores
	 * its scroll offsets; on an IOException the rest is skipped and the trace printed.
	 */
	private void loadSettings() {
		try {
			JMD5Init.getInstance().loadSettings();
			Path p = settings.getPath("lastPath");
			dirTree.expandFileTree(p);
			dirTree.getVerticalScrollBar().setValue(settings.getInt("treeVScroll"));
			dirTree.getHorizontalScrollBar().setValue(settings.getInt("treeHScroll"));
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Copies window bounds, the copy-names option, the thread count, the selected directory and
	 * tree scroll offsets into Settings, then persists them; an IOException goes to the caller,
	 * which prints it and still exits.
	 */
	private void saveSettings() throws IOException {
		settings.set("width", getWidth());
		settings.set("height", getHeight());
		settings.set("x", getX());
		settings.set("y", getY());
		settings.set("copyFn", mCopyFilenames.isSelected());
		settings.set("maxThreads", threads);
		settings.set("lastPath", dirTree.getSelectedDir());
		settings.set("treeVScroll", dirTree.getVerticalScrollBar().getValue());
		settings.set("treeHScroll", dirTree.getHorizontalScrollBar().getValue());
		JMD5Init.getInstance().saveSettings();
	}

	public JMD5Frame() {
		super("JMD5");
		// Passing this as the SchedulerClient lets the scheduler call allDone; the thread count is
		// taken as read at construction.
		scheduler = new Scheduler2(this, threads);
		prog = new JProgressBar(0, 100);
		menuBar = new JMenuBar();
		mFile = new JMenu("File");
		menuBar.add(mFile);
		mSelectFiles = new JMenuItem("Select files");
		mExit = new JMenuItem("Exit");
		mFile.add(mSelectFiles);
		mFile.add(mExit);

		mThreads = new JMenuItem("Set max. simultanous threads");
		mThreads.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The current value is prefilled; null means the user cancelled, leaving threads
				// unchanged.
				String s = JOptionPane.showInputDialog("Max. simultanous threads", threads);
				if (s != null) {
					try {
						// Any text that parses as an int, including 0 or a negative number, is
						// stored and later saved as maxThreads; unparsable text keeps the old
						// value.
						threads = Integer.parseInt(s);
					} catch (NumberFormatException nfe) {
						// invalid input
					}
				}
			}
		});
		mOption = new JMenu("Option");
		menuBar.add(mOption);
		mCopyFilenames = new JCheckBoxMenuItem("Copy file names");
		mOption.add(mCopyFilenames);
		mOption.add(mThreads);

		mHlp = new JMenu("?");

		mSelectFiles.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser fc = new JFileChooser();
				fc.setMultiSelectionEnabled(true);
				// A file clicked before Cancel stays selected in the chooser, so Cancel returns here.
				if (fc.showOpenDialog(JMD5Frame.this) != JFileChooser.APPROVE_OPTION) {
					return;
				}
				File[] files = fc.getSelectedFiles();
				for (File f : files) {
					scheduler.addTask(new MD5Thread(f.toPath()));
				}
				// Started once, after every chosen file has been queued.
				scheduler.start();
			}
		});

		mExit.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					saveSettings();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// Reached even when saving failed, so the process always ends here.
				System.exit(0);

			}
		});
		mAbout = new JMenuItem("About");
		mAbout.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal, so this call returns only after it is closed.
				new AboutDialog().setVisible(true);
			}
		});

		mHlp.add(mAbout);
		menuBar.add(mHlp);
		setJMenuBar(menuBar);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				try {
					saveSettings();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				System.exit(0);
			}
		});
		popup = new JPopupMenu();
		mCp = new JMenuItem("Copy");
		mCp.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Copies the selected cell, which showPopup has just set to the right-clicked
				// cell; the cell is either a Path or a hex string.
				Util.setClipboardString(tblSums.getValueAt(tblSums.getSelectedRow(), tblSums.getSelectedColumn()).toString());

			}
		});
		popup.add(mCp);

		JPanel cp = (JPanel) getContentPane();
		fileList = new FileList(true, "Name", "Size", "Changed");
		dirTree = new FileTree(fileList);
		JPanel p = new JPanel();
		cmdCalc = new JButton("Calculate");
		cmdCancel = new JButton("Cancel");
		JPanel pSums = new JPanel();
		pSums.setLayout(new BorderLayout());

		// Two columns and no rows; MD5Thread adds rows as {Path, hex string}.
		tblSumsModel = new DefaultTableModel(new String[] { "File", "MD5" }, 0);

		tblSums = new JTable(tblSumsModel);
		tblSums.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger()) {
					// Copy takes the selected cell, so the right-clicked cell is selected first.
					tblSums.changeSelection(tblSums.rowAtPoint(e.getPoint()), tblSums.columnAtPoint(e.getPoint()), false, false);
					popup.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});

		JPanel pButtons = new JPanel();
		pButtons.setLayout(new GridLayout(1, 3));
		pSums.add(tblSums, BorderLayout.CENTER);
		pSums.add(pButtons);
		bCopySelected = new JButton("Copy selected");
		bCopyAll = new JButton("Copy all");
		bCopyClear = new JButton("Clear");
		pButtons.add(bCopySelected);
		pButtons.add(bCopyAll);
		pButtons.add(bCopyClear);
		bCopySelected.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<String> list = new LinkedList<>();
				// No row sorter is set on the table, so these view indices can be used directly as
				// model rows.
				int[] rows = tblSums.getSelectedRows();
				boolean copyFilenames = mCopyFilenames.isSelected();
				for (int row : rows) {
					if (copyFilenames) {
						// With the option on, each entry is "name<TAB>md5"; otherwise only the
						// hash text.
						list.add(tblSumsModel.getValueAt(row, 0) + "\t" + tblSumsModel.getValueAt(row, 1));
					} else {
						list.add(tblSumsModel.getValueAt(row, 1).toString());
					}
				}
				Util.setClipboardString(list);
			}
		});
		bCopyAll.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				List<String> list = new LinkedList<>();
				for (int row = 0; row < tblSumsModel.getRowCount(); ++row) {
					// For example, a row for /tmp/a.txt gives "/tmp/a.txt", a tab and its hex sum
					// when Copy file names is checked, or only the hex sum when it is not.
					list.add((mCopyFilenames.isSelected() ? tblSumsModel.getValueAt(row, 0) + "\t" : "") + tblSumsModel.getValueAt(row, 1));
				}
				Util.setClipboardString(list);
			}
		});
		bCopyClear.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Removes all rows but leaves counter and fileCount alone, so a running batch
				// keeps its progress.
				tblSumsModel.setRowCount(0);

			}
		});
		cmdCalc.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Path[] files = fileList.getSelectedFiles();
				// When no files are selected, every regular entry of the directory shown in the
				// list is hashed.
				if (files == null) {
					// nothing selected: use all files of the current directory
					ArrayList<Path> allFiles = new ArrayList<>();
					// Not recursive; try-with-resources closes the stream. Files.isDirectory
					// follows links, so a link to a directory is skipped too.
					try (DirectoryStream<Path> ds = Files.newDirectoryStream(fileList.getDir())) {
						for (Path p : ds) {
							if (!Files.isDirectory(p)) {
								allFiles.add(p);
							}
						}
						files = allFiles.toArray(new Path[0]);
					} catch (IOException e1) {
						// On failure files stays null, so nothing is queued below.
						e1.printStackTrace();
					}
				}
				if (files != null && files.length > 0) {
					for (Path f : files) {
						scheduler.addTask(new MD5Thread(f));
					}
					scheduler.start();
					// allDone sets the plain title again once the scheduler reports that it has
					// finished.
					setTitle("JMD5 [working]");
				}
			}
		});

		cmdCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				scheduler.stopAll();

			}
		});
		cp.setLayout(new BorderLayout(10, 10));
		cp.setBorder(GuiUtil.DEFAULT_EMPTY_BORDER);
		p.setLayout(new BorderLayout());
		p.add(fileList, BorderLayout.CENTER);

		JPanel pControlButtons = new JPanel();
		pControlButtons.setLayout(new GridLayout(1, 2));
		pControlButtons.add(cmdCalc);
		pControlButtons.add(cmdCancel);

		p.add(pControlButtons, BorderLayout.SOUTH);
		pSums.add(new JScrollPane(tblSums), BorderLayout.CENTER);
		pSums.add(pButtons, BorderLayout.SOUTH);
		// The tree sits left of the file list and its buttons, and that pair sits above the sums
		// table; both dividers start 200 pixels in.
		JSplitPane splFile = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dirTree, p);
		JSplitPane splSums = new JSplitPane(JSplitPane.VERTICAL_SPLIT, splFile, pSums);
		splFile.setDividerLocation(200);
		splSums.setDividerLocation(200);

		cp.add(splSums, BorderLayout.CENTER);
		// Geometry comes from the stored x, y, width and height ints.
		setBounds(settings.getInt("x"), settings.getInt("y"), settings.getInt("width"), settings.getInt("height"));
		mCopyFilenames.setSelected(settings.getBoolean("copyFn"));
		prog.setStringPainted(true);
		cp.add(prog, BorderLayout.SOUTH);
		// Runs after dirTree exists, because it expands and scrolls the tree.
		loadSettings();
		setVisible(true);

	}

	/**
	 * One hashing job per file. Constructing it counts toward fileCount, so the percentage is
	 * measured against all jobs created since the last reset.
	 */
	private class MD5Thread extends SchedulerRunnable2 {

		private Path f;
		private MD5 md5;

		public MD5Thread(Path f) {
			fileCount++;
			this.f = f;
			md5 = new MD5();
		}

		@Override
		public void run() {
			try {
				// If hashing throws, no row is added and counter is not incremented, so that
				// batch's bar ends below 100 until allDone resets it.
				byte[] md5Bytes = md5.getMD5(f);

				Vector<Object> v = new Vector<>();
				v.add(f);
				v.add(md5.toHex(md5Bytes));
				// The counters, the table and the bar are only touched on the event thread.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {
						counter++;
						tblSumsModel.addRow(v);

						// Integer percentage: 3 of 4 files gives 300/4 = 75, and 1 of 3 gives
						// 100/3 = 33.
						int p = (counter * 100) / fileCount;
						prog.setValue(p);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void stop() {

		}

	}

	@Override
	public void passArguments(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				for (String s : args) {
					scheduler.addTask(new MD5Thread(Paths.get(s)));
				}
				scheduler.start();
			}
		});
	}

	@Override
	public void allDone() {
		// Queued behind the rows of the tasks that have ended.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				setTitle("JMD5");
				prog.setValue(0);
				fileCount = 0;
				counter = 0;
			}
		});
	}
}
