package zentaren.synth.hw;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public abstract class Instruction
{
    public final String id;
    public final String docstr;
    private final Map<String, Port> ports;
    private final Map<I, Integer> instructions;

    public Instruction(String id, String doc, Set<Port> p, Map<I,Integer> i)
    {
        this.id = id;
        this.docstr = doc;
        this.ports = new HashMap<>();
        // A later port with an id already present replaces the earlier one.
        for (Port pp: p)
            this.ports.put(pp.id, pp);
        this.instructions = i;
    }

    public void supports_ports(Collection<Port> ps) throws IllegalArgumentException
    {
        for (Port p: ps)
            if (this.ports.get(p.id) == null)
                throw new IllegalArgumentException("Port " + p.id + ":" + p.direction + ":" + p.width  + " not" +
                        " supported by hardware instruction " + id);
    }

    /**
     * Gives null for a key that is not handled.
     */
    public Integer delay(I i) {
        return instructions.get(i);
    }

    public boolean handles_i(I i)
    {
        return instructions.containsKey(i);
    }

    public Set<I> instructions()
    {
        return instructions.keySet();
    }

}
