/*
 * Holds one topology level (a point or a way) of the wizard tree, with a ValueNode child for each
 * tag value below it. Statistics, map rules, convert rules and convert actions arrive through the
 * add overloads and are routed to the value child they name or match. consolidate then orders
 * those children by count or by name, depending on the display mode. The popup menu expands or
 * collapses all value children through the Wizard.
 */
package nop.osmc.wizard.nodes;

import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

import nop.gui.MenuAction;
import nop.osmc.edit.MapRule;
import nop.osmc.edit.TopoClass;
import nop.osmc.edit.convert.ConvertAction;
import nop.osmc.edit.convert.ConvertRule;
import nop.osmc.edit.convert.MatchRule;
import nop.osmc.wizard.Statistic;
import nop.osmc.wizard.Wizard;

public class TopoNode extends BaseNode<ValueNode>
	{
	/**
	 * Both icons are shared by every instance; the constructor picks wayIcon only when the name is
	 * exactly "way".
	 */
	private static ImageIcon nodeIcon=new ImageIcon("topo_node.png");
	private static ImageIcon wayIcon=new ImageIcon("topo_way.png");
	
	public TopoNode(String name)
		{
		super(name);
		if(name.equals("way"))
			icon=wayIcon;
		else
			icon=nodeIcon;
		}

	public ValueNode create(String name)
		{
		return new ValueNode(name);
		}
	
	/**
	 * Only the value "way" maps to LINE; any other value, such as "node", falls back to POINT.
	 */
	public long getTopoClass()
		{
		if(value.equals("way"))
			return TopoClass.LINE;
		return TopoClass.POINT;
		}

	/**
	 * A statistic whose value is "*" adds its count to this node itself rather than to a value
	 * child.
	 */
	public void add(Statistic stat)
		{
		if(stat.value.equals("*"))
			addCount(stat.count);
		else
			{
			ValueNode node=append(stat.value);
			node.addCount(stat.count);
			}
		}
	
	public void add(MapRule rule, HashMap<Long, BaseNode> lookup)
		{
		// The lookup entry keyed by the rule's id points at the value child, and a repeated id
		// replaces the earlier entry.
		ValueNode node=append(rule.value);
		node.add(rule);
		lookup.put(rule.id,node);
		}
	
	public void add(ConvertAction act)
		{
		// An action attaches only to a value child that already exists; if no child matches
		// act.value, the action is dropped.
		ValueNode node=find(act.value);
		if(node!=null)
			{
			node.add(new ActionNode(act));
			}
		}

	public void add(ConvertRule match)
		{
		// Under a star parent the rule's value gets a child directly; otherwise the prepared
		// matcher is tested against each existing child value, and the rule is attached to every
		// child that matches.
		if(parent.star)
			{
			ValueNode node=append(match.value);
			node.add(new ConvertNode(match));
			}
		else
			{
			MatchRule matcher=match.prepare();
			for(int i=0;i<children.size();i++)
				{
				ValueNode node=children.get(i);
				if(matcher.evaluate(null,node.value,null))
					{
					node.add(new ConvertNode(match));
					node.markUse();
					}
				}
			}
		}

	/**
	 * The base consolidation runs first; MODE_USE then sorts by count, the alpha and render modes
	 * sort by name, and any other mode keeps the current order.
	 */
	@Override public void consolidate(int mode)
		{
		super.consolidate(mode);
		switch(mode)
			{
			case Wizard.MODE_USE:
				sortByCount();
				break;
				
			case Wizard.MODE_ALPHA:
			case Wizard.MODE_RENDER:
				sortByName();
				break;
			}
		}

	public void mark(String value)
		{
		ValueNode node=find(value);
		if(node!=null)
			{
			// Same lookup as add(ConvertAction), but the attached ActionNode is built without an
			// action.
			node.add(new ActionNode());
			}
		}

	public void getPopup(final Wizard wiz, JPopupMenu m)
		{
		m.add(new MenuAction("Alle Tags aufklappen")
			{
			public void act()
				{
				expandChildren(wiz,true);
				}
			}.getItem());
		m.add(new MenuAction("Alle Tags zuklappen")
			{
			public void act()
				{
				expandChildren(wiz,false);
				}
			}.getItem());
		}

	/**
	 * Only direct value children are expanded or collapsed here.
	 */
	private void expandChildren(final Wizard wiz, boolean expand)
		{
		for(int i=0;i<children.size();i++)
			{
			wiz.expandNode(children.get(i),expand);
			}
		}
	
	public String toString()
		{
		return "Topo "+value;
		}
	}
