/*
 * Wraps a data item as a schedulable node that carries the PE and delay a scheduler assigns, plus
 * a graph node for drawing. Equality and hashing use only the wrapped datum, while ordering goes
 * by the creator's address and then the datum's did.
 */
package zentaren.synth.scheduler;

import zentaren.application.DotNode;
import zentaren.synth.model.datum.Datum;
import zentaren.synth.res.PE;

public class SchedNode implements Comparable<SchedNode> {
    public Datum node;
    private Integer delay;
    private PE pe;
    private DotNode dn;
    
    public SchedNode(Datum d) {
        node = d;
        // delay and pe stay null until a scheduler sets them.
        delay = null;
        
        // The graph node's id joins the creator id and the did; its label is the creator's label
        // attribute.
        dn = new DotNode(d.creator().id() + d.did(), d.creator().attr("label"));
    }
    
    public void delay(Integer d) { delay = d; }
    public Integer delay() { return delay; }
    public Datum node() { return node; }
    
    @Override
    public boolean equals(Object o) { return ((SchedNode) o).node().equals(node); }
    
    @Override
    public int hashCode() { return node.hashCode(); }
    
    public void pe(PE p) { pe = p; }
    public PE pe() { return pe; }
    
    public DotNode dn() { return dn; }
    
    @Override
    public int compareTo(SchedNode o) {
        // Lower creator address sorts first; equal addresses fall back to did.
        int c = node().creator().addr() - o.node().creator().addr();
        return c != 0 ? c : node().did() - o.node().did();
    }
    
    @Override
    public String toString() {
        return node().creator().i().toString();
    }
}
