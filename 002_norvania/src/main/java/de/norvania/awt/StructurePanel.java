/*
 * Draws a sunken 3D frame inset from the panel's edges, with optional caption text laid over the
 * frame's top line. getInsets derives the inset from the spacer and the caption font height,
 * stores it in intInsets and caches the FontMetrics in fm. paint calls getInsets first so both are
 * current before drawing. Setters fire property changes through the panel's own
 * PropertyChangeSupport and repaint; font and text changes also rerun layout via setSpacer.
 */
package de.norvania.awt;

public class StructurePanel extends java.awt.Panel {

  static final long serialVersionUID = 3720815111234515113L;


  /**
   * Being transient, this field is null after deserialization. The null checks in the add and fire
   * methods guard against that.
   */
  private transient java.beans.PropertyChangeSupport propertyChange =
    new java.beans.PropertyChangeSupport(this);
  /**
   * Cached for the current caption font. setBorderFont resets it to null so that getInsets fetches
   * metrics for the new font.
   */
  private transient java.awt.FontMetrics fm = null;
  private transient int intInsets = 0;
  private int intSpacer = 4;
  private String fieldBorderText = new String();
  private java.awt.Font fieldBorderFont = new java.awt.Font("dialog", 0, 12);
  private java.awt.Color fieldBorderColor = java.awt.Color.lightGray;
  private java.awt.Color fieldBorderFontColor = java.awt.Color.black;

  private boolean blnFrameVisible = true;

  public StructurePanel() {
    super();
    this.setBackground(java.awt.SystemColor.activeCaptionBorder);
  }

  public StructurePanel(java.awt.LayoutManager layout) {
    super(layout);
    this.setBackground(java.awt.SystemColor.activeCaptionBorder);
  }

  @Override
public synchronized void addPropertyChangeListener(java.beans.PropertyChangeListener listener) {
    if (propertyChange != null) {
      propertyChange.addPropertyChangeListener(listener);
    }
  }

  @Override
public void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (propertyChange != null) {
      propertyChange.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  public java.awt.Color getBorderColor() {
    return fieldBorderColor;
  }

  public java.awt.Font getBorderFont() {
    return fieldBorderFont;
  }

  public java.awt.Color getBorderFontColor() {
    return fieldBorderFontColor;
  }

  public String getBorderText() {
    return fieldBorderText;
  }

  @Override
public java.awt.Insets getInsets() {
    if (fm == null) {
      fm = this.getToolkit().getFontMetrics(fieldBorderFont);
      if (fm == null) {
        fm = java.awt.Toolkit.getDefaultToolkit().getFontMetrics(fieldBorderFont);
      }
    }

    java.awt.Insets i = null;
    if (fieldBorderText.length() == 0) {
      intInsets = intSpacer;
      i = new java.awt.Insets(2 * intInsets, 2 * intInsets, 2 * intInsets, 2 * intInsets);
    } else {
      // With spacer 4 and a font 16 pixels high, intInsets is 4 + 16 / 4 = 8, and each side's
      // inset is 16.
      intInsets = intSpacer + fm.getHeight() / 4;
      i = new java.awt.Insets(2 * intInsets, 2 * intInsets, 2 * intInsets, 2 * intInsets);
    }
    return i;
  }

  public int getSpacer() {
    return intSpacer;
  }

  @Override
public void paint(java.awt.Graphics g) {

    if (g == null) {
      return;
    }

    try {

      getInsets();

      java.awt.Dimension d = this.getSize();

      if (blnFrameVisible) {
        g.setColor(fieldBorderColor);
        // draw3DRect covers width + 1 pixels, so the -1 keeps the right and bottom lines intInsets
        // in from the edges, like the left and top lines.
        g.draw3DRect(
           intInsets
           , intInsets
           , d.width - 2 * intInsets - 1
           , d.height - 2 * intInsets - 1
           , false
          );
      } else {
        g.setColor(this.getBackground());
      }

      if (fieldBorderText.length() == 0) {
        return;
      }

      // Clears a 1-pixel strip of the top frame line from x 15 to 5 pixels past the caption's end.
      // This leaves a gap around the text drawn at x 20.
      g.clearRect(15, intInsets, fm.stringWidth(fieldBorderText) + 10, 1);
      g.setFont(fieldBorderFont);
      g.setColor(fieldBorderFontColor);
      // The baseline sits half of ascent plus leading below the frame line, so the caption
      // straddles that line.
      g.drawString(
         fieldBorderText
         , 20
         , intInsets + (fm.getAscent() + fm.getLeading()) / 2
        );

    } catch (Throwable e) {
      // Any failure while drawing falls back to the plain Panel painting.
      super.paint(g);
    }
  }

  @Override
public synchronized void removePropertyChangeListener(java.beans.PropertyChangeListener
          listener) {
    propertyChange.removePropertyChangeListener(listener);
  }

  public void setBorderColor(java.awt.Color borderColor) {
    java.awt.Color oldValue = fieldBorderColor;
    fieldBorderColor = borderColor;
    firePropertyChange("borderColor", oldValue, borderColor);
    repaint();
  }

  public void setBorderFont(java.awt.Font borderFont) {
    java.awt.Font oldValue = fieldBorderFont;
    fieldBorderFont = borderFont;
    fm = null;
    firePropertyChange("borderFont", oldValue, borderFont);
    // Reapplies the same spacer only to trigger the relayout, since a new font changes the insets.
    setSpacer(getSpacer());
    repaint();
  }

  public void setBorderFontColor(java.awt.Color borderFontColor) {
    java.awt.Color oldValue = fieldBorderFontColor;
    fieldBorderFontColor = borderFontColor;
    firePropertyChange("borderFontColor", oldValue, borderFontColor);
    repaint();
  }

  public void setBorderText(String borderText) {
    String oldValue = fieldBorderText;
    fieldBorderText = borderText;
    firePropertyChange("borderText", oldValue, borderText);
    setSpacer(getSpacer());
    repaint();
  }

  @Override
public void setEnabled(boolean b) {
    // Child components are enabled or disabled along with the panel.
    java.awt.Component[] cmp = this.getComponents();
    for (int i = 0; i < cmp.length; i++) {
      cmp[i].setEnabled(b);
    }
    super.setEnabled(b);
  }

  public void setFrameVisible(boolean b) {
    // Takes effect at the next paint; no repaint is requested here.
    blnFrameVisible = b;
  }

  public void setSpacer(int i) {
    intSpacer = i;
    // Layout is redone on the panel and its parent right away, so the new insets move the
    // children.
    this.invalidate();
    this.doLayout();
    if (this.getParent() != null) {
      this.getParent().doLayout();
    }
  }
}
