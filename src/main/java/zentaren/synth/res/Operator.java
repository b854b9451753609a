/*
 * Describes one functional unit inside a PE: a typed operator with named ports, also grouped by
 * direction, and a single hardware instruction it implements. The instruction is bound once
 * through instruction(), which first asks the instruction to accept the operator's current ports,
 * so ports should be added before binding. DelayComp orders operators by the delay their bound
 * instruction reports for a given instruction kind, letting PE keep its fastest operator at the
 * head of a queue.
 */
package zentaren.synth.res;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.hw.Instruction;
import zentaren.synth.model.I;

public class Operator {
    public final String id;
    public final String type;
    private Instruction i;
    private Map<String, Port> ports;
    private Map<Port.PortDir, Set<Port>> ports_dir;
    
    /**
     * Negative when f is faster, e.g. delays 2 and 5 give -3, so f sorts first; both operators
     * must already have an instruction bound.
     */
    public static class DelayComp implements Comparator<Operator> {
        public final I i;

        public DelayComp(I i) { this.i = i; }

        @Override
        public int compare(Operator f, Operator g) {
            return (f.i().delay(i) - g.i().delay(i));
        }
    }
    
    public Operator(String id, String type) {
        this.id = id;
        this.type = type;
        this.i = null;
        this.ports = new HashMap();
        this.ports_dir = new HashMap();
    }
    
    public Port get_port(String id) {
        return ports.get(id);
    }
    
    public Set<Port> get_port_d(Port.PortDir dir) { return ports_dir.get(dir); }
    
    public void add_port(Port p) {
        ports.put(p.id, p);
        
        Set<Port> ps;
        
        // Direction sets are created on first use.
        if ((ps = ports_dir.get(p.direction)) == null) ps = new HashSet();
        
        ps.add(p);
        ports_dir.put(p.direction, ps);
    }
    
    public Collection<Port> get_ports() {
        return ports.values();
    }
    
    public void instruction(Instruction instruction) throws 
                                                    IllegalArgumentException {
        // Only the first successful binding counts; later calls while an instruction is set do
        // nothing and throw nothing.
        if (i == null)
            try {
                // Any failure thrown by supports_ports, checked or unchecked, leaves i unset and
                // is rethrown as IllegalArgumentException with the cause attached.
                instruction.supports_ports(ports.values());
                    
                i = instruction;
            } catch (Throwable e) {
                throw new IllegalArgumentException("Operator incompatible" + 
                                " to implemented instruction: " +
                                id + " : " + instruction.id, e);
            }
    }
    
    public Instruction i() { return i; }
}
