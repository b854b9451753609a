/*
 * Checks that DataEdges.put returns the edge set of the source, here the single edge to the sink
 * with attribute 1.
 */
package zentaren.synth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import zentaren.synth.model.datum.ConstDatum;
import zentaren.synth.model.datum.Datum;

/**
 * The edges of the data-flow graph.
 */
public class DataEdgesTest {
	@Test
	public void putGivesTheEdgesOfTheSource() {
		Datum from = new ConstDatum(1, null), to = new ConstDatum(2, null);
		DataEdges edges = new DataEdges();
		assertEquals(Collections.singleton(new DEdge(to, 1)), edges.put(from, to, 1));
	}
}
