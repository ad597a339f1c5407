/*
 * Represents one tag value in the wizard tree; its parent is a TopoNode and its grandparent the
 * tag node, which getTopo and getTag read. Each map rule added becomes a RuleNode child, and the
 * latest one is kept in embed. consolidate clears embed once more than one rule exists and sets
 * the icon and the UNUSED mode from the child count. The popup offers a wiki lookup and copy
 * actions, followed by either rule creation for an unused value or the menu of the single embedded
 * rule.
 */
package nop.osmc.wizard.nodes;

import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import nop.Exec;
import nop.gui.MenuAction;
import nop.ndsc.Editor;
import nop.osmc.MapComposer;
import nop.osmc.edit.MapRule;
import nop.osmc.wizard.Wizard;

public class ValueNode extends BaseNode
	{
	/**
	 * Counts the map rules added; consolidate uses it to drop embed once there are two or more.
	 */
	protected int ruleCount;

	public ValueNode(String name)
		{
		super(name);
		}

	public BaseNode create(String name)
		{
		return null;
		}
	
	/**
	 * With exactly one child the icon stays as it is; super.consolidate is not called.
	 */
	public void consolidate(int mode)
		{
		if(ruleCount>1)
			embed=null;
		if(children.size()>1)
			icon=multiIcon;
		if(children.isEmpty())
			{
			icon=emptyIcon;
			this.mode=UNUSED;
			}
		}

	public void add(MapRule rule)
		{
		// Each rule replaces embed, so embed always refers to the most recently added rule.
		embed=new RuleNode(rule);
		add(embed);
		markUse();
		ruleCount++;
		}
	
	public void getPopup(final Wizard wiz, JPopupMenu m)
		{
		m.add(new MenuAction("Tag nachschlagen")
			{
			public void act()
				{
				// The tag and value are joined with URL-escaped ':' and '='; for example, tag
				// "highway" and value "primary" search for "tag:highway=primary".
				String url="http://wiki.openstreetmap.org/wiki/Special:Search?search=tag%3A"+
								parent.parent.value+"%3D"+value+"&go=Seite";
				Exec.openURL(url);
				}
			}.getItem());
		m.add(new MenuAction("Wert kopieren")
			{
			public void act()
				{
				wiz.sendToClipboard(value);
				}
			}.getItem());
		m.add(new MenuAction("Overpass Abfrage kopieren")
		{
		public void act()
			{
			// For example, topo "way", tag "highway" and value "primary" give: way [
			// "highway"="primary" ].
			wiz.sendToClipboard(parent.value+" [ \""+parent.parent.value+"\"=\""+value+"\" ]");
			}
		}.getItem());
		m.add(new JSeparator());
		
		// A new rule can be created only for a value with no children; otherwise the embedded
		// rule's menu appears, but only while embed is non-null.
		if(mode==UNUSED)
			m.add(new MenuAction("Neue Renderregel erstellen")
			{
			public void act()
				{
				MapRule rule=MapComposer.mr.create();
				rule.tag=parent.parent.value;
				// This cast requires the parent to be a TopoNode, which supplies the topology
				// class for the rule.
				rule.topo.set((((TopoNode)parent).getTopoClass()));
				rule.value=value;
				wiz.edit(rule,Editor.Action.CREATE);
				}}.getItem());
		else
		if(embed!=null)
			{
			embed.getPopup(wiz, m);
			}
		}
	
	public String getTopo()
		{
		return parent.value;
		}
	
	public String getTag()
		{
		return parent.parent.value;
		}
	}
