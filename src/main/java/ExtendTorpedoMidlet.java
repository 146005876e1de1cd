/*
 * Shows the advSlip screen at startup when advSlip.isStartScreen() is true, and otherwise runs the
 * inherited start. It keeps the screen first displayed by the inherited start as originCanvas, so
 * that startOriginApp can switch back to it later.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import elrerel.MgoLinkMIDlet;

public class ExtendTorpedoMidlet extends MgoLinkMIDlet {
	AdvertTorpedoLi advSlip = AdvertTorpedoLi.Instance(this);
	Displayable originCanvas = Display.getDisplay(this).getCurrent();
	// this is the original canvas when app started.

	public void destroyApp(boolean unconditional) {
		super.destroyApp(unconditional);
	}

	public void pauseApp() {
		super.pauseApp();
	}

	public void startApp() {
		Displayable current = Display.getDisplay(this).getCurrent();
		// If the recorded screen is advSlip itself, the inherited start runs without advSlip being
		// shown again.
		if (originCanvas == advSlip) {
			super.startApp();
			return;
		}
		if (current != null && originCanvas == null)
			originCanvas = current;
		if (advSlip.isStartScreen()) {
			Display.getDisplay(this).setCurrent(advSlip);
		} else {
			super.startApp();
		}
	}

	public void startOriginApp() {
		if (originCanvas == null) {
			super.startApp();
			originCanvas = Display.getDisplay(this).getCurrent();
			// Waits until the current screen is no longer advSlip before recording it.
			while (originCanvas == advSlip) {
				originCanvas = Display.getDisplay(this).getCurrent();
			}
		}
		Display.getDisplay(this).setCurrent(originCanvas);
		// Runs the inherited start again when the restored screen did not become shown.
		if (!originCanvas.isShown())
			super.startApp();
	}

	public void destroyOriginApp() {
		destroyApp(true);
	}

}
