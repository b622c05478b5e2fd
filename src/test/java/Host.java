import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts S in MicroEmulator's headless host, sends it keys and reads GameScreen's static state. */
final class Host {
	private static Class screen;

	static void start() throws Exception {
		Thread host = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "S" });
			}
		});
		host.setDaemon(true);
		host.start();
		for (int i = 0; i < 200 && screen == null; i++) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && midlet.getClass().getName().equals("S"))
				screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
			else
				Thread.sleep(50);
		}
		if (screen == null)
			throw new IllegalStateException("S did not start");
	}

	static Object get(String name) throws Exception {
		Field field = screen.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void key(int code) throws Exception {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
		Thread.sleep(60);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
		Thread.sleep(60);
	}
}
