package zentaren.synth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.scheduler.SchedNode;
import zentaren.synth.scheduler.StartNode;

/**
 * Dependency lists of the schedule nodes: each node maps to the nodes it depends on (or, reversed, that depend on it).
 * The virtual start node maps to the nodes that start the graph.
 */
public class DepList {

	/**
	 * Shared by every clone, so a clone's start node is the same map key as the original's.
	 */
	private final SchedNode start;

	private final Map<SchedNode, Set<SchedNode>> deps;

	public DepList() {
		this(new StartNode());
	}

	private DepList(SchedNode start) {
		this.start = start;
		deps = new HashMap<SchedNode, Set<SchedNode>>();
	}

	/**
	 * Deep copy: the schedulers remove edges from their copy.
	 */
	@Override
	public DepList clone() {
		DepList d = new DepList(start);
		for (Map.Entry<SchedNode, Set<SchedNode>> e : deps.entrySet()) {
			// Only the sets are copied; the nodes themselves are shared.
			d.deps.put(e.getKey(), new HashSet<SchedNode>(e.getValue()));
		}
		return d;
	}

	/**
	 * @return the nodes n is linked to, or null if none were ever added
	 */
	public Set<SchedNode> get(SchedNode n) {
		// The live set, not a copy; once removeEdge has emptied it, an empty set rather than null.
		return deps.get(n);
	}

	public SchedNode start() {
		return start;
	}

	/**
	 * Adds b to the list of a.
	 */
	public void add(SchedNode a, SchedNode b) {
		// A repeated edge is kept once.
		deps.computeIfAbsent(a, k -> new HashSet<SchedNode>()).add(b);
	}

	/**
	 * Removes b from the list of a.
	 */
	public void removeEdge(SchedNode a, SchedNode b) {
		Set<SchedNode> s = deps.get(a);
		if (s != null) s.remove(b);
	}
}
