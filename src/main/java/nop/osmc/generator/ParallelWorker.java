package nop.osmc.generator;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import nop.Log;
import nop.ndsc.NDSC;
import nop.osm.OSMElement;
import nop.osm.OSMInputFile;
import nop.osm.OSMWay;
import nop.osm.nodeindex.NodeIndex;

/** 
 * Ein Hintergrundprozeß um OSM-Dateien zu verarbeiten
 * Einem Thread wird eine lokale Liste übergeben
 */
abstract public class ParallelWorker implements Runnable {
	/** Maximal zu puffernde Elemente */
	public static final int QUEUE_SIZE = 500;
	/**
	 * Liste der zu verarbeitenden Daten
	 */
	protected LinkedList<OSMElement> queue = new LinkedList<OSMElement>();
	/**
	 * Referenz auf den Datenspeicher
	 */
	protected NodeIndex cache;
	/**
	 * Flag damit der Leser bescheid weiß wenn ein Fehler auftritt
	 */
	private boolean running;
	/**
	 * Flag ob die Elemente der Liste komplett sind
	 */
	private boolean eof;
	/**
	 * Flag ob die Bearbeitung ohne Fehler endete
	 */
	private boolean ok;
	/** Meldungsdialog */
	private InfoDialog info;
	/** Eingabedatei für Planettransformer */
	public OSMInputFile in;

	/**
	 * The reader runs on the calling thread and the processing runs on one worker thread. The
	 * queue and the flags are handed over through this object's monitor.
	 */
	protected ParallelWorker() {
	}
	/**
	 * Führt die Datenverarbeitung der Eingabedatei durch. Nach dem Ende
	 * der Prozesses ist die Eingabedatei geschlossen.
	 * @param inputFile Eingabedatei
	 * @return Erfolg
	 */
	public boolean process(File inputFile) {
		return process(new File[]{inputFile});
	}
	
	/**
	 * Verarbeitet mehrere Eingabedateien nacheinander.
	 * @param inputFiles Eingabedateiliste
	 * @return ob erfolgreich abgearbeitet wurde
	 */
	public boolean process(File[] inputFiles) {
		// The dialog stays visible until all input files are processed or reading fails.
		info = new InfoDialog(NDSC.getMain());
		info.setVisible(true);
		
		// Puffer für diese Wiederverwendung leeren
		queue.clear();
		
		// und losgehts
		ok = true;
		running = true;
		eof = false;
		
		// Schlanke OSM-Elemente verwenden
		OSMElement.setSlim(true);
		
		// Verarbeitungsthread starten
		Thread.currentThread().setPriority(6);
		// One worker thread per call. It calls process(OSMElement) for each queued element.
		Thread me = new Thread(this, "OSM data cruncher");
		me.setPriority(6);
		me.start();
		
		try {
			// Eingabedatei lesen
			for (int i = 0; i < inputFiles.length && ok; i++) {
				in = new OSMInputFile(inputFiles[i]);
				OSMElement item = in.getNext();
				while (item != null && running && ok) {
					// Puffer limitieren
					synchronized (this) {
						// The reader blocks once more than QUEUE_SIZE elements are queued. The
						// continue repeats the check after waking.
						if (queue.size() > QUEUE_SIZE && running) {
							wait();
							continue;
						}
					}
					
					// Vorbereiten
					if (item.isType(1))
						cache.prepare(((OSMWay)item).getNodes());
					
					// Zur Liste hinzufügen
					synchronized (this) {
						queue.addLast(item);
						notify();
					}
					
					// Nächstes Element
					item = in.getNext();
				}
				in.close();
			}
			
			// Abschlußmeldung an den Thread
			eof = true;
			synchronized (this) {
				notify();
				
				// Auf den Abschluß warten
				while (running)
					wait();
			}
		} catch (Exception e) {
			Log.log("reading xml data", e);
			ok = false;
			running = false;
			// keine weiteren Elemente, wartenden Thread wecken
			synchronized (this) {
				// End of input is set under the lock so a worker waiting on an empty queue can
				// leave.
				eof = true;
				notify();
			}
			try {
				if (in != null)
					in.close();
			} catch (IOException x) {
				// Lesefehler ist bereits gemeldet
			}
		}
		
		info.setVisible(false);
		return ok;
	}
	
	/**
	 * Die Abarbeitungsroutine der Daten
	 */
	public void run() {
		try {
			while (running && ok) {
				OSMElement item = null;
				
				// Element holen
				synchronized (this) {
					// Liste leer?
					if (queue.isEmpty()) {
						// The worker stops only when the queue is empty and end of input is set.
						if (eof)
							break;

						// Einen Augenblick Ruhe
						wait();
						continue;
					}
					
					// Erstes Element entnehmen
					item = queue.pollFirst();
					
					// Einfügen weiter möglich
					notify();
				}
				
				// Auswerten
				info.count(item.getType());
				// A false result ends the loop and is returned by process(File[]).
				ok = process(item);
			}
		} catch (Exception e) {
			Log.log("writing xml data", e);
			ok = false;
			running = false;
		}
		
		// Fehlermeldungen verarbeiten lassen
		synchronized (this) {
			// Cleared under the lock so the reader waiting at the end wakes up.
			running = false;
			notify();
		}
	}

	/**
	 * Verarbeitet das Element aufgrund der Voreinstellungen der erbenden Klasse
	 * @param item Auszuwertendes Element
	 * @return ob die Verarbeitung erfolgreich war
	 * @note Vor wiederholter Verwendung ist eine Kopie des Elements anzulegen
	 */
	abstract protected boolean process(OSMElement item);
}
