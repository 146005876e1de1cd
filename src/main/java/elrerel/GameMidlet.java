/*
 * Shows the given GameScreen2 and, on the first startApp only, starts a thread that runs the
 * screen's game loop. When runLoop returns, that thread destroys the app.
 */
package elrerel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	GameScreen2 canvas;
	private boolean started = true;
	
	public GameMidlet(GameScreen2 screen) {
		canvas = screen;
	}

	protected void destroyApp(boolean unconditional){
		super.notifyDestroyed();
	}

	protected void pauseApp() {
	}

	protected void startApp(){
		Display.getDisplay(this).setCurrent(canvas);
		if(started){
			started=false;
			new Thread(){
				public void run(){
					canvas.runLoop();
					destroyApp(false);
				}
			}.start();
		}
	}
}
