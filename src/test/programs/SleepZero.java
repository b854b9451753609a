/**
 * The main thread sleeps no time between two prints, as a started thread does in its loop.
 */
public class SleepZero {
	static class Napper extends Thread {
		int naps;

		public void run() {
			try {
				for (int i = 0; i < 3; i++) {
					Thread.sleep(0);
					naps++;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Napper n = new Napper();
		n.start();
		System.out.println(1);
		Thread.sleep(0);
		System.out.println(2);
		n.join();
		// This prints 3, which is visible here because of the join above.
		System.out.println(n.naps);
	}
}
