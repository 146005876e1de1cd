/*
 * A single-line text widget whose size follows its text and font. setText and setFont set the
 * width to the font's string width and the height to the font height, and Widget.setSize marks the
 * affected area dirty.
 */
package elrerel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel extends Widget {
    private Font font = Font.getDefaultFont();
    private String text = "";
    private int color = 0x000000;

    /**
     * The size stays zero until setText or setFont runs.
     */
    public TextLabel() {}

    public TextLabel(String text) {
        this.text = text;
        updateSize();
    }

    protected final void paint(Graphics g) {
        g.setColor(color);
        g.setFont(font);
        g.drawString(text, posX, posY, 0);
    }

    public final void setText(String text) {
        this.text = text;
        updateSize();
    }

    /**
     * @param color which will be used to draw the text
     */
    public final void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            if (visible)
                repaint();
        }
    }    

    private void updateSize() {
        super.setSize(font.stringWidth(text), font.getHeight());
    }    
    
    public final void setFont(Font font) {
    	 // Passing the same font reference skips resizing.
    	 if (this.font != font) {
            this.font = font;
            updateSize();
    	 }
    }

}
