/*
 * Base for screen elements that report changed areas to a GameScreen2 listener through markDirty
 * rather than drawing directly. Subclasses supply paint and may override onFrame. The position and
 * size setters mark a rectangle that covers both the old and new bounds, and nothing is marked
 * while listener is null.
 */
package elrerel;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
    public GameScreen2 listener;
    public boolean visible = true;
    public int posX, posY;
    public int width, height;

    public Widget() {}
    
    protected Widget(int width, int height) {
        this.width = width;
        this.height = height;
    }    
    
    
    public final void setVisible(boolean visible_) {
        if (visible != visible_) {
            visible = visible_;
            // Marks the area on both showing and hiding, since repaint ignores visible.
            repaint();
        }
    }
    
    public final void setCenter(int cx, int cy) {
        setPosition(cx - width/2, cy - height/2);
    }
    
    public final void setPosition(int posX_, int posY_) {
        if (posX != posX_ || posY != posY_) {
            int oldX = posX, oldY = posY;
            posX = posX_;
            posY = posY_;
            
            // Marks the union of the old and new bounds, e.g. a 10x10 widget moved from (0,0) to
            // (5,3) marks a 15x13 area at (0,0).
            if (listener != null && visible) 
                listener.markDirty(
                    Math.min(posX_, oldX), Math.min(posY_, oldY), 
                    width + Math.abs(posX_ - oldX),
                    height + Math.abs(posY_ - oldY)); 
        }
    }

    public final void setSize(int width_, int height_) {
        int oldWidth = width, oldHeight = height;
        width = width_;
        height = height_;
        // Uses the larger of the old and new sizes at the unchanged position, so shrinking still
        // covers the old area.
        if (listener != null && visible) 
            listener.markDirty(
                posX, posY, 
                Math.max(oldWidth, width), 
                Math.max(oldHeight, height)); 
    }
    
    protected abstract void paint(Graphics g);
    
    protected void onFrame() {
    }

    public final void repaint() {
        if (listener != null)
            listener.markDirty(posX, posY, width, height);
    }
    
    public final void repaintRegion(int x, int y, int w, int h) {
        // x and y are relative to the widget's position.
        if (listener != null) listener.markDirty(x + posX, y + posY, w, h);
    }
    
}
