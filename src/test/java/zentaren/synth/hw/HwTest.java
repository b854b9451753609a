/*
 * Checks the hardware model of a synthesized unit. The first three tests build Mem, ports and a
 * Mux by hand: a store buffered on the memory stack must be readable after the commit, and a Mux
 * whose control has no value throws Pagefault. A wide read must join two words of the heap. The
 * last test runs a whole program through the shell and checks which loops were synthesized.
 */
package zentaren.synth.hw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import zentaren.application.Programs;
import zentaren.application.Shell;
import zentaren.components.Memory;
import zentaren.components.ObjectHeap;

/**
 * The ports and the memory of a synthesized unit.
 */
public class HwTest {
	@Test
	public void aBufferedStoreIsTheValueAfterTheCommit() {
		Mem mem = new Mem(null, null);
		Mem.MME mme = mem.new MME();
		mem.push_memstack();
		// The entries that set returns are each marked as written before the commit.
		for (Mem.ME me : mme.set(0, 42, false))
			mem.written_cell(me);
		mem.commit_memstack();
		assertEquals(42, mme.value(0, false));
	}

	@Test
	public void aPortOnTheBranchNotTakenReadsTheDefaultAndAMuxWaitsForItsControl() {
		Mem mem = new Mem(null, null);
		MemPort pt = new MemPort(mem.new ME(null), mem);
		pt.write_control(new CPort(1), true);
		assertEquals(1, pt.value());
		try {
			// The control port has no value, so reading the Mux throws Pagefault, the stall the
			// test expects.
			new Mux(new CPort(1), new CPort(2), new CPort()).value();
			fail();
		} catch (Pagefault p) {
			// stalls until the control has a value
		}
	}

	@Test
	public void aWideReadJoinsTheHighAndTheLowWord() {
		ObjectHeap heap = new ObjectHeap(null, 0, 0, "heap") {
			public Number dmaGet(int base, int offset) {
				// Offset 0 gives the high word 1 and any other offset the low word -2; joined, 1
				// << 32 | 0xfffffffe is 0x1fffffffe.
				return offset == 0 ? 1 : -2;
			}
		};
		OMemPort pt = new OMemPort(null, 0, true);
		pt.pe(new PE("pe", null) {
			public ObjectHeap getHeap() {
				return heap;
			}
		});
		try {
			pt.set(100);
			assertEquals(0x1fffffffeL, pt.value());
		} finally {
			// The heap built here is taken out of the registered list so it does not stay for
			// other tests.
			Memory.getRegisteredMem().remove(heap);
		}
	}

	@Test
	public void theArrayStoresOfALoopTestedAtItsEndReachTheHeap() throws Exception {
		Shell.start();
		Shell.run("config config examples/sum-synth.cfg");
		String out = Shell.run(Programs.commands("HwArrayStores", "JavaSimulatorCircuit", "simio"));
		// Both do-while loops must be reported as synthesized bytecode sequences, at 9 to 18 and
		// at 33 to 47.
		assertTrue(out, out.contains(" for BC-Sequence: 9 to 18 in main:HwArrayStores"));
		assertTrue(out, out.contains(" for BC-Sequence: 33 to 47 in main:HwArrayStores"));
		assertTrue(out, out.contains("\n" + Programs.jvm("HwArrayStores")));
	}
}
