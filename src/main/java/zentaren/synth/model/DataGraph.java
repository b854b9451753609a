package zentaren.synth.model;

import java.util.Collection;
import java.util.Set;

import zentaren.application.DotSubGraph;
import zentaren.synth.DEdge;
import zentaren.synth.model.datum.Datum;

/**
 * Data-flow graph of one loop.
 */
public class DataGraph {

	/**
	 * @return the edges to the data d reads, with the operand position as attribute
	 */
	public Set<DEdge> preds(Datum d) {
		throw new UnsupportedOperationException("DataGraph.preds: comes with issue [synth]");
	}

	/**
	 * @return the edges to the data reading d, or null
	 */
	public Set<DEdge> succs(Datum d) {
		throw new UnsupportedOperationException("DataGraph.succs: comes with issue [synth]");
	}

	public Collection<Datum> nodes() {
		throw new UnsupportedOperationException("DataGraph.nodes: comes with issue [synth]");
	}

	/**
	 * @return a new set of the tagged local variables that may refer to the same object as var
	 */
	public Set<Integer> resolve_aliases(Integer var) {
		throw new UnsupportedOperationException("DataGraph.resolve_aliases: comes with issue [synth]");
	}

	public DotSubGraph get_graph() {
		throw new UnsupportedOperationException("DataGraph.get_graph: comes with issue [synth]");
	}
}
