/*
 * Models a DOT graph node together with its outgoing edges, each edge carrying an optional
 * attribute string. toString() first prints the node's own attributes as DotAttrNode renders them.
 * It then prints one "a -> b[attr];" line per edge, in the order the edges were added. Edges are
 * kept both in an ordered list, which may hold duplicates, and in a map from target to its latest
 * attribute. disconnect(node) removes every edge to that target.
 */
package zentaren.application;

import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Dot node with just sub-graphs as paths 
 *
 */
public abstract class DotNodeT<T extends DotAttrNode> extends DotAttrNode {
    /**
     * Pairs an edge's target node with its attribute text.
     */
    private class NA {
	public final T node;
	public final String attr;

	public NA(T n, String a) {
	    node = n; attr = a;
	}
    }
    /**
     * Holds only the most recent attribute per target, while conns keeps every edge.
     */
    private Map<T, String> connects;
    private List<NA> conns;

    private DotNodeT() throws IllegalArgumentException {
	super(null);
    }

    public DotNodeT(String id) throws IllegalArgumentException {
	super(id);

	connects = new HashMap<T, String>();
	conns = new LinkedList<NA>();
    }

    public DotNodeT(String id, String label) throws IllegalArgumentException {
	this(id);
	this.attr("label", label);
    }

    public String toString() {
	Formatter f = new Formatter();

	try {
	    f.format("%s", super.toString());
	    
            for(NA node: conns){
		f.format("%s -> %s", this.id(), node.node.id());
		// An empty attribute prints as a bare edge, such as "a -> b;".
		if (!node.attr.equals("")){
		    f.format("[%s]", node.attr);
		}
		f.format(";\n");
	    }
	    
	    return f.toString();
	}
	finally {
	    f.close();
	}
    }

    public Set<? extends T> connect() {
        // Returns each target once, in hash order rather than insertion order.
        Set<T> tl = new HashSet<T>();

        for(NA n: conns){
            tl.add(n.node);
        }

        return tl;
    }
        
    public void connect(T node) {
        this.connect(node, "");
    }

    public void connect(T node, String attr){
        connects.put(node, attr);
        conns.add(new NA(node, attr));
    }

        public void disconnect(T node){
        connects.remove(node);
        for(Iterator<NA> it = conns.iterator(); it.hasNext(); ) {
            // Objects.equals also matches edges whose target is null.
            if (Objects.equals(it.next().node, node)) {
                it.remove();
            }
        }
    }

        public void disconnect(){
        connects = new HashMap<T, String>();
        conns = new LinkedList<NA>();
    }
}
