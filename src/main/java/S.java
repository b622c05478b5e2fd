/*
 * Drives GameScreen through the MIDlet lifecycle: construction builds it and starts its static
 * thread, start shows it and clears the pause flag, pause hides it and sets the flag, and destroy
 * shuts it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet {
	public final void startApp() {
		display.setCurrent(canvas);
		GameScreen.paused = false;
	}
	
	public final void pauseApp() {
		if(canvas != null)
			canvas.hideNotify();
		
		notifyPaused();
		GameScreen.paused = true;
	}

	public final void destroyApp(final boolean unconditional) {
		if(canvas != null)
			GameScreen.shutdown();
			
		canvas = null;
		
		if(display != null)
			display.setCurrent(null);
		
		display = null;
		
		notifyDestroyed();
	}

	public S() {
		display = Display.getDisplay(this);
		
		try {
			canvas = new GameScreen(this);
			GameScreen.thread.start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	private static GameScreen canvas;
	private static Display display;
}
