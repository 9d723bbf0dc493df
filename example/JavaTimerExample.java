// Runs each job of CyvaTia.JavaTimer once; after the build: java -cp target/classes example/JavaTimerExample.java
import CyvaTia.JavaTimer;

public class JavaTimerExample {
	public static void main(String[] p_Args) throws Exception {
		JavaTimer javaTimerExample = new JavaTimer();
		// s_DEBUG is static, so turning it on makes every JavaTimer in this JVM print its trace,
		// not only this instance.
		JavaTimer.s_DEBUG = true;
		javaTimerExample.sleep(0);
		System.out.println("sleep(0) returned at once");
		javaTimerExample.sleep(5);
		long longStartMillis = javaTimerExample.getSystemMillis();
		javaTimerExample.sleep(100);
		System.out.println("getSystemMillis() advanced " + (javaTimerExample.getSystemMillis() - longStartMillis) + " ms around sleep(100)");

		// Waits half a second on its own thread, then cancels the main thread's sleep(10000)
		// below; an interrupt during the wait is swallowed, and the cancel still runs.
		Thread threadCancel = new Thread(() -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			javaTimerExample.cancelSleep();
		});
		threadCancel.start();
		long longStartNano = System.nanoTime();
		javaTimerExample.sleep(10000);
		// Nanoseconds divided by 1,000,000 give milliseconds, so a figure near 500 rather than
		// 10000 shows the cancel took effect.
		System.out.println("sleep(10000) cancelled by another thread after " + (System.nanoTime() - longStartNano) / 1000000 + " ms");

		System.out.println("getWindowsHighResolutionTimersCount(): " + JavaTimer.getWindowsHighResolutionTimersCount());
		javaTimerExample.close();
		System.out.println("close() woke any thread still sleeping on this timer");
	}
}
