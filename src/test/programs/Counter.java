/**
 * Three threads add to shared counters inside synchronized blocks, a synchronized method and a
 * static synchronized method; the main thread joins them and prints the totals.
 */
public class Counter {
	static final Object lock = new Object();
	static int total;
	static int statics;
	int count;

	synchronized void add(int n) {
		count += n;
	}

	static synchronized void addStatic(int n) {
		statics += n;
	}

	static class Adder extends Thread {
		Counter counter;
		int n;

		Adder(Counter counter, int n) {
			this.counter = counter;
			this.n = n;
		}

		public void run() {
			// Each adder loops 30 times. total and count reach 30 * (1 + 10 + 100) = 3330, and
			// statics reaches 3 * 30 = 90.
			for (int i = 0; i < 30; i++) {
				synchronized (lock) {
					total += n;
				}
				counter.add(n);
				addStatic(1);
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		Counter counter = new Counter();
		Adder a = new Adder(counter, 1), b = new Adder(counter, 10), c = new Adder(counter, 100);
		a.start();
		b.start();
		c.start();
		// All three joins come before printing, so the totals printed are final.
		a.join();
		b.join();
		c.join();
		System.out.println(total);
		System.out.println(counter.count);
		System.out.println(statics);
	}
}
