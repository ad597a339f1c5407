/*
 * Writes OSM elements to a PBF file with dense nodes on a dedicated thread. Producers call write
 * to queue batches, run drains the queue into a PbfSerializer, and close stops the loop. itemQueue
 * is both the shared buffer and the monitor for every wait and notify, and isRunning and
 * isFinished are only touched while holding it. run has to be running on a thread before
 * close(true) is called, or that wait never ends.
 */
package nop.osm.pbf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

import nop.Log;
import nop.osm.OSMElement;

import org.openstreetmap.osmosis.osmbinary.file.BlockOutputStream;

public class PbfWriter implements Runnable {
	private BlockOutputStream bos;
	private PbfSerializer serializer;
	
	private final LinkedList<OSMElement> itemQueue;
	private boolean isRunning;
	private boolean isFinished;
	
	public PbfWriter(File file) throws FileNotFoundException {
		bos=new BlockOutputStream(new FileOutputStream(file));
		serializer=new PbfSerializer(bos);
		serializer.setUseDense(true);
		
		isRunning = true;
		isFinished = false;
		itemQueue = new LinkedList<OSMElement>();
	}

	@Override
	public void run() {
        // the stream is closed and the end is signalled also when the serializer fails
        try {
            // The loop ends only when the queue is empty and isRunning is false, so items queued
            // before close are still written.
            while (true) {
                OSMElement item = null;
                synchronized (itemQueue) {
                    item = itemQueue.pollFirst();
                    if (item == null) {
                        if (!isRunning) {
                            break;
                        } else {
                            try {
                                itemQueue.wait();
                            } catch (InterruptedException e) {
                            }
                            // Wakeups from write, close or a spurious return all lead to polling
                            // again.
                            continue;
                        }
                    } else
                        itemQueue.notifyAll();
                }
                // Serialization happens outside the lock so producers can keep queuing meanwhile.
                serializer.process(item);
            }
        
            serializer.complete();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                Log.log("closing PBF file ", e);
            }

            // isFinished is set in finally so that close(true) returns even if the serializer
            // throws.
            synchronized (itemQueue) {
                isFinished = true;
                itemQueue.notifyAll();
            }
        }
	}
	
	
	public void write(ArrayList<OSMElement> data) {
        synchronized (itemQueue) {
            // Only one wait, with no loop, so one poll lets a whole batch in: with 10001 queued,
            // one poll and a 5000-item batch leave 15000.
            if (itemQueue.size() > 10000) {
                try {
                    itemQueue.wait();
                } catch (InterruptedException e) {
                }
            }
            itemQueue.addAll(data);
            itemQueue.notifyAll();
        }
		
	}


	/**
	 * With waitForFinish the caller blocks until run's finally has run, rechecking every second;
	 * each wait releases the lock so run can take it.
	 */
	public void close(boolean waitForFinish) {
        synchronized (itemQueue) {
            isRunning = false;
            itemQueue.notifyAll();
            
            while (waitForFinish && !isFinished) {
                try {
                    itemQueue.wait(1000);
                } catch (InterruptedException e) { }
            }
        }
	}
}
