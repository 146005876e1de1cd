/*
 * A widget that draws one line of text from a glyph sheet. Each character is looked up in a fixed
 * character string, and its position there picks a 22x22 cell in the sheet, which is laid out 29
 * cells per row. The cell is copied with AnchorDrawer, and the widget is sized to the character
 * count times 22 by 22.
 */
package elrerel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextLabel2 extends Widget {
	private Image glyphImage = null;
	private String[] lines = new String[0];
	private int charWidth = 22;
	private int lineHeight = 22;

	TextLabel2() {
	}

	TextLabel2(String text) {
		lines = new String[1];
		lines[0] = text;
		super.setSize(lines[0].length() * charWidth, lineHeight);
	}

	public final void setGlyphImage(Image glyphImage) {
		this.glyphImage = glyphImage;
		if (visible) 
			repaint();
	}

	protected final void paint(Graphics g) {
		for (int y=0; y < lines.length; y++){
			int ypos=posY + y * lineHeight;
			
			/*用字模图片逐字绘制文本，每行29个字*/
			String textLine = lines[y];
			int index;
			int xpos=posX;
			for (int i=0; i < textLine.length(); i++) {
				// Example: index 30 is column 1, row 1, giving source (22,22). Characters not in
				// the string are skipped but still take up their slot, because xpos advances with
				// i.
				index="教学关卡挑战快乐笔通时间随机分钟轻松赛健康脑过剩余它于退出力简单难度中等高手1234567890x/失败:帮助其游戏".indexOf(textLine.charAt(i));
				if (glyphImage != null && index >= 0 && index < "教学关卡挑战快乐笔通时间随机分钟轻松赛健康脑过剩余它于退出力简单难度中等高手1234567890x/失败:帮助其游戏".length()) 
					AnchorDrawer.drawAnchored(g, glyphImage, (index % 29) * charWidth, (index / 29) * lineHeight, charWidth, lineHeight, 0, xpos+i*charWidth,ypos, 0);
			}
		}
	}

	/**
	 * Replaces the text with a single line and resizes the widget.
	 */
	final void setText(String text) {
		lines = new String[1];
		lines[0] = text;
		super.setSize(lines[0].length() * charWidth, lineHeight);
	}
}
