/*
 * Starts the game through Host, then checks that an instance exists and that its thread has been
 * started.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsGameScreenAndItsThread() throws Exception {
		Host.start();
		assertNotNull(Host.get("instance"));
		Thread thread = (Thread) Host.get("thread");
		assertNotNull(thread);
		// A thread still in NEW was created but never started.
		assertNotSame(Thread.State.NEW, thread.getState());
	}
}
