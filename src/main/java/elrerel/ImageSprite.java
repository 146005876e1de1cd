/*
 * A widget sized to its image that draws the whole image with its top-left corner at the widget's
 * position.
 */
package elrerel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageSprite extends Widget {
	private Image image;

	public ImageSprite(Image image) {
		super(image.getWidth(), image.getHeight());
		this.image = image;
	}

	protected final void paint(Graphics g) {
		g.drawImage(image, posX, posY, 0);
	}
}
