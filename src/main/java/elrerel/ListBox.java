/*
 * Draws a list of strings one per row, starting at topIndex and showing at most visibleRows rows.
 * setItems copies the array and resizes the widget to the widest string and the full list height,
 * but visibleRows keeps the value derived from the earlier height until setFont recomputes it.
 * Colour and scroll changes repaint only while visible.
 */
package elrerel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListBox extends Widget {
    private Font font = Font.getDefaultFont();
    private String[] items; 
    private int visibleRows = 100;
    private int topIndex;
    private int rowHeight = font.getHeight();
    private int color = 0x000000;
    
    public ListBox(int width, int height) {
        super(width, height);
        // Integer division gives whole rows only, e.g. height 50 with 12-pixel rows gives 4.
        visibleRows = height / rowHeight;
    }

    public final void setItems(String[] items_) {
        items = new String[items_.length];
        System.arraycopy(items_, 0, items, 0, items_.length);
        
        int width = 0;
        for (int i=0; i<items_.length; i++) {
            width = Math.max(width, font.stringWidth(items_[i]));
        }
        topIndex = 0;
        
        super.setSize(width, rowHeight * items_.length);
    }    
   
    public final void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            if (visible)
                repaint();
        }
    }

    public final void setFont(Font font) {
        this.font = font;
        rowHeight = font.getHeight();
        visibleRows = height / rowHeight;
        if (visible)
            repaint();
    }
    
    public final void scrollDown() {
        // Requires setItems first. Stops when the last item is in view: with 10 items and 4 rows,
        // topIndex reaches at most 6.
        if (topIndex + Math.min(visibleRows, items.length) < items.length) {
            topIndex++;
            if (visible)
                repaint();
        }
    }
    
    public final void scrollUp() {
        if (topIndex > 0) {
            topIndex--;
            if (visible)
                repaint();
        }
    }
    
    protected final void paint(Graphics g) {
        if (items == null) return;
        g.setFont(font);
        g.setColor(color);
        // Each row is offset from posY by its distance from topIndex.
        for (int i=topIndex; i<topIndex+visibleRows && i<items.length; i++) {
            if (items[i] != null)
                g.drawString(items[i], posX, posY + (i-topIndex) * rowHeight, 0);
        }
    }

}
