/*
 * Turns table cell values into Swing components for the lister and colours each row. renderValue
 * picks one of six reused components by the value's exact class and loads the value into it.
 * getTableCellRendererComponent then sets foreground and background from the TableColor entry
 * chosen by the row's colour index in the ViewTableModel. Each call overwrites the shared
 * components, so a returned component shows only the latest cell.
 */
package nop.ndsc.lister;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

import nop.ndsc.data.Bits;
import nop.ndsc.editor.BitsBar;
import nop.ndsc.table.FieldColor;

public class ListerCellRenderer implements TableCellRenderer
{
  /** Farbmodell der Zeilen */
  private TableColor[]    colorModel;
  
  /** Datenmodell der Liste */
  private ViewTableModel  tableModel;

  /** Renderer für Text-Spalten */
  private JLabel          render;

  /** Renderer für Bild-Spalten */
  private JLabel          renderImg;

  /** Renderer für Zahlen Spalten */
  private JLabel          renderLong;

  /** Renderer für Farb-Spalten */
  private JLabel          renderColor;

  /** Renderer für boolesche-Spalten */
  private JCheckBox       renderBool;

  /** Renderer für Bit-Spalten */
  private BitsBar         renderBits;

  
  public ListerCellRenderer()
  {
    // Passes no colour model and no table model, so only renderValue has what it needs.
    this(null, null, 0);
  }
  
  /**
   *    Erzeugt neue ListerCellRenderer Instanz (benötigt ein Farbmodell und das
   *  Tabellenmodell).
   *    */
  public ListerCellRenderer(TableColor[] model, ViewTableModel dataModel, int larger)
  {
    tableModel = dataModel;
    colorModel = model;

    // Text Spalte
    render = new JLabel();
    // Opaque labels paint their own background, which lets the row colours set later become
    // visible.
    render.setOpaque(true);
    render.setHorizontalAlignment(JLabel.LEFT);

    // Zahlen Spalte
    renderLong = new JLabel();
    renderLong.setOpaque(true);
    renderLong.setHorizontalAlignment(JLabel.RIGHT);
    // The right padding of 10 pixels keeps right-aligned numbers off the cell edge.
    renderLong.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));

    // Boolean Spalte
    renderBool = new JCheckBox();
    renderBool.setOpaque(true);
    renderBool.setHorizontalAlignment(JLabel.CENTER);

    // Bild Spalte
    renderImg = new JLabel();
    renderImg.setOpaque(true);
    renderImg.setHorizontalAlignment(JLabel.CENTER);

    // Farb Spalte
    renderColor = new JLabel("    ");
    // The four blank characters give the colour label a width, so its background shows as a
    // swatch.
    renderColor.setOpaque(true);

    // Bit-Spalte
    renderBits  = new BitsBar();

    // A positive larger enlarges the font of the text and number renderers by that many points,
    // for example 12 + 2 gives 14; zero or negative values keep the default font.
    if(larger>0)
    {
      // Größere Schrift
      Font newFont = render.getFont();
      newFont = newFont.deriveFont((float)(newFont.getSize() + larger));
      render.setFont(newFont);
      renderLong.setFont(newFont);
    }
  }
  
  
  /**
   *    Zeichnet die aktuelle Zelle und wählt die Farben in Abhängigkeit des
   *  Farbindex der Zeile.
   *    */
  public Component getTableCellRendererComponent(
    JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column
  )
  {
    Component retval = renderValue(value);
      // Colour cells return at once so the row colours do not overwrite the background that shows
      // the cell's own colour.
      if(retval == renderColor) // Farbzelle behält ihre eigene Farbe
      	return retval;
      int colIdx = tableModel.getColorIndex(row);
      // Indices past the end of the colour model fall back to entry 0.
      if(colIdx >= colorModel.length)
        colIdx = 0;
      if(isSelected)
      {
        retval.setForeground(colorModel[colIdx].frontSel);
        retval.setBackground(colorModel[colIdx].backSel);
      }
      else
      {
        retval.setForeground(colorModel[colIdx].front);
        retval.setBackground(colorModel[colIdx].back);
      }
      return retval;
  }


  /**
   *    Zeichnet einen Wert in die entsprechende Darstellung.
   *    */
  public Component renderValue(Object value)
  {
    Component retval;
    // A null value is shown as the text <null> with its tooltip cleared.
    if(value != null)
    {
      Class type = value.getClass();
      // Exact class equality is used, so subclasses of these types fall through to the plain text
      // branch.
      if(type.equals(Boolean.class))
      {
        renderBool.setSelected(((Boolean)value).booleanValue());
        retval = renderBool;
      }
      else if(type.equals(Long.class))
      {
        renderLong.setText(value.toString());
        retval = renderLong;
      }
      else if(type.equals(ImageIcon.class))
      {
        renderImg.setIcon((Icon)value);
        renderImg.setToolTipText(((ImageIcon)value).getDescription());
        retval = renderImg;
      }
      else if(type.equals(Color.class))
      {
        renderColor.setBackground((Color)value);
        renderColor.setToolTipText(FieldColor.getColorValue((Color)value));
        retval = renderColor;
      }
      else if(type.equals(Bits.class))
      {
        renderBits.setBits((Bits)value);
        // The tooltip shows the raw value from Bits.get next to the bar.
        renderBits.setToolTipText(((Bits)value).get());
        retval = renderBits;
      }
      else
      {
        // Any other type is drawn through toString and repeats its text as tooltip, so long
        // cut-off text can still be read.
        String text = value.toString();
        render.setText(text);
        render.setToolTipText(text);
        retval = render;
      }
    }
    else
    {
      render.setText("<null>");
      render.setToolTipText(null);
      retval = render;
    }
    return retval;
  }


}
