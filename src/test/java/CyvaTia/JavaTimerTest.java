/*
 * Exercises JavaTimer with JUnit 4: sleep length measured against both System.nanoTime and the
 * timer's own clock, instant return for zero or negative times, early waking through cancelSleep
 * and close, the debug trace format, and the path taken when the OS name looks like Windows.
 * captureDebug redirects System.out while the static s_DEBUG flag is on and restores both
 * afterwards.
 */
package CyvaTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.concurrent.Callable;

import org.junit.Test;

public class JavaTimerTest {
	private final JavaTimer m_Timer = new JavaTimer();

	@Test
	public void sleepBlocksForAboutTheTimeAndTheClockAdvancesAsMuch() {
		long longStartNano = System.nanoTime();
		long longStartMillis = m_Timer.getSystemMillis();
		m_Timer.sleep(100);
		long longSleepedMilliseconds = (System.nanoTime() - longStartNano) / 1000000;
		long longClockMilliseconds = m_Timer.getSystemMillis() - longStartMillis;
		// The lower bound 95 leaves 5 ms of slack for timer granularity; the 5000 ceiling only
		// catches a sleep that hangs.
		assertTrue(longSleepedMilliseconds >= 95 && longSleepedMilliseconds < 5000);
		assertTrue(longClockMilliseconds >= 95 && longClockMilliseconds < 5000);
	}

	@Test(timeout = 2000)
	public void sleepOfZeroOrLessReturnsAtOnce() {
		m_Timer.sleep(0);
		m_Timer.sleep(-1);
	}

	@Test
	public void cancelSleepAndCloseEndALongSleepEarly() throws Exception {
		assertWakeEndsLongSleep(m_Timer::cancelSleep);
		assertWakeEndsLongSleep(m_Timer::close);
	}

	private void assertWakeEndsLongSleep(Runnable p_Wake) throws InterruptedException {
		// Wakes again and again, so that a wake before the sleep starts waiting is not the only one.
		Thread threadWaker = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(100);
					p_Wake.run();
				}
			} catch (InterruptedException e) {
			}
		});
		long longStartNano = System.nanoTime();
		threadWaker.start();
		m_Timer.sleep(10000);
		// The interrupt breaks the endless wake loop through Thread.sleep's InterruptedException,
		// and join waits for the waker to finish before the elapsed time is checked.
		threadWaker.interrupt();
		threadWaker.join();
		assertTrue((System.nanoTime() - longStartNano) / 1000000 < 5000);
	}

	@Test
	public void noHighResolutionTimersWithoutTheLibrary() {
		assertEquals(0, JavaTimer.getWindowsHighResolutionTimersCount());
	}

	@Test
	public void debugSleepPrintsItsTrace() throws Exception {
		String stringOut = captureDebug(JavaTimer.class, () -> {
			m_Timer.sleep(20);
			return null;
		});
		// (?s) lets the pattern span line breaks, and the outer \s* allows surrounding newlines,
		// so exactly one trace with the requested 20 and a measured number must appear.
		assertTrue(stringOut, stringOut.matches("(?s)\\s*JavaTimer sleep  p_Milliseconds: 20 sleeped: \\d+\\s*"));
	}

	@Test
	public void windowsWithoutTheLibraryFallsBackToTheJavaLock() throws Exception {
		String stringOsName = System.getProperty("os.name");
		// os.name is changed before a fresh loader initialises JavaTimer, so that copy's static
		// fields see Windows; the copy already loaded keeps its own values.
		System.setProperty("os.name", "Windows 10");
		URL[] urlClasses = { JavaTimer.class.getProtectionDomain().getCodeSource().getLocation() };
		// With a null parent the loader defines its own JavaTimer from the same location instead
		// of reusing the application's class.
		try (URLClassLoader loaderFresh = new URLClassLoader(urlClasses, null)) {
			Class<?> classTimer = Class.forName(JavaTimer.class.getName(), true, loaderFresh);
			assertTrue(classTimer.getField("s_IsWindowsOS").getBoolean(null));
			assertFalse(classTimer.getField("s_IsWindowsDllLoaded").getBoolean(null));
			// The fresh class is a different type from the imported JavaTimer, so it is reached
			// only through reflection.
			Object objectTimer = classTimer.newInstance();
			Method methodSleep = classTimer.getMethod("sleep", long.class);
			String stringOut = captureDebug(classTimer, () -> methodSleep.invoke(objectTimer, 5L));
			assertTrue(stringOut, stringOut.contains(" less than half WindowsDefaultTimePeriod "));
		} finally {
			System.setProperty("os.name", stringOsName);
		}
	}

	private static String captureDebug(Class<?> p_TimerClass, Callable<?> p_Call) throws Exception {
		PrintStream streamOut = System.out;
		ByteArrayOutputStream streamBytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(streamBytes, true));
		// Setting the flag reflectively on the given class reaches whichever loaded copy is
		// passed, since each copy has its own static.
		p_TimerClass.getField("s_DEBUG").setBoolean(null, true);
		try {
			p_Call.call();
		} finally {
			// Reset in finally so the flag and System.out are restored even when the call throws.
			p_TimerClass.getField("s_DEBUG").setBoolean(null, false);
			System.setOut(streamOut);
		}
		return streamBytes.toString();
	}
}
