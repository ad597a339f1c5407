/*
 * Shows the records of a table as a tree in a dialog and lets the user reorder nodes by dragging
 * them within that tree. Subclasses supply three methods: loadData fills the model, saveData
 * writes the structure back and reports success, and synchronize shows the selected node in the
 * target view. Each node's label is the value of one field of the record whose "id" matches the
 * node, painted through a single shared panel. For a writable table the dialog registers with the
 * table's notifier on construction, and actionCancel removes that registration. An optional
 * TreeHook can add entries to the context menu.
 */
package nop.ndsc.lister;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nop.Log;
import nop.gui.AbstractDialog;
import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.ndsc.NDSC;
import nop.ndsc.Record;
import nop.ndsc.Table;
import nop.ndsc.View;
import nop.ndsc.table.FieldBase;
import nop.ndsc.view.DataSink;

/**
 * Abstract base for a tree component used to displays the records of a table.
 *
 */
public abstract class AbstractTree<T extends Record> extends AbstractDialog
        implements DataSink, TreeCellRenderer,
        DropTargetListener, DragSourceListener, DragGestureListener {

    protected JTree tree;
    protected TreeNode root;
    protected DefaultTreeModel model;
    protected Table<T> table;
    protected View<T> view;
    /**
     * Name used in the "anzeigen" labels; when null, the dialog has no sync checkbox and the popup
     * has no show entry.
     */
    protected String target;
    /**
     * Created only when target is non-null; while it is checked, selecting a node calls
     * synchronize.
     */
    private JCheckBox autoSync;
    private DropTarget dropTarget = null;
    private DragSource dragSource = null;
    private ListerCellRenderer renderer;
    /**
     * One panel and one icon label are reused for every cell the tree paints, with the value
     * component added beside the icon.
     */
    private JPanel render;
    private JLabel renderIcon;
    /**
     * Field whose value labels each node, resolved by name from the table header.
     */
    protected FieldBase display;
    private TreeHook<T> hook;
    /**
     * Look-and-feel icons and selection colors are read once, when the class loads.
     */
    private static final Icon renderLeafIcon
            = UIManager.getIcon("Tree.leafIcon");
    private static final Icon renderClosedIcon
            = UIManager.getIcon("Tree.closedIcon");
    private static final Icon renderOpenIcon
            = UIManager.getIcon("Tree.openIcon");
    private static final Color renderForegroundSelectionColor
            = UIManager.getColor("Tree.selectionForeground");
    private static final Color renderBackgroundSelectionColor
            = UIManager.getColor("Tree.selectionBackground");

    public AbstractTree(String titel, View<T> data,
            String showField, String target) {
        super(NDSC.getMain(), titel, false);
        this.view = data;
        this.table = data.getTable();
        this.target = target;
        this.display = table.getHeader().getField(showField);
        // The tree gets its working model from rebuildTree, which installs whatever loadData
        // leaves in model.
        this.tree = new JTree(model);
        this.tree.setRootVisible(false);
        // Single selection means that dragging and synchronize always deal with exactly one node.
        this.tree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The dialog paints the cells itself; see getTreeCellRendererComponent.
        this.tree.setCellRenderer(this);
        this.render = new JPanel(new BorderLayout(5, 0));
        render.setBackground(this.tree.getBackground());
        this.renderIcon = new JLabel();
        renderIcon.setBackground(this.tree.getBackground());
        renderIcon.setOpaque(true);
        render.add(renderIcon, BorderLayout.WEST);
        this.renderer = new ListerCellRenderer();
        // The tree acts as both drop target and move-only drag source, so nodes are dragged and
        // dropped within the same tree.
        this.dropTarget = new DropTarget(tree, this);
        this.dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer(
                tree,
                DnDConstants.ACTION_MOVE,
                this);
        JPanel pane = new JPanel(new BorderLayout());
        getContentPane().add(pane);
        pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        JScrollPane scroll = new JScrollPane(tree,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        pane.add(scroll);
        addButton(new MenuAction("Neu einlesen") {
            public void act() {
                // The tree is reloaded only when saving the current state succeeds.
                if (saveData()) {
                    rebuildTree();
                }
            }
        }.getButton());
        if (target != null) {
            addButton(autoSync = new JCheckBox(target + " anzeigen"));
            autoSync.setSelected(true);
        }

        this.tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                // autoSync is null when no target was given, so the selection listener then never
                // calls synchronize.
                if ((tree.getSelectionCount() == 1)
                        && autoSync != null && autoSync.isSelected()) {
                    synchronize();
                }
            }
        });

        MouseListener mlist = new MouseAdapter() {

            public void mousePressed(MouseEvent me) {
                // Both press and release are checked because the event that counts as the popup
                // trigger depends on the platform.
                mouseHandler(me);
            }

            public void mouseReleased(MouseEvent me) {
                mouseHandler(me);
            }
        };
        this.tree.addMouseListener(mlist);
        // Registration happens only for writable tables; actionCancel uses the same test, so
        // attach and detach stay paired.
        if (!table.isReadOnly()) {
            table.getContent().getNotifier().attach(this);
        }
    }

    protected void rebuildTree() {
        loadData();
        tree.setModel(model);
    }

    public void actionCancel() {
        if (!table.isReadOnly()) {
            table.getContent().getNotifier().detach(this);
        }
        setVisible(false);
        dispose();
    }

    public void actionOK() {
        // The dialog closes only after saveData reports success; otherwise it stays open.
        if (saveData()) {
            actionCancel();
        }
    }

    public void mouseHandler(MouseEvent me) {
        if (me.isPopupTrigger()) {
            TreePath selection = tree.getSelectionPath();
            TreeNode node = null;
            if (selection != null) {
                node = (TreeNode) selection.getLastPathComponent();
            }
            JPopupMenu popup = new JPopupMenu();
            // A separator follows the hook's entries only when popupStart returns true.
            if (hook != null
                    && hook.popupStart(popup, tree, view, selection)) {
                popup.add(new JPopupMenu.Separator());
            }
            if (node != null) {
                if (target != null) {
                    popup.add(new MenuAction(target + " anzeigen") {
                        public void act() {
                            synchronize();
                        }
                    }.getItem());
                }

                if (node.isEditable()) {
                    // try to find the node record
                    final T state = view.find("id", node.getId());
                    if (state != null) {
                        if (!view.getTable().getEditor().isVisible()) {
                            popup.add(new MenuAction("Bearbeiten") {
                                public void act() {
                                    table.getEditor().edit(state,
                                            Editor.Action.EDIT);
                                }
                            }.getItem());
                        }
                    }
                }
            }
            if (hook != null) {
                hook.popupEnd(popup, tree, view, selection);
            }
            // An empty menu is not shown at all.
            if (popup.getComponentCount() > 0) {
                popup.show(tree, me.getX(), me.getY());
            }
        }
    }

    public void setHook(TreeHook<T> hook) {
        this.hook = hook;
        // The hook is given this tree as soon as it is set.
        hook.define(this);
    }

    //
    // DropTargetListener interface
    //
    public void dragEnter(DropTargetDragEvent event) {
        event.acceptDrag(DnDConstants.ACTION_MOVE);
    }

    //
    //    DragSourceListener interface
    //
    public void dragEnter(DragSourceDragEvent dsde) {
    }

    public void drop(DropTargetDropEvent event) {
        try {
            Transferable transferable = event.getTransferable();
            if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                // The transferred string is the row number written by dragGestureRecognized; a
                // non-numeric string throws and ends in rejectDrop.
                int sourceRow = Integer.parseInt(
                        (String) transferable.getTransferData(
                        DataFlavor.stringFlavor));
                if (moveTo(sourceRow, event.getLocation().x,
                        event.getLocation().y)) {
                    event.acceptDrop(DnDConstants.ACTION_MOVE);
                    event.getDropTargetContext().dropComplete(true);
                    return;
                }
            }
        } catch (Exception ex) {
            Log.fileLog("dropping object", ex);
        }
        // Reached when the string flavor is missing, when moveTo refuses the move, or when
        // anything throws.
        event.rejectDrop();
    }

    protected boolean moveTo(int sourceRow, int x, int y) {
        TreePath srcPath = tree.getPathForRow(sourceRow);
        TreePath dstPath = tree.getPathForLocation(x, y);
        // Refuses drops outside any node, onto the dragged node itself, or anywhere inside its own
        // subtree, because moving a node under one of its descendants would detach it from the
        // tree.
        if ((dstPath == null) || (dstPath.equals(srcPath))
                || (srcPath.isDescendant(dstPath))) {
            return false;
        }
        TreeNode transfer = (TreeNode) srcPath.getLastPathComponent();
        TreeNode target = (TreeNode) dstPath.getLastPathComponent();
        // A node may move only under a node of the same group.
        if (target.getGroup() != transfer.getGroup()) {
            return false;
        }
        model.removeNodeFromParent(transfer);
        // The moved node becomes the last child of the drop target.
        model.insertNodeInto(transfer, target, target.getChildCount());
        // expand the path we move to be still able to see it.
        tree.expandPath(dstPath);
        return true;
    }

    /**
     * Handler for the recognition of a start of a drag gesture
     */
    public void dragGestureRecognized(DragGestureEvent event) {
        // only a single editable node can be dragged
        if (tree.getSelectionCount() != 1) {
            return;
        }
        TreeNode node = (TreeNode) tree.getSelectionPath().getLastPathComponent();
        if (!node.isEditable()) {
            return;
        }
        // The selected row number travels as text; for example, row 4 is sent as "4" and parsed
        // back in drop.
        long sourceRow = tree.getSelectionRows()[0];

        StringSelection text = new StringSelection(
                Long.toString(sourceRow));
        dragSource.startDrag(event, DragSource.DefaultMoveDrop, text, this);
    }

    public void dragOver(DropTargetDragEvent dtde) {
    }

    public void dragOver(DragSourceDragEvent dsde) {
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dropActionChanged(DragSourceDragEvent dsde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void dragExit(DragSourceEvent dse) {
    }

    public void dragDropEnd(DragSourceDropEvent dsde) {
    }

    //
    // TreeCellRenderer interface
    //
    public Component getTreeCellRendererComponent(
            JTree tree, Object value, boolean selected, boolean expanded,
            boolean leaf, int row, boolean hasFocus) {
        // Get the real value to be rendered
        value = mapValue((TreeNode) value);
        // The node was already replaced by its display value above, so the renderer works on
        // record data rather than on the node.
        Component retval = renderer.renderValue(value);
        render.add(retval);
        if (leaf) {
            renderIcon.setIcon(renderLeafIcon);
        } else if (expanded) {
            renderIcon.setIcon(renderOpenIcon);
        } else {
            renderIcon.setIcon(renderClosedIcon);
        }
        if (selected) {
            retval.setForeground(renderForegroundSelectionColor);
            retval.setBackground(renderBackgroundSelectionColor);
        } else {
            retval.setForeground(tree.getForeground());
            retval.setBackground(tree.getBackground());
        }
        // The same panel instance is returned for every cell, so its content reflects only the
        // cell prepared last.
        return render;
    }

    protected Object mapValue(TreeNode value) {
        // Nodes are matched to records by id. A missing record shows "<null>", and a failed field
        // read shows "<exception>".
        Record rec = view.find("id", value.getId());
        if (rec != null) {
            try {
                return display.getValue(rec);
            } catch (IllegalAccessException e) {
                return "<exception>";
            }
        } else {
            return "<null>";
        }
    }

    //
    // callback interface
    //
    protected abstract void loadData();

    /**
     * Returns whether saving succeeded; both the reload button and actionOK continue only on true.
     */
    protected abstract boolean saveData();

    /**
     * Called from the selection listener when autoSync is checked and from the popup's show entry.
     */
    protected abstract void synchronize();
}
