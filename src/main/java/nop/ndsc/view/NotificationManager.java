/*
 * Fans out data change events to attached sinks in the order they were attached, and can be
 * switched off. While disabled, events are dropped rather than queued. Switching from off to on
 * sends one ALL event with index 0, while turning it on when it is already on sends nothing.
 */
package nop.ndsc.view;

import java.util.ArrayList;

import nop.ndsc.Record;

public class NotificationManager implements DataNotifier
   {
   private boolean enabled;
   private ArrayList<DataSink> observers;
   
   public NotificationManager()
      {
      observers = new ArrayList<DataSink>();
      enabled = true;
      }
   
   public void attach(DataSink listener)
      {
      observers.add(listener);
      }

   public void detach(DataSink listener)
      {
      observers.remove(listener);
      }

   public void notify(int event, Record rec, Record prev, int index)
      {
      if (enabled)
         for (DataSink observer : observers)
            observer.onNotify(event, rec, prev, index);
      }
   
   public void notify(int event, int index)
      {
      notify(event, null, null, index);
      }

   public void setEnabled(boolean on)
      {
      boolean wasOff = !enabled;
      enabled = on;
      if (on && wasOff)                                                       // notify after enabling in case of missed update
         notify(DataStore.ALL, 0);
      }   
   }
