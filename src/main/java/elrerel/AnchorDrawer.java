/*
 * Draws a w-by-h region of an image at a point placed by an MIDP anchor. With a transform it hands
 * everything to drawRegion. Without one it shifts the point for the anchor, narrows the clip to
 * the region, and draws the whole image offset so that only the region shows. The previous clip is
 * then restored.
 */
package elrerel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 按锚点裁剪绘制图片中的一块区域
 */
public final class AnchorDrawer {

	public static void drawAnchored(Graphics g, Image img, int imgX, int imgY, int w, int h, int transform, int x, int y, int anchor) {
		// Rejects anchors that combine two horizontal flags or two vertical flags, such as
		// LEFT|RIGHT or TOP|VCENTER.
		if( ((anchor & Graphics.LEFT) == Graphics.LEFT) && ((anchor & Graphics.HCENTER) == Graphics.HCENTER) ||
			((anchor & Graphics.LEFT) == Graphics.LEFT) && ((anchor & Graphics.RIGHT) == Graphics.RIGHT) ||
			((anchor & Graphics.HCENTER) == Graphics.HCENTER) && ((anchor & Graphics.RIGHT) == Graphics.RIGHT) ||
			((anchor & Graphics.VCENTER) == Graphics.VCENTER) && ((anchor & Graphics.TOP) == Graphics.TOP) ||
			((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) && ((anchor & Graphics.TOP) == Graphics.TOP) ||
			((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) && ((anchor & Graphics.VCENTER) == Graphics.VCENTER) )
		{
			throw new IllegalArgumentException("Wrong anchor");
		}
		else
		{
			// Any nonzero transform goes straight to drawRegion, which applies the anchor itself,
			// so the manual shifting below only serves transform 0.
			if( transform != 0 )
			{
				g.drawRegion(img, imgX, imgY, w, h, transform, x, y, anchor);
				return;
			}
			if( (anchor & Graphics.HCENTER) == Graphics.HCENTER)
			{
				// Example: with w=22 and HCENTER, x=100 becomes a left edge of 89.
				x -= w>>1;
			}
			else if( (anchor & Graphics.RIGHT) == Graphics.RIGHT)
			{
				x -= w;
			}
		
			if( (anchor & Graphics.VCENTER) == Graphics.VCENTER )
			{
				y -= h>>1;
			}
			else if( (anchor & Graphics.BOTTOM) == Graphics.BOTTOM)
			{
				y -= h;
			}

			int oldX = g.getClipX();
			int oldY = g.getClipY();
			int oldWidth = g.getClipWidth();
			int oldHeight = g.getClipHeight();
			// clipRect intersects with the clip already set, so the region never draws outside
			// what the caller allowed.
			g.clipRect(x, y, w, h);
			// The image is placed so that source pixel (imgX, imgY) lands on (x, y). For example,
			// imgX=44 and x=89 put the image's left edge at 45.
			g.drawImage(img, x - imgX, y - imgY, 0);
			g.setClip(oldX, oldY, oldWidth, oldHeight);
		}
	}
}
