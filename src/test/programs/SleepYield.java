/**
 * A thread that sleeps and one that yields, with priorities set; the main thread joins them and
 * prints what they computed.
 */
public class SleepYield {
	static class Sleeper extends Thread {
		int sum;

		public void run() {
			try {
				for (int i = 1; i <= 4; i++) {
					sum += i;
					Thread.sleep(1);
				}
			} catch (InterruptedException e) {
			}
		}
	}

	static class Yielder extends Thread {
		long product = 1;

		public void run() {
			for (int i = 0; i < 20; i++) {
				product *= 3;
				Thread.yield();
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Sleeper s = new Sleeper();
		Yielder y = new Yielder();
		s.setPriority(Thread.MAX_PRIORITY);
		y.setPriority(Thread.MIN_PRIORITY);
		s.start();
		y.start();
		s.join();
		y.join();
		// This prints 10; the join makes the thread's writes visible here.
		System.out.println(s.sum);
		// 3^20 = 3486784401 is past the int range, so product is a long.
		System.out.println(y.product);
		// This prints 10 - 1 = 9.
		System.out.println(s.getPriority() - y.getPriority());
		// Both threads are joined, so this prints false.
		System.out.println(s.isAlive() || y.isAlive());
	}
}
