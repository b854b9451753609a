/**
 * The main thread and a started thread spin until they see each other's progress: only the end of
 * a time slice switches between them.
 */
public class Spin {
	/**
	 * The fields are volatile, so each spin loop re-reads the other thread's write.
	 */
	static volatile boolean stop;
	static volatile int laps;

	static class Spinner extends Thread {
		public void run() {
			while (!stop)
				laps++;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Spinner s = new Spinner();
		s.start();
		while (laps < 10) {
		}
		stop = true;
		s.join();
		System.out.println(laps >= 10);
	}
}
