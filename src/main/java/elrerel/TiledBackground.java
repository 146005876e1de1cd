/*
 * A screen-sized widget that tiles the cached /bgTile.png in 32-pixel steps. It adds one extra
 * column and row so that partial tiles cover the edges; a 240-pixel width gives 8 columns.
 */
package elrerel;

import javax.microedition.lcdui.Graphics;

final class TiledBackground extends Widget {
	private final GameScreen screen;

	TiledBackground(GameScreen screen) {
		this.screen = screen;
		super.setSize(screen.getWidth(), screen.getHeight());
	}

	protected final void paint(Graphics g) {
		for (int x=0; x < screen.getWidth() / 32 + 1; x++) {
			for (int y=0; y < screen.getHeight() / 32 + 1; y++) {
				// Resets the clip to the full screen for each tile, replacing the clip that paint
				// set before calling.
				g.setClip(0, 0,screen.getWidth(),screen.getHeight());
				g.drawImage(ResourceUtil.loadImage("/bgTile.png"), posX + (x << 5), posY + (y << 5), 0);
			}
		}
	}
}
