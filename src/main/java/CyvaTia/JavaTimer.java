/*
 * Gives each instance interruptible millisecond sleeps, using a native timer on 64-bit Windows
 * when its library loads and otherwise waiting on a private lock. The static block decides once
 * whether the native path exists, and each constructor asks for a native handle. sleep,
 * cancelSleep and close take the native path only while the library is loaded and that handle is
 * positive, so a sleeping thread is woken the way it went to sleep.
 */
package CyvaTia;

public class JavaTimer {
	public static boolean s_IsWindowsOS = false;
	public static boolean s_IsWindowsDllLoaded = false;
	private long m_PointerTimer;
	private final Object m_SyncTimer = new Object();
	public static boolean s_DEBUG = false;

	static {
		// Any os.name containing "win" counts as Windows; a failed library load leaves
		// s_IsWindowsDllLoaded false.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.indexOf("win") >= 0) {
			s_IsWindowsOS = true;
			if (Integer.valueOf(System.getProperty("sun.arch.data.model")) >= 64) {
				try {
					System.loadLibrary("import/JavaTimer64");
					s_IsWindowsDllLoaded = true;
				} catch (Exception | Error e) {
				}
			}
		}
	}

	public JavaTimer() {
		initMembers();
		if (s_IsWindowsDllLoaded) {
			// Without the library the -1 from initMembers stays, so every positive-handle check
			// routes calls to the lock.
			m_PointerTimer = JavaTimer.createTimer();
		}
		if (m_PointerTimer < 0) {
		}
	}

	private void initMembers() {
		m_PointerTimer = -1;
	}

	/**
	 * Frees the native Windows timer if one was created, otherwise wakes up
	 * threads waiting on the Java lock.
	 */

	public void close() {
		if (s_IsWindowsDllLoaded && m_PointerTimer > 0) {
			JavaTimer.close(m_PointerTimer);
			// Resetting to -1 makes later sleep or cancel calls use the lock instead of the
			// released handle.
			m_PointerTimer = -1;
		} else {
			synchronized (m_SyncTimer) {
				m_SyncTimer.notifyAll();
			}			
		}
	}

	public void sleep(long p_Milliseconds) {

		if (p_Milliseconds <= 0) {
			return;
		}
		
		boolean boolSleepDone = false;
		long longReturnValue = 0;
		long longStartNano = 0;
		long longEndNano = 0;
		long longSleepedMilliseconds = 0;

		if (s_DEBUG) {
			longStartNano = System.nanoTime();
			System.out.print("    JavaTimer sleep  p_Milliseconds: " + p_Milliseconds);
		}

		if (s_IsWindowsOS) {
			if (s_IsWindowsDllLoaded && m_PointerTimer > 0) {
				synchronized (m_SyncTimer) {
					longReturnValue = waitMilliseconds(m_PointerTimer, p_Milliseconds);
					// A non-negative native result ends the sleep, with zero reported as a cancel;
					// a negative result falls through to the Java wait.
					if (longReturnValue >= 0) {
						boolSleepDone = true;
						if (longReturnValue == 0) {
							if (s_DEBUG) {
								longStartNano = System.nanoTime();
								System.out.print(" Timer cancelled ");
							}
						}
					}
				}
			}
			
			/* if the Windows timer fails or is not available, simulate with the Java lock;
			 * waits of 8 ms or less are skipped */
			if (boolSleepDone == false) {
				synchronized (m_SyncTimer) {
					// Waits of 8 ms or less return at once here, so sleep(5) does not block while
					// sleep(20) waits up to 20 ms or until notifyAll.
					if (p_Milliseconds > 8) {
						try {
							m_SyncTimer.wait(p_Milliseconds);
						} catch (Exception e) {
							// Restores the interrupt status so callers can still see the
							// interruption.
							Thread.currentThread().interrupt();
						}
					} else {
						if (s_DEBUG) System.out.print(" less than half WindowsDefaultTimePeriod ");
					}
					boolSleepDone = true;
				}
			}
		}
		// Only reached off Windows, since the Windows branch always sets the flag.
		if (boolSleepDone == false) {
			synchronized (m_SyncTimer) {
				try {
					m_SyncTimer.wait(p_Milliseconds);
				} catch (Exception e) {
					Thread.currentThread().interrupt();
				}
			}
		}
		
		if (s_DEBUG) {
			longEndNano = System.nanoTime();
			// Dividing by 1,000,000 gives whole milliseconds, so 12,400,000 ns prints 12.
			longSleepedMilliseconds = (longEndNano - longStartNano) / 1000000;
			System.out.println(" sleeped: " + longSleepedMilliseconds);
		}		
	}

	/**
	 * call cancel sleep from another Thread, to wake up the sleeping Thread
	 */
	public void cancelSleep() {
		if (s_IsWindowsDllLoaded && m_PointerTimer > 0) {
			JavaTimer.cancelWaitMilliseconds(m_PointerTimer);
		} else {
			synchronized (m_SyncTimer) {
				m_SyncTimer.notifyAll();
			}			
		}
	}

	/**
	 * Does nothing.
	 */
	public void doNoting() {
	}

	/**
	 * Returns the current time in milliseconds, from the native timer if
	 * available, otherwise from System.nanoTime().
	 */
	public long getSystemMillis() {
		long longMilliseconds = 0;
		if (s_IsWindowsDllLoaded) {
			longMilliseconds = JavaTimer.getSystemMillis(m_PointerTimer);
		} else {
			// nanoTime has an arbitrary origin, so only differences between calls are meaningful.
			longMilliseconds = System.nanoTime() / 1000000;
		}
		return longMilliseconds;
	}

	public static int getWindowsHighResolutionTimersCount() {
		if (s_IsWindowsDllLoaded) {
			return JavaTimer.getTimersCount();
		} else {
			return 0;
		}
	}

	// -----------------------------------------------------------------------
	// java native functions

	private static native long createTimer();

	private static native long waitMilliseconds(long timerPointer, long milliseconds);

	private static native void cancelWaitMilliseconds(long timerPointer);

	private static native long getSystemMillis(long timerPointer);

	private static native void close(long timerPointer);

	private static native int getTimersCount();

}
