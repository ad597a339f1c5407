/*
 * Shows the wizard tree in a scrolling JTree and serves as that tree's cell renderer and drop
 * target. rebuildTree records the mode and the open tag, creates a fresh RootNode and fills it on
 * a background DataLoader thread. contentsUpdated then consolidates the root, installs a new model
 * and reselects the remembered tag. While the tree is shown, a single selection syncs to the
 * wizard's item, right-clicks show node popups, numpad '*' jumps to the next tag, and dropping an
 * item id on a value node asks the wizard to combine them.
 */
package nop.osmc.wizard.nodes;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import nop.Log;
import nop.gui.ProgressDialog;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.wizard.Wizard;

public class WizardPanel extends JPanel implements TreeCellRenderer, DropTargetListener
	{
	private Wizard parent;
	protected JTree tree;
	protected RootNode root;
	protected DefaultTreeModel model;
	private int updateMode;
	private String openTag;
	private DropTarget dropTarget = null;
	
	public WizardPanel(Wizard wiz)
		{
		super(new BorderLayout());
		
		parent=wiz;
		// model is still null at this point, so the tree stays empty until contentsUpdated
		// installs one.
		tree=new JTree(model);
		tree.setRootVisible(true);
		tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setCellRenderer(this);
		// A row height of 0 lets each row use its renderer's preferred height.
		tree.setRowHeight(0);
		
		JScrollPane scroll=new JScrollPane(tree,JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scroll);

		tree.addTreeExpansionListener(new TreeExpansionListener()
			{
			public void treeExpanded(TreeExpansionEvent event)
				{
				BaseNode obj=(BaseNode)event.getPath().getLastPathComponent();
				obj.expandAll(tree,event.getPath());
				}
			
			public void treeCollapsed(TreeExpansionEvent event)
				{
				}});
		
		dropTarget = new DropTarget(tree, this);
		
		tree.addTreeSelectionListener(new TreeSelectionListener()
				{
				public void valueChanged(TreeSelectionEvent e)
					{
					// Syncing happens only when exactly one node is selected.
					if(tree.getSelectionCount()==1)
						synchronize();
					}
				});
		MouseListener mlist=new MouseAdapter()
			{
			public void mousePressed(MouseEvent me)
				{
				mouseHandler(me);
				}
			
			public void mouseReleased(MouseEvent me)
				{
				mouseHandler(me);
				}
			};
		tree.addMouseListener(mlist);
		// numpad '*' jumps to the next tag
		tree.registerKeyboardAction(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				skipToNext();
				}
			},KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY,0),JComponent.WHEN_FOCUSED);
		}
	
	private void skipToNext()
		{
		TreePath path=tree.getSelectionPath();
		if(path!=null && path.getPathCount()>1)
			{
			// Path component 1 is cast to TagNode, which assumes tags sit directly under the root.
			TagNode current=(TagNode)path.getPathComponent(1);
			TagNode next=root.getNext(current);
			if(next!=null)
				{
				// The current tag is collapsed before the next one is expanded and selected; if
				// getNext returns null, nothing changes.
				tree.collapsePath(new TreePath(model.getPathToRoot(current)));
				TreePath nextPath=new TreePath(model.getPathToRoot(next));
				tree.expandPath(nextPath);
				tree.setSelectionPath(nextPath);
				}
			}
		}
	
	private void synchronize()
		{
		TreePath path=tree.getSelectionPath();
		if(path!=null)
			{
			RuleNode rule=null;
			BaseNode node=(BaseNode)path.getLastPathComponent();
			// An exact class check is used. A ValueNode supplies its embedded rule instead, which
			// is null when it has no rules or several.
			if(node.getClass().equals(RuleNode.class))
				rule=(RuleNode)node;
			else
			if(node instanceof ValueNode)
				{
				rule=(RuleNode)((ValueNode)node).embed;
				}
			if(rule!=null)
				{
				// The rule is fetched by id from the map-rule table, and its item id is shown in
				// the wizard only if the rule is found.
				MapRule r=MapComposer.tblMapRule.getAccessView().gotoID(rule.id);
				if(r!=null)
					{
					long garminID=r.garmin.getID();
					parent.showGarminItem(garminID);
					}
				}
			}
		}

	public void rebuildTree(int mode, boolean showConv)
		{
		// The mode and selected tag value are stored so that contentsUpdated can reapply them
		// after the asynchronous load.
		updateMode=mode;
		openTag=null;
		TreePath path=tree.getSelectionPath();
		if(path!=null && path.getPathCount()>1)
			{
			openTag=((TagNode)path.getPathComponent(1)).getValue();
			}
		// root is replaced at once, but the tree keeps showing the old model until contentsUpdated
		// runs.
		root=new RootNode();
		DataLoader loader=new DataLoader(this,root,showConv);
		new Thread(loader).start();
		}

	public void contentsUpdated(ProgressDialog pd)
		{
		// Consolidating before building the model means the tree shows the sorted nodes.
		root.consolidate(updateMode);
		model=new DefaultTreeModel(root);
		tree.setModel(model);
		if(openTag!=null)
			{
			// expand returns the node for the remembered tag, or null if that tag is no longer
			// present.
			BaseNode node=root.expand(tree,openTag);
			if(node!=null)
				tree.setSelectionPath(new TreePath(model.getPathToRoot(node)));
			}
		pd.end();
		}

	public void mouseHandler(MouseEvent me)
		{
		// Both press and release route here because Swing reports the popup trigger on press on
		// some platforms and on release on others.
		if(me.isPopupTrigger())
			{
			TreePath selection=tree.getPathForLocation(me.getX(), me.getY());
			// A right-click on a row selects that row first; a click on empty space falls back to
			// the current selection.
			if(selection!=null)
				tree.setSelectionPath(selection);
			else
				selection=tree.getSelectionPath();
			BaseNode node=null;
			if(selection!=null)
				node=(BaseNode)selection.getLastPathComponent();
			JPopupMenu popup=new JPopupMenu();
			if(node!=null)
				node.getPopup(parent,popup);
			// The menu is shown only if the node added at least one item.
			if(popup.getComponentCount()>0)
				popup.show(tree, me.getX(), me.getY());
			}
		}

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf,
			int row, boolean hasFocus)
		{
		// Each node supplies its own component; only its background is set here, light gray when
		// the row is selected.
		Component render=((BaseNode)value).getRender();
		if(selected)
			render.setBackground(Color.LIGHT_GRAY);
		else
			render.setBackground(tree.getBackground());
		return render;
		}

	@Override
	public void dragEnter(DropTargetDragEvent event)
		{
		}

	public void dragOver(DropTargetDragEvent event)
		{
		TreePath path=tree.getPathForLocation(event.getLocation().x,event.getLocation().y);
		if(path!=null)
			{
			BaseNode node=(BaseNode)path.getLastPathComponent();
			// Only value nodes accept a drag, and hovering over one selects it as the target. Over
			// empty space the drag is neither accepted nor rejected.
			if(node instanceof ValueNode)
				{
				tree.setSelectionPath(path);
				event.acceptDrag(DnDConstants.ACTION_MOVE);
				}
			else 
				event.rejectDrag();
			 }
		}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde)
		{
		}

	@Override
	public void dragExit(DropTargetEvent dte)
		{
		}

	public void drop(DropTargetDropEvent event)
		{
		TreePath path=tree.getPathForLocation(event.getLocation().x,event.getLocation().y);
		BaseNode node=path!=null ? (BaseNode)path.getLastPathComponent() : null;
		if(node instanceof ValueNode)
			{
			try {
			Transferable transferable=event.getTransferable();
			if (transferable.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
				// The payload must be a string holding an integer item id; text that is not a
				// number throws, which is logged before the drop is rejected.
				int itemID=Integer.parseInt((String)transferable.getTransferData(DataFlavor.stringFlavor));
				// The drop is accepted only when combine returns true; otherwise control falls
				// through to rejectDrop.
				if(parent.combine((ValueNode)node,itemID))
					{
					event.acceptDrop(DnDConstants.ACTION_MOVE);
					event.getDropTargetContext().dropComplete(true);
					return;
					}
				}
			} catch(Exception ex)
				{
				Log.fileLog("dropping object",ex);
				}
			}
		event.rejectDrop();
		}

	public void expandNode(TreeNode node, boolean expand)
		{
		// This requires contentsUpdated to have installed a model first.
		TreePath path=new TreePath(model.getPathToRoot(node));
		if(expand)
			tree.expandPath(path);
		else
			tree.collapsePath(path);
		}
	}
