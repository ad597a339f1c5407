/*
 * Adds "activate" and "complete & activate" entries to the route list's popup menu when it has
 * rows, and applies them to all selected rows. activate first turns the selected row positions
 * into record ids, then fetches each route by id through the table's access view. It locks each
 * route, changes its show flag and note, and updates it.
 */
package nop.osmc.edit;

import javax.swing.JPopupMenu;
import javax.swing.JTable;

import nop.gui.MenuAction;
import nop.ndsc.View;
import nop.ndsc.lister.ListerHookAdapter;

public class RouteListerHook extends ListerHookAdapter<Route>
  {
  public static final int DEACTIVATE = 0;
  public static final int ACTIVATE = 1;
  public static final int COMPLETE = 2;

  /**
   * Returns whether entries were added; with no rows the menu is left unchanged.
   */
  public boolean popupStart(JPopupMenu popup, final JTable table, final View<Route> routeView, int rowCount, int row)
    {
    if( rowCount > 0 )
      {
      popup.add( new MenuAction("Aktivieren")
        {
        public void act()
          {
          activate(table,routeView,ACTIVATE);
          }
        }.getItem() );
      popup.add( new MenuAction("Ergänzen & aktivieren")
      {
      public void act()
        {
        activate(table,routeView,COMPLETE);
        }
      }.getItem() );
      return true;
      }
    else
      return false;
    }

  /**
   * ACTIVATE and COMPLETE both set show and note 0, and anything below ACTIVATE hides the route
   * with note 2. In COMPLETE mode, a route whose name cannot be constructed has its flag reverted
   * and is skipped without update.
   */
  private void activate(JTable table, View<Route> routeView, int mode)
    {
    int[] rows = table.getSelectedRows();
    long[] ids = new long[rows.length];
    for( int i=0; i<rows.length; i++ )
      {
      Route route = routeView.goTo(rows[i]);
      ids[i] = route.id;
      }
    View<Route> v = routeView.getTable().getAccessView();
    for( int i=0; i<ids.length; i++ )
      {
      Route route = v.gotoID(ids[i]);
      route.lock();
      if( mode >= ACTIVATE )
        {
        if( mode == COMPLETE )
          {
          route.constructed = true;
          if( !route.constructName() )
            {
            route.constructed = false;
            continue;
            }
          }
        route.show = true;
        route.note.set(0L);
        }
      else
        {
        route.show = false;
        route.note.set(2L);
        }
      route.update();
      }
    }
  }
