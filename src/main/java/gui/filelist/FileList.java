/*
 * Shows the plain files of one folder as read-only table rows and maps selected rows back to
 * paths. setDir() records the folder and rebuilds the rows. getSelectedFiles() resolves each
 * selected row's first-column name against that same folder, so setDir() must have run before
 * anything can be selected.
 */
package gui.filelist;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

/**
 * The files of one folder (subfolders left out) in a table: name, size in bytes, last change.
 */
public class FileList extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private JTable table;
	private DefaultTableModel model;
	private Path dir;

	/**
	 * @param multiSelection true to let several rows be selected
	 * @param columns the column names
	 */
	public FileList(boolean multiSelection, String... columns) {
		model = new DefaultTableModel(columns, 0);
		table = new JTable(model);
		// Every column of a DefaultTableModel reports Object, so with no editor for Object no cell
		// can be edited.
		table.setDefaultEditor(Object.class, null);
		table.setSelectionMode(multiSelection ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION : ListSelectionModel.SINGLE_SELECTION);
		setViewportView(table);
	}

	/**
	 * Lists the files of dir. A folder that cannot be read leaves the list empty.
	 */
	public void setDir(Path dir) {
		this.dir = dir;
		// Old rows are cleared first, so a failed read never leaves stale entries.
		model.setRowCount(0);
		List<Path> files = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path p : ds) {
				files.add(p);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Paths of one folder sort by name, for example a.txt, b c.bin, c.txt.
		Collections.sort(files);
		for (Path p : files) {
			File f = p.toFile();
			if (!f.isDirectory()) {
				model.addRow(new Object[] { f.getName(), f.length(), new Date(f.lastModified()) });
			}
		}
	}

	public Path getDir() {
		return dir;
	}

	/**
	 * @return the selected files, or null when none is selected
	 */
	public Path[] getSelectedFiles() {
		int[] rows = table.getSelectedRows();
		if (rows.length == 0) {
			return null;
		}
		Path[] files = new Path[rows.length];
		for (int i = 0; i < rows.length; i++) {
			// No sorter is set, so view rows equal model rows.
			files[i] = dir.resolve(model.getValueAt(rows[i], 0).toString());
		}
		return files;
	}
}
