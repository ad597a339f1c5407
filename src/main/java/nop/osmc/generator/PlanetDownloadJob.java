package nop.osmc.generator;

import java.io.File;

import nop.net.DefaultDownloadJob;

/**
 * Lädt eine Datendatei herunter
 */
public class PlanetDownloadJob extends DefaultDownloadJob {
	
	public PlanetDownloadJob(File file, String url, long len) {
		super(url, true);
		
		this.file = file;
		this.downloadName = file.getName();
		// The expected size is padded by 10%, so len 1000 gives 1100.
		this.downloadSize = (len * 110) / 100;
	}
	
	/**
	 * Diese Funktion wird aufgerufen, wenn der Download abgeschlossen ist
	 */
	public void processResult() {
		// A downloaded file under 1000 bytes is deleted.
		if (file.exists() && file.length() < 1000)
			file.delete();
	}
	
	/**
	 * Führt ein Aufräumen nach Fehlschlag oder Abbruch durch
	 */
	public void cleanup() {
	}
	
	/**
	 * Die Datei wird binär übertragen
	 */
	public boolean isBinary() {
		return true;
	}
}
