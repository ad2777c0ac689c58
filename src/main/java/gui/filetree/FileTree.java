/*
 * Builds a folder tree that is read lazily. The roots are added at construction, and a node's real
 * subfolders are read only in treeWillExpand. Selecting a node pushes its Path into the FileList.
 * expandFileTree() walks a path one name at a time, expanding each node so that its children are
 * read before the next lookup.
 */
package gui.filetree;

import gui.filelist.FileList;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * The folders of the file system from its roots; a node's subfolders are read when it is
 * expanded. The selected folder is shown in the FileList.
 */
public class FileTree extends JScrollPane {
	private static final long serialVersionUID = 1L;
	private JTree tree;
	private DefaultTreeModel model;

	public FileTree(final FileList fileList) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (Path p : FileSystems.getDefault().getRootDirectories()) {
			root.add(new DirNode(p));
		}
		model = new DefaultTreeModel(root);
		tree = new JTree(model);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.addTreeWillExpandListener(new TreeWillExpandListener() {

			@Override
			public void treeWillExpand(TreeExpansionEvent e) {
				// Fires before every expansion, so each opening reads the folder again and the
				// placeholder is replaced before anything shows.
				load((DefaultMutableTreeNode) e.getPath().getLastPathComponent());
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent e) {
			}
		});
		tree.addTreeSelectionListener(new TreeSelectionListener() {

			@Override
			public void valueChanged(TreeSelectionEvent e) {
				Path dir = getSelectedDir();
				if (dir != null) {
					fileList.setDir(dir);
				}
			}
		});
		setViewportView(tree);
	}

	/**
	 * Reads a node's subfolders anew.
	 */
	private void load(DefaultMutableTreeNode node) {
		node.removeAllChildren();
		List<Path> dirs = new ArrayList<>();
		// An unreadable folder ends with no children: they were removed above, and the trace is
		// only printed.
		try (DirectoryStream<Path> ds = Files.newDirectoryStream((Path) node.getUserObject())) {
			for (Path p : ds) {
				if (Files.isDirectory(p)) {
					dirs.add(p);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		Collections.sort(dirs);
		for (Path p : dirs) {
			node.add(new DirNode(p));
		}
		// The children were replaced wholesale, so the whole subtree is reported as changed.
		model.nodeStructureChanged(node);
	}

	/**
	 * Opens the tree down to dir, selects it and scrolls to it. A relative or empty path is taken
	 * from the current folder; of a folder that is gone, the deepest existing parent is selected.
	 */
	public void expandFileTree(Path dir) {
		// For example, with current folder /home/u, x/../y becomes /home/u/y, and an empty path
		// becomes /home/u.
		dir = dir.toAbsolutePath().normalize();
		DefaultMutableTreeNode node = find((DefaultMutableTreeNode) model.getRoot(), dir.getRoot());
		for (int i = 0; node != null && i < dir.getNameCount(); i++) {
			// Expanding a collapsed node fires treeWillExpand, which reads its subfolders before
			// find() looks. A node that is already expanded is not read again, so a folder made
			// after its parent was read is not found.
			tree.expandPath(new TreePath(node.getPath()));
			// Built as the parent's path resolved by the next name, the same form the directory
			// listing gave, so Path.equals matches: / then /home then /home/u.
			DefaultMutableTreeNode child = find(node, ((Path) node.getUserObject()).resolve(dir.getName(i)));
			if (child == null) {
				break;
			}
			node = child;
		}
		// Null only when dir's root is not one of the file system roots.
		if (node != null) {
			TreePath tp = new TreePath(node.getPath());
			tree.setSelectionPath(tp);
			tree.scrollPathToVisible(tp);
		}
	}

	private DefaultMutableTreeNode find(DefaultMutableTreeNode parent, Path dir) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) parent.getChildAt(i);
			// dir goes first because the placeholder's user object is null.
			if (dir.equals(child.getUserObject())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * @return the selected folder, or null
	 */
	public Path getSelectedDir() {
		TreePath tp = tree.getSelectionPath();
		return tp == null ? null : (Path) ((DefaultMutableTreeNode) tp.getLastPathComponent()).getUserObject();
	}

	/**
	 * A folder, shown by its name; until it is read it holds an empty placeholder child, so that it
	 * can be expanded.
	 */
	private static class DirNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;

		DirNode(Path dir) {
			super(dir);
			add(new DefaultMutableTreeNode());
		}

		@Override
		public String toString() {
			Path name = ((Path) userObject).getFileName();
			// Roots such as / have no file name, so the whole path is their label.
			return name == null ? userObject.toString() : name.toString();
		}
	}
}
