package nop.ndsc.view;

import java.util.Collection;

import nop.ndsc.Record;

/**
 * Kommunikationsschnittstelle für Strukturklassen,
 * welche Record Objekte organisieren.
 * Dazu gehören auch Listen.
 */
public interface DataStore<T extends Record> {

    /**
     * Action codes for notify and onNotify. ALL signals a change to the whole content and comes
     * without records.
     */
    public static final int ADD = 1,
            DELETE = 2,
            EDIT = 3,
            ALL = 4,
            SELECT = 5;

    /**
     * Liefert den Notifier der Datenstruktur.
     * Interessierte DataSinks können sich dort registrieren,
     * um Notifications zu erhalten.
     */
    public DataNotifier getNotifier();

    /**
     * Zugriff auf die Collection der über den Index
     * gepflegten Records. Das ermöglicht Iterations-Algorithmen.
     * @return alle Records im Index als Collection
     */
    public Collection<T> getData();

    /**
     * kann verwendet werden, um die Beschreibung der
     * Listenquelle, typisch ein Indexname, abzufragen.
     * @return Beschreibung des Indexes als String
     */
    public String getDescription();
}
