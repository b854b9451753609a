/*
 * Models a reconfigurable array as a set of processing elements (PEs) indexed three ways: by id,
 * by the operator types they contain, and by each instruction kind they can run. add_pe reads a
 * PE's types and instructions at the moment it is called. A PE's operators must therefore be added
 * before the PE is registered, and later changes to the PE are not reflected in these indexes. For
 * each instruction kind the PEs sit in a priority queue ordered by PE.DelayComp, so peeking gives
 * the PE whose fastest operator has the smallest delay; get_fastest and the schedulers rely on
 * this. A small string parameter table holds settings that may be overwritten but not created.
 */
package zentaren.synth.res;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import zentaren.synth.model.I;

public class CGRA {
    private final String id;
    private Map<String, PE> pes;
    private Map<String, Set<PE>> pes_op;
    /**
     * Per instruction kind, PEs ordered fastest first; each queue's comparator is bound to that
     * one instruction kind.
     */
    private Map<I, PriorityQueue<PE>> pes_i;
    private Map<String, String> vars;
    private Map<I, Integer> i_delay;
    
    public CGRA(String id) {
        this.id = id;
        this.pes = new HashMap();
        this.pes_op = new HashMap();
        this.pes_i = new HashMap();
        this.i_delay = new HashMap();
        this.vars = new HashMap();
        // These two entries are the only keys set_var and get_var accept; any other id raises
        // IllegalArgumentException.
        this.vars.put("mem-read-ports", "1");
        this.vars.put("mem-write-ports", "1");
    }
    
    public void add_pe(PE pe) {
        pes.put(pe.id, pe);
        
        for (String ot : pe.get_types()) {
            Set<PE> ps;
            
            // Sets are created lazily, the first time a PE brings a new operator type.
            if ((ps = pes_op.get(ot)) == null) ps = new HashSet();
            
            ps.add(pe);
            pes_op.put(ot, ps);
        }
        
        for (I i : pe.get_is()) {
            PriorityQueue<PE> pq;
            
            // The comparator ranks PEs by their head operators for instruction i; every PE added
            // here lists i, so the comparator's null check is not reached from this queue.
            if ((pq = pes_i.get(i)) == null) pq = 
                                    new PriorityQueue(10, new PE.DelayComp(i));
            
            pq.add(pe);
            pes_i.put(i, pq);
        }
    }
    
    public PE get_pe(String id) {
        return pes.get(id);
    }
    
    public Set<PE> get_pe_t(String ot) {
        return pes_op.get(ot);
    }
    
    public PriorityQueue<PE> get_pe_i(I i) {
        return pes_i.get(i);
    }
    
    public Set<String> get_ops() {
        return pes_op.keySet();
    }
    
    public Set<I> get_is() {
        return pes_i.keySet();
    }
    
    public Collection<PE> get_pes() {
        return pes.values();
    }
    
    public String id() { return id; }
    
    public void set_var(String id, String value) throws 
                                                    IllegalArgumentException {
        if (vars.get(id) == null)
            throw new IllegalArgumentException("No such defined CGRA " + 
                                               "parameter: " + id);
        
        vars.put(id, value);
    }
    
    public String get_var(String id) throws IllegalArgumentException {
        if (vars.get(id) == null)
            throw new IllegalArgumentException("No such defined CGRA " + 
                                               "parameter: " + id);
        
        return vars.get(id);
    }
    
    public void calculate_fastest() {
        // Caches the smallest delay per instruction kind; peek is never empty here because add_pe
        // only creates a queue while adding a PE to it.
        for (I i : pes_i.keySet())
            i_delay.put(i, pes_i.get(i).peek().delay(i));
    }
    
    public Integer get_fastest(I i) throws IllegalArgumentException {
        // For an instruction no PE supports, get_pe_i returns null and the resulting exception is
        // turned into an IllegalArgumentException naming the instruction.
        try {
            return get_pe_i(i).peek().delay(i);
        }
        catch (Throwable e) {
            throw new IllegalArgumentException("CGRA does not support " + 
                                               "instruction type " + i);
        }
    }
}
