/*
 * A concrete DOT node whose edges point to other DotNode instances, fixing DotNodeT's type
 * parameter.
 */
package zentaren.application;

public class DotNode extends DotNodeT<DotNode> {
    private DotNode() throws IllegalArgumentException {
	super(null);
    }

    public DotNode(String id) throws IllegalArgumentException {
	super(id);
    }

    public DotNode(String id, String label) throws IllegalArgumentException {
	super(id, label);
    }
}
