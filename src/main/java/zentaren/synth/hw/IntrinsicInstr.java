/*
 * Instruction with a fixed default shape: 32-bit inputs read1 and read2, a 32-bit output write,
 * and the single key INVOKESTATIC_QUICK with delay 1.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class IntrinsicInstr extends Instruction
{
    /**
     * Lets subclasses supply their own port set and delay map.
     */
    protected IntrinsicInstr(String id, String doc, Set<Port> s, Map<I, Integer> i)
    {
        super(id, doc, s, i);
    }

    public IntrinsicInstr(String id, String doc)
    {
        this(id, doc,

            new HashSet<Port>()
            {{
                    add(new Port("read1", Port.PortDir.in, 32));
                    add(new Port("read2", Port.PortDir.in, 32));
                    add(new Port("write", Port.PortDir.out, 32));
            }},

             new EnumMap<I,Integer>(I.class)
             {{
                put(I.INVOKESTATIC_QUICK, 1);
             }}

        );
    }

}
