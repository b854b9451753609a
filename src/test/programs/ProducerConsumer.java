/**
 * A producer and a consumer hand values through a one-slot buffer with wait and notifyAll; the
 * consumer prints each value.
 */
public class ProducerConsumer {
	/**
	 * Two threads pass the squares 1 to 64 through one slot guarded by the object's monitor, then
	 * -1 as an end marker; full tells whose turn it is, so put waits while it is set and take
	 * waits while it is clear.
	 */
	int slot;
	boolean full;

	synchronized void put(int v) throws InterruptedException {
		// A loop, not an if: notifyAll also wakes threads whose condition still fails.
		while (full)
			wait();
		slot = v;
		full = true;
		notifyAll();
	}

	synchronized int take() throws InterruptedException {
		while (!full)
			wait();
		full = false;
		notifyAll();
		return slot;
	}

	static class Producer extends Thread {
		ProducerConsumer buffer;

		public void run() {
			try {
				for (int i = 1; i <= 8; i++)
					buffer.put(i * i);
				buffer.put(-1);
			} catch (InterruptedException e) {
			}
		}
	}

	static class Consumer extends Thread {
		ProducerConsumer buffer;
		int sum;

		public void run() {
			try {
				for (int v = buffer.take(); v >= 0; v = buffer.take()) {
					System.out.println(v);
					sum += v;
				}
			} catch (InterruptedException e) {
			}
		}
	}

	public static void main(String[] args) throws InterruptedException {
		ProducerConsumer buffer = new ProducerConsumer();
		Producer p = new Producer();
		Consumer c = new Consumer();
		p.buffer = c.buffer = buffer;
		c.start();
		p.start();
		p.join();
		c.join();
		System.out.println(c.sum);
	}
}
