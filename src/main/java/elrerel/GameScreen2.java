/*
 * A full-screen canvas that owns a list of widgets, runs a fixed-rate frame loop and tracks key
 * input. Each frame advances the widgets, calls the subclass's update, and repaints only the dirty
 * rectangle built up through markDirty. paint draws the background, then the children in insertion
 * order, then an about or help page chosen by GameScreen.infoPage. Key presses set bits in keyMask
 * and are also pushed into a small history that goes stale after a timeout.
 */
package elrerel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen2 extends Canvas{
	/**
	 * Only the first childCount slots are used; the array grows when it fills.
	 */
	private Widget children[];
	private int childCount;
	public Widget background;

	private long frameDelay;

	/**
	 * Dirty rectangle, kept as edges rather than a size; it counts as empty when its width or
	 * height is zero.
	 */
	private int dirtyX;
	private int dirtyY;
	private int dirtyRight;
	private int dirtyBottom;

	/**
	 * Bit n is set while the key with index n from keyToIndex is held down.
	 */
	private int keyMask;

	//按键连续输入判断
	public int keyIndex;
	/**
	 * Ring buffer of recent key indices. The field keyIndex is the slot of the newest entry, and
	 * keyCount is how many entries are still fresh, capped at the buffer length.
	 */
	public int[] keyHistory;
	public int keyCount;
	private long lastKeyTime;
	private long keyTimeout;

	private int backgroundColor;
	
	public static int helpYOffset=0;

	public boolean running;
	
	/**
	 * The digits 2, 4, 5, 6 and 8 are tested before the generic digit range, so they share 12–16
	 * with the arrow and select codes; KEY_NUM7, for instance, returns 7. Every index stays within
	 * 0–18, so 1 << index fits in keyMask.
	 */
	private int keyToIndex(int keyCode) {
		/* 将按键码转换为按键索引：方向键与数字键2/8/4/6/5共用索引，-6/-7为左右软键 */
		if (keyCode == Canvas.KEY_STAR)
			return 10;
		if(keyCode == Canvas.KEY_POUND)
			return 11;
		if ((keyCode == Canvas.KEY_NUM2) | (keyCode == -1))
			return 12;
		if ((keyCode == Canvas.KEY_NUM8) | (keyCode == -2))
			return 13;
		if ((keyCode == Canvas.KEY_NUM4) | (keyCode == -3))
			return 14;
		if ((keyCode == Canvas.KEY_NUM6) | (keyCode == -4))
			return 15;
		if ((keyCode == Canvas.KEY_NUM5) | (keyCode == -5))
			return 16;
		if (keyCode == -6)
			return 17;
		if (keyCode == -7)
			return 18;
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
			return (keyCode - Canvas.KEY_NUM0);
		return -1;
	}

	public GameScreen2(){
		super.setFullScreenMode(true);
		running = true;
		// Starts with room for 4 children; addChild doubles this to 8, 16 and so on.
		children = new Widget[4];
		childCount = 0;
		keyHistory = new int[4];
		keyTimeout = 200;
		lastKeyTime = 0;
		backgroundColor = 0x00ffffff;
		background = null;
		frameDelay = 60;
	}
	
	/**
	 * 添加widget 控件到 屏幕
	 */
	public final void addChild(Widget w) {
		if (w == null)
			return;
		// A widget that already has a listener is rejected, so each widget belongs to at most one
		// screen at a time.
		if (w.listener != null)
			throw new java.lang.IllegalArgumentException();
		if (childCount == children.length) {
			Widget[] array = new Widget[children.length << 1];
			System.arraycopy(children, 0, array, 0, children.length);
			children = null;
			children = array;
		}
		children[childCount++] = w;
		w.listener = this;
		if (w.visible)
			w.repaint();
	}

	/**
	 * 按键超时后清空连续按键计数
	 */
	public final void updateKeyTimeout() {
		// Once more than keyTimeout (200 ms) has passed since the last press, the history counts
		// as empty.
		if (System.currentTimeMillis() > (lastKeyTime + keyTimeout))
			keyCount = 0;
	}

	
	/**
	 * The local keyIndex shadows the field; this.keyIndex is the ring slot.
	 */
	protected final void keyPressed(int keyCode) {
		int keyIndex = keyToIndex(keyCode);
		// Runs before lastKeyTime is updated, so a press after a long pause starts a fresh run of
		// keyCount.
		updateKeyTimeout();
		if (keyIndex < 0)
			return;
		keyMask |= (1 << keyIndex);
		lastKeyTime = System.currentTimeMillis();
		// The slot advances before the write, so keyHistory[this.keyIndex] is always the newest
		// press.
		this.keyIndex = (this.keyIndex + 1) % keyHistory.length;
		keyHistory[this.keyIndex] = keyIndex;
		keyCount++;

		if (keyCount > keyHistory.length)
			keyCount = keyHistory.length;
	}

	protected final void keyReleased(int keyCode) {
		int keyIndex = keyToIndex(keyCode);
		if (keyIndex < 0)
			return;
		keyMask &= (~(1 << keyIndex));
	}

	/**
	 * A key of -1 means any key; otherwise only the newest press is compared. keyCount is not
	 * lowered here, so a press keeps reporting true until the timeout expires.
	 */
	public final boolean wasKeyPressed(int key) {
		updateKeyTimeout();
		if (key == -1) {
			return (keyCount > 0);
		} else
			return ((keyCount > 0) && keyHistory[this.keyIndex] == key);
	}

	/**
	 * 具体实现游戏逻辑
	 */
	protected abstract void update();

	protected final void paint(Graphics g) {
		// The screen-bounded clip is saved so that each widget's own clip can be undone after it
		// draws.
		g.clipRect(0, 0, getWidth(), getHeight());
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

		// Without a visible background widget, the screen is filled with backgroundColor, which is
		// white by default.
		if (background != null && background.visible) {
			g.clipRect(background.posX, background.posY, background.width, background.height);
			background.paint(g);
			g.setClip(cx, cy, cw, ch);
		} else {
			g.setColor(backgroundColor);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		// Children draw in insertion order, so later ones appear on top; each is clipped to its
		// own bounds.
		for (int i = 0; i < childCount; i++) {
			if (children[i].visible) {
				g.clipRect(children[i].posX, children[i].posY, children[i].width, children[i].height);
				children[i].paint(g);
				g.setClip(cx, cy, cw, ch);
			}
		}
		// The about and help pages are drawn last, covering the widgets.
		if(GameScreen.infoPage==1){
			drawAboutScreen(g);
		}else if(GameScreen.infoPage==2){
			drawHelpScreen(g);
		}
	}

	/**
	 * 清楚当前的所有widget控件
	 */
	public final void reset() {
		// Detaches each widget so it can be added to a screen again.
		for (int i=0; i<childCount; i++) {
			children[i].listener = null;
			children[i] = null;
		}
		childCount = 0;
		dirtyX = 0;
		dirtyY = 0;
		// Marks the whole screen dirty so that the next frame repaints everything.
		dirtyRight = getWidth();
		dirtyBottom = getHeight();
	}

	/**
	 * 删除单一的widget控件
	 */
	public final void removeChild(Widget w) {
		for (int i=0; i<childCount; i++) {
			if (children[i] == w) {
				children[i] = null;
				// Shifts the later children left, which keeps the drawing order.
				if (i < (childCount - 1))
					System.arraycopy(children, i + 1, children, i, childCount - 1 - i);
				children[childCount - 1] = null;
				childCount--;
				// The repaint is requested while w still has this screen as its listener.
				if (w.visible)
					w.repaint();
				w.listener = null;
				return;
			}
		}
	}

	/**
	 * 运行游戏界面
	 */
	final void runLoop() {
		// Runs until running is set to false; runLoop then returns to the thread started by
		// GameMidlet.
		while (running) {
			long time0 = System.currentTimeMillis();

			//Advance each widget by one frame
			if (background != null)
				background.onFrame();
			for (int i=0; i<childCount; i++)
				children[i].onFrame();

			update();
			// Repaints only when the dirty rectangle has area. The rectangle is reset to empty
			// before serviceRepaints blocks until paint has run.
			if (dirtyRight > dirtyX && dirtyBottom > dirtyY) {
				repaint(dirtyX, dirtyY, dirtyRight - dirtyX, dirtyBottom - dirtyY);
				dirtyX = dirtyY = dirtyRight = dirtyBottom = 0;
				serviceRepaints();
			}

			long time1 = System.currentTimeMillis();
			// Sleeps out the remainder of the 60 ms frame. For example, 25 ms of work gives a 35
			// ms sleep, and 70 ms of work gives no sleep.
			long sleepDelay = frameDelay + time0 - time1;
			if (sleepDelay > 0) {
				try {
					Thread.sleep(sleepDelay);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 刷新屏幕范围
	 */
	final void markDirty(int x, int y, int w, int h) {
		// An empty rectangle is replaced by the new area; otherwise the two are merged into their
		// bounding box.
		if (dirtyX == dirtyRight || dirtyY == dirtyBottom) {
			dirtyX = x;
			dirtyY = y;
			dirtyRight = x + w;
			dirtyBottom = y + h;
		} else {
			dirtyX = Math.min(dirtyX, x);
			dirtyY = Math.min(dirtyY, y);
			dirtyRight = Math.max(dirtyRight, x + w);
			dirtyBottom = Math.max(dirtyBottom, y + h);
		}
		// Clamps to the screen. Example: (10,10)-(50,50) merged with x=40, y=-5, w=30, h=20 gives
		// (10,-5)-(70,50), which is clamped to (10,0)-(70,50).
		dirtyX = Math.max(dirtyX, 0);
		dirtyY = Math.max(dirtyY, 0);
		dirtyRight = Math.min(dirtyRight, getWidth());
		dirtyBottom = Math.min(dirtyBottom, getHeight());
	}
	
	/**
	 * Paints a fixed 240x320 black page and centres each white line on x=120 using the current
	 * font's width.
	 */
	private void drawAboutScreen(Graphics g){
		g.setClip(0, 0, 240, 320);
		g.setColor(0,0,0);
		g.fillRect(0,0,240,320);
		g.setColor(0xffffff);
		
		String s1="魔法一笔通";
		String s2="开发商:";
		String s3="示例创意";
		String s4="软件工作室";
		String s5="代理商:";
		String s6="样本数码";
		String s7="娱乐工作室"; 
		String s8="客服电话:";
		String s9="0000-12345678";
		String s10="客服邮箱:";
		String s11="service@studio.example";
	    String s12="www.studio.example";
	    String s13="wap.studio.example";
	    g.drawString(s1, 120-g.getFont().stringWidth(s1)/2,10, 0);
	    g.drawString(s2, 120-g.getFont().stringWidth(s2)/2,30, 0);
	    g.drawString(s3, 120-g.getFont().stringWidth(s3)/2,50, 0);
	    g.drawString(s4, 120-g.getFont().stringWidth(s4)/2,70, 0);
	    g.drawString(s5, 120-g.getFont().stringWidth(s5)/2,100, 0);
	    g.drawString(s6, 120-g.getFont().stringWidth(s6)/2,120, 0);
	    g.drawString(s7, 120-g.getFont().stringWidth(s7)/2,140, 0);
	    g.drawString(s8, 120-g.getFont().stringWidth(s8)/2,170, 0);
	    g.drawString(s9, 120-g.getFont().stringWidth(s9)/2,190, 0);
	    g.drawString(s10, 120-g.getFont().stringWidth(s10)/2,220, 0);
	    g.drawString(s11, 120-g.getFont().stringWidth(s11)/2,240, 0);
	    g.drawString(s12, 120-g.getFont().stringWidth(s12)/2,260, 0);
	    g.drawString(s13, 120-g.getFont().stringWidth(s13)/2,280, 0);
	}
	
	/**
	 * Lines sit 20 px apart, starting at the static helpYOffset, which is set from outside to
	 * scroll. With an offset of 0, lines from y=330 down fall outside the 320-pixel clip.
	 */
	private void drawHelpScreen(Graphics g){
		g.setClip(0, 0, 240, 320);
		g.setColor(0,0,0);
		g.fillRect(0,0,240,320);
		g.setColor(0xffffff);
		String s0="游戏帮助";
		String s1="只能一笔连接，将";
		String s2="水晶宝石反转变色";
		String s3="使每一行不同的颜";
		String s4="色变成相同就可以";
		String s5="过关。";
		
		String s6="操作方法";
		String s7="方向键:移动当前";
		String s8="选择位置";
		String s9="确认键:选择开始";
		String s10="路径终止路径";
		String s11="右按键:退至上一";
		String s12="级界面";
		String s13="数字键1: 在关卡模";
		String s14="式中可以进行关卡";
		String s15="选择（往前）";
		String s16="数字键3: 在关卡模";
		String s17="式下可以进行关卡";
		String s18="选择（往后）";
		
	    g.drawString(s0, 120-g.getFont().stringWidth(s0)/2,helpYOffset, 0);
	    g.drawString(s1, 120-g.getFont().stringWidth(s1)/2,20+helpYOffset, 0);
	    g.drawString(s2, 120-g.getFont().stringWidth(s2)/2,40+helpYOffset, 0);
	    g.drawString(s3, 120-g.getFont().stringWidth(s3)/2,60+helpYOffset, 0);
	    g.drawString(s4, 120-g.getFont().stringWidth(s4)/2,80+helpYOffset, 0);
	    g.drawString(s5, 120-g.getFont().stringWidth(s5)/2,100+helpYOffset, 0);
	    
	    g.drawString(s6, 120-g.getFont().stringWidth(s6)/2,130+helpYOffset, 0);
	    g.drawString(s7, 120-g.getFont().stringWidth(s7)/2,150+helpYOffset, 0);
	    g.drawString(s8, 120-g.getFont().stringWidth(s8)/2,170+helpYOffset, 0);
	    g.drawString(s9, 120-g.getFont().stringWidth(s9)/2,190+helpYOffset, 0);
	    g.drawString(s10, 120-g.getFont().stringWidth(s10)/2,210+helpYOffset, 0);
	    g.drawString(s11, 120-g.getFont().stringWidth(s11)/2,230+helpYOffset, 0);
	    g.drawString(s12, 120-g.getFont().stringWidth(s12)/2,250+helpYOffset, 0);
	    g.drawString(s13, 120-g.getFont().stringWidth(s13)/2,270+helpYOffset, 0);
	    g.drawString(s14, 120-g.getFont().stringWidth(s14)/2,290+helpYOffset, 0);
	    g.drawString(s15, 120-g.getFont().stringWidth(s15)/2,310+helpYOffset, 0);
	    g.drawString(s16, 120-g.getFont().stringWidth(s16)/2,330+helpYOffset, 0);
	    g.drawString(s17, 120-g.getFont().stringWidth(s17)/2,350+helpYOffset, 0);
	    g.drawString(s18, 120-g.getFont().stringWidth(s18)/2,370+helpYOffset, 0);
	}
}
