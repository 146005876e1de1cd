/*
 * Stand-in for the AdvertTorpedoLi advertising SDK, which no registry serves.
 * It shows a blank screen before the game and hands back as the SDK does:
 * the right soft key quits, any other key goes on to the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class AdvertTorpedoLi extends Canvas {
	private static AdvertTorpedoLi instance;
	private final ExtendTorpedoMidlet midlet;

	private AdvertTorpedoLi(ExtendTorpedoMidlet midlet) {
		this.midlet = midlet;
	}

	public static AdvertTorpedoLi Instance(MIDlet midlet) {
		if (instance == null)
			instance = new AdvertTorpedoLi((ExtendTorpedoMidlet) midlet);
		return instance;
	}

	public boolean isStartScreen() {
		return true;
	}

	protected void paint(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected void keyPressed(final int keyCode) {
		// startOriginApp() waits until the display has switched: not on the event thread
		new Thread() {
			public void run() {
				if (keyCode == -7)
					midlet.destroyOriginApp();
				else
					midlet.startOriginApp();
			}
		}.start();
	}
}
