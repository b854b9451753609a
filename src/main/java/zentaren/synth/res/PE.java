/*
 * Groups operators into a processing element and indexes them by id, by operator type and by each
 * instruction kind their bound instruction covers. Per instruction kind the operators sit in a
 * priority queue ordered by Operator.DelayComp, so the head is the fastest, and delay() reports
 * that head's delay. PE.DelayComp compares two PEs by those heads, which is how CGRA ranks PEs per
 * instruction kind.
 */
package zentaren.synth.res;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import zentaren.synth.model.I;

public class PE {
    public final String id;
    private Map<String, Operator> ops;
    private Map<String, Set<Operator>> ops_type;
    private Map<I, PriorityQueue<Operator>> ops_i;
    
    public static class DelayComp implements Comparator<PE> {
        private final I i;
        
        public DelayComp(I i) { this.i = i; }

        @Override
        public int compare(PE f, PE g) throws NullPointerException {
            PriorityQueue<Operator> x, y;
            
            if ((x = f.get_ops_i(i)) == null || (y = g.get_ops_i(i)) == null)
                throw new NullPointerException("Operator not contained in" + 
                                               " processing element");
            
            return new Operator.DelayComp(i).compare(x.peek(), y.peek());
        }
    }
    
    public PE(String id) {
        this.id = id;
        this.ops = new HashMap();
        this.ops_type = new HashMap();
        this.ops_i = new HashMap();
    }
    
    public Operator get_op(String id) {
        return ops.get(id);
    }
    
    public Set<Operator> get_ops_t(String t) {
        return ops_type.get(t);
    }
    
    public PriorityQueue<Operator> get_ops_i(I i) {
        return ops_i.get(i);
    }
    
    public Set<String> get_types() {
        return ops_type.keySet();
    }
    
    public Set<I> get_is() {
        return ops_i.keySet();
    }
    
    public Collection<Operator> get_ops() {
        return ops.values();
    }
    
    /**
     * The operator must already have an instruction bound, since op.i() is dereferenced below and
     * a null instruction throws NullPointerException; queue order is fixed at insertion.
     */
    public void add_op(Operator op) {
        ops.put(op.id, op);
        
        Set<Operator> os;
        
        if ((os = ops_type.get(op.type)) == null) os = new HashSet();
        
        os.add(op);
        ops_type.put(op.type, os);
        
        for (I i : op.i().instructions()) {
            PriorityQueue<Operator> pq;
            
            if ((pq = ops_i.get(i)) == null) pq = new PriorityQueue(10, 
                                            new Operator.DelayComp(i));
            
            pq.add(op);
            ops_i.put(i, pq);
        }
    }
    
    /**
     * Returns null when no operator here runs i; otherwise the queue is non-empty, because add_op
     * only creates it while adding an operator.
     */
    public Integer delay(I i) {
        PriorityQueue<Operator> oq = ops_i.get(i);
        
        if (oq == null) return null;

        return oq.peek().i().delay(i);
    }

    /**
     * Returns the map add_op fills; entries put through it do not reach ops_type or ops_i.
     */
    public Map<String, Operator> getops() {
        return ops;
    }
}
