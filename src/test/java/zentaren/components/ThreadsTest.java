package zentaren.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import zentaren.application.Programs;
import zentaren.application.Shell;
import zentaren.java.ClassFile;

/**
 * Multi-threaded programs on the simulated processor, through the shell as Main joins it, with
 * the default time slice and a short one; and the scheduler's rules they rest on.
 */
public class ThreadsTest {
	/** runs the program with the time slice, as a new user would, and returns its output */
	private static String simulate(String name, String timeslice) throws Exception {
		Shell.start();
		String[] cmds = Programs.commands(name, "JavaSimulatorCircuit");
		cmds = Arrays.copyOf(cmds, cmds.length + 1);
		// The time slice is set just before the last command, the run.
		cmds[cmds.length - 1] = cmds[cmds.length - 2];
		cmds[cmds.length - 2] = "config set TIMESLICE " + timeslice;
		return Shell.run(cmds);
	}

	/** the program's output on the simulator, with both time slices, is the JVM's */
	private static void givesTheJvmsOutput(String name) throws Exception {
		String jvm = Programs.jvm(name);
		// 500 is the default slice and 50 a short one that forces more switches; both must give
		// the JVM's output.
		for (String timeslice : new String[] {"500", "50"})
			assertEquals("TIMESLICE " + timeslice, jvm, simulate(name, timeslice));
	}

	@Test(timeout = 60000)
	public void threadsAddingInsideMonitorsGiveTheJvmsTotals() throws Exception {
		givesTheJvmsOutput("Counter");
	}

	@Test(timeout = 60000)
	public void consumerPrintsWhatTheProducerHandsThroughTheSlot() throws Exception {
		givesTheJvmsOutput("ProducerConsumer");
	}

	@Test(timeout = 60000)
	public void sleepingAndYieldingThreadsEndAndTheirResultsPrint() throws Exception {
		givesTheJvmsOutput("SleepYield");
	}

	@Test(timeout = 60000)
	public void theEndOfATimeSliceSwitchesBetweenSpinningThreads() throws Exception {
		givesTheJvmsOutput("Spin");
	}

	@Test(timeout = 60000)
	public void aSleepOfNoTimeGoesOn() throws Exception {
		givesTheJvmsOutput("SleepZero");
	}

	@Test
	public void theClassLoaderPutsTheClassesNoCodeInvokesLast() throws Exception {
		String dir = Programs.compile("LeafClasses", "target/runtime") + "/";
		ClassLoader loader = new ClassLoader("LeafClasses", new ArrayList<String>(Arrays.asList(dir, "target/runtime/")));
		List<String> leaves = new ArrayList<String>();
		for (ClassFile cf : loader.loadApplication())
			if (cf.getInvokes() == 0)
				leaves.add(cf.getClassName());
			else
				assertEquals(cf.getClassName(), Arrays.asList(), leaves);
		assertTrue(leaves.toString(), leaves.contains("java/lang/System") && leaves.contains("LeafClasses$Width"));
	}

	/** a scheduler whose thread 1 (object 100) runs and whose threads 2.. (objects 200..) are started */
	private static JavaThreadScheduler scheduler(int threads) {
		// Thread t is object 100·t. Only thread 1 is left unstarted, because it is the running
		// one.
		JavaThreadScheduler s = new JavaThreadScheduler(Shell.start(), null);
		for (int t = 1; t <= threads; t++)
			s.register(100 * t, 0, JavaThreadScheduler.NORM_PRIORITY);
		for (int t = 2; t <= threads; t++)
			s.start(100 * t);
		return s;
	}

	/** the thread the scheduler switches to, as the token machine asks it, or -1 */
	private static int next(JavaThreadScheduler s) {
		s.schedule();
		// -1 when the scheduler does not switch.
		return s.nextThreadIsReady() ? s.getNextThreadId() : -1;
	}

	@Test
	public void aMonitorBlocksTheOtherThreadsUntilItsOwnerLeftEachEntry() {
		JavaThreadScheduler s = scheduler(2);
		s.monitorEnter(7);
		// The owner may enter again without blocking and must exit as often as it entered.
		s.monitorEnter(7);
		assertFalse(s.shouldSwitchThread());
		s.monitorExit(7);
		s.monitorEnter(8);
		// Waiting on 8 releases it, so thread 2 runs.
		s.wait(8, 0, true);
		assertEquals(2, next(s));
		s.monitorEnter(8);
		s.notify(8);
		s.monitorExit(8);
		// Thread 1 still holds 7 once, so thread 2 blocks and control goes back to thread 1.
		s.monitorEnter(7);
		assertTrue(s.shouldSwitchThread());
		assertEquals(1, next(s));
		s.monitorExit(8);
		s.monitorExit(7);
		s.monitorEnter(8);
		s.wait(8, 0, true);
		assertEquals(2, next(s));
		assertEquals(-1, s.notify(7)); // thread 2 owns monitor 7 now: no exception
	}

	@Test
	public void notifyWakesTheHighestPriorityThenTheLongestWaitingThread() {
		JavaThreadScheduler s = scheduler(4);
		for (int t = 1; t <= 3; t++) {
			s.monitorEnter(5);
			// Threads 1, 2 and 3 wait on 5 in turn, each handing over to the next, so thread 4
			// ends up running.
			s.wait(5, 0, true);
			assertEquals(t + 1, next(s));
		}
		s.setPriority(300, JavaThreadScheduler.MAX_PRIORITY);
		s.monitorEnter(5);
		// Thread 3 now has the highest priority, so it wakes first. Threads 1 and 2 follow in the
		// order they waited, and then none is left.
		assertEquals(3, s.notify(5));
		assertEquals(1, s.notify(5));
		assertEquals(2, s.notify(5));
		assertEquals(-1, s.notify(5));
	}
}
