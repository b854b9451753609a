/*
 * Renders as a directed graph by replacing the subgraph text before its first " {" with "digraph "
 * and the id.
 */
package zentaren.application;

/**
 * The top-level directed dot graph.
 */
public class DotGraph extends DotSubGraph {
    public DotGraph(String id) {
	super(id);
    }

    public String toString() {
	String s = super.toString();
	return "digraph " + id() + s.substring(s.indexOf(" {"));
    }
}
