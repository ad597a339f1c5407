/*
 * Exports the rows of a ListerPanel through one of the registered OutputFormat objects. One shared
 * instance keeps the formats in registration order, and callers pick a format by its index. write
 * asks the user for a target file through chooseFile and then drives the format in a fixed order:
 * startFile, startHeader, one writeHeader per column, and endHeader. For each row it then calls
 * startLine, one write per cell and endLine, and it finishes with endFile, calling writeSeparator
 * between neighbouring columns. The last chosen directory is kept in memory and in the
 * configuration under "listExportDir".
 */
package nop.ndsc.export;

import java.awt.Component;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumnModel;

import nop.Log;
import nop.gui.Lang;
import nop.gui.ProgressDialog;
import nop.ndsc.NDSC;
import nop.ndsc.lister.ListerPanel;
import nop.ndsc.lister.TableColor;
import nop.ndsc.lister.ViewTableModel;

/**
 * Export a table list to some file format.
 */
public class ListOutput {

    /**
     * Filter for selection of file names in a dialog.
     */
    public class OutputFileFilter extends FileFilter {
        private String extension;
        private String description;

        public OutputFileFilter(String ext, String desc) {
            extension = ext;
            description = desc;
        }

        public boolean accept(File file) {
            // Directories must pass so the user can still navigate in the chooser; plain files
            // pass only on a case-sensitive suffix match.
            return file.isDirectory() || 
              file.getName().endsWith(extension);
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * Registered OutputFormat objects; the position in this list is the type number accepted by
     * write and getFormat.
     */
    protected Vector formats;
    /**
     * Directory of the last approved save dialog, loaded from the configuration the first time it
     * is needed.
     */
    protected File lastDir;


    protected ListOutput() {
        formats = new Vector();
        lastDir = null;
    }

    /**
     * Register an output format.
     */
    public void registerFormat(OutputFormat format) {
        formats.add(format);
    }

    /**
     * Get an iterator over the currently known formats.
     */
    public Iterator iterator() {
        return formats.iterator();
    }

    /**
     * Export the contents of a list in a specific output format.
     *
     * @param type the output format to use
     * @param list the list to export
     */
    public void write(int type, ListerPanel list) {
        OutputFormat format = getFormat(type);
        ProgressDialog pd = ProgressDialog.get();
        File file = chooseFile(list, format);
        if (file != null) {
            // The suffix test is case-sensitive, so both "report" and "report.HTML" get ".html"
            // appended, the latter becoming "report.HTML.html".
            if (!file.getName().endsWith(format.getExtension())) {
                file = new File(file.getPath() + format.getExtension());
            }
            // try-with-resources closes the writer whether the format calls succeed or throw.
            try (FileWriter out = new FileWriter(file)) {
                ViewTableModel model = list.getModel();
                TableColumnModel columnModel = list.getList().getColumnModel();
                TableColor[] colorModel = list.getColors();
                int columns = model.getColumnCount();
                int rows;
                int i;
                int[] colWidth = new int[columns];
                int[] colIndex = new int[columns];
                int colIdx;

                pd.start(Lang.translate("ndsc", "ListOutput.exporting", 
                                        "Exportiere ${1}", 
                                        list.getView().getTable().getViewName()),
                         list.getView().size());
                format.startFile(file, out);
                format.startHeader(list.getView().getTable().getViewName());
                for (i = 0; i < columns; i++) {
                    // Columns follow the on-screen order of the column model, which can differ
                    // from the data order after the user drags columns. getModelIndex maps each
                    // shown column back to its data column, and the width passed on is the
                    // displayed width in pixels.
                    colWidth[i] = columnModel.getColumn(i).getWidth();
                    colIndex[i] = columnModel.getColumn(i).getModelIndex();
                    format.writeHeader(model.getColumnName(colIndex[i]), 
                                       colWidth[i]);
                    if (i+1 < columns) {
                        format.writeSeparator();
                    }
                }
                format.endHeader();
                rows = model.getRowCount();
                for (int row = 0; row < rows; row++) {
                    colIdx = model.getColorIndex(row);
                    // A color index beyond the configured colors falls back to entry 0; for
                    // example, with three colors an index of 5 uses colorModel[0].
                    if (colIdx >= colorModel.length) {
                        colIdx = 0;
                    }
                    format.startLine(colorModel[colIdx].back);
                    for (i = 0; i < columns; i++) {
                        format.write(getValue(model, row, colIndex[i]), 
                                     colWidth[i]);
                        if (i+1 < columns) {
                            format.writeSeparator();
                        }
                    }
                    format.endLine();
                    pd.increment();
                }
                format.endFile();
            } catch(Exception ex) {
                // Any failure is only written to the log, and the export stops at the step that
                // threw.
                Log.fileLog("exporting list " + 
                            list.getView().getTable().getViewName(), ex);
            } finally {
                // The progress dialog is hidden whether the export finished or failed.
                pd.setVisible(false);
            }
        }
    }

    /**
     * Handle the actual acess to the table model.
     *
     * @returns the string value of a field specified by row and column
     */
    protected String getValue(ViewTableModel model, int row, int col) {
        // Booleans become "Ja" or "Nein"; every other value is converted with toString.
        Object value = model.getValueAt(row, col);
        if (value instanceof Boolean) {
            return ((Boolean)value).booleanValue() 
                  ? "Ja" : "Nein";
        }
        return value.toString();
    }

    /**
     * Select the output format to use.
     *
     * @returns the selected format
     */
    public OutputFormat getFormat(int type) {
        // Plain index lookup in registration order, so type must lie between 0 and the number of
        // registered formats minus one.
        return (OutputFormat)formats.get(type);
    }

    /**
     * Start a dialog to choose the output file from the user.
     *
     * @returns the output file selected
     */
    protected File chooseFile(Component parent, OutputFormat format) {
        JFileChooser chooser = new JFileChooser();
        OutputFileFilter filter = 
          new OutputFileFilter(format.getExtension(), 
                               format.getName());
        chooser.setFileFilter(filter);
        // The configured directory is read only while nothing is cached, so later dialogs reuse
        // the in-memory value.
        if (lastDir == null) {
            String lastDirPath = NDSC.config.get("listExportDir");
            if (lastDirPath != null) {
                lastDir = new File(lastDirPath);
            }
        }
        if (lastDir != null) {
            chooser.setCurrentDirectory(lastDir);
        }
        if (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
            // Remembering and saving the directory makes the next export open where this one was
            // saved. Returning null on cancel makes write skip the export entirely.
            lastDir = chooser.getCurrentDirectory();
            NDSC.config.set("listExportDir", lastDir.getPath());
            NDSC.config.save();
            return chooser.getSelectedFile();
        } else {
            return null;
        }
    }

    
    private static ListOutput instance = null;

    /**
     * Fetch the unique instance of this class.
     */
    public static ListOutput getInstance() {
        if (instance == null) {
            // Created on the first call and reused afterwards; the constructor is protected, so
            // other code obtains the instance here.
            instance = new ListOutput();
        }
        return instance;
    }

}
