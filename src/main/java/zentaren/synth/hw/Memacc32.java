/*
 * Memory-access instruction with 32-bit inputs addr and din and a 32-bit output dout. It handles
 * field, static and array load and store keys plus local-variable store keys, each with delay 1,
 * and supports_ports rejects any port whose id is not addr, din or dout.
 */
package zentaren.synth.hw;

import java.util.EnumMap;
import java.util.HashSet;

import zentaren.synth.model.I;
import zentaren.synth.res.Port;

public class Memacc32 extends Instruction
{
    /**
     * Private, so only this class can call it; the base constructor loops over the null port set
     * and would throw NullPointerException.
     */
    private Memacc32() {
        super(null, null, null, null);
    }

    public Memacc32(String id, String doc)
    {
        super(id, doc,

            new HashSet<Port>()
            {{

                add(new Port("addr", Port.PortDir.in, 32));
                add(new Port("din", Port.PortDir.in, 32));
                add(new Port("dout", Port.PortDir.out, 32));

            }},

            new EnumMap<I,Integer>(I.class)
            {{

                put(I.GETFIELD_QUICK, 1);
                put(I.PUTFIELD_QUICK, 1);

                put(I.GETSTATIC_QUICK, 1);
                put(I.PUTSTATIC_QUICK, 1);

                put(I.GETFIELD_QUICK_ARRAY, 1);

                // Array Load
                put(I.IALOAD, 1);
                put(I.FALOAD, 1);
                put(I.AALOAD, 1);
                put(I.BALOAD, 1);
                put(I.CALOAD, 1);
                put(I.SALOAD, 1);

                // Array Store
                put(I.IASTORE, 1);
                put(I.FASTORE, 1);
                put(I.BASTORE, 1);
                put(I.CASTORE, 1);
                put(I.SASTORE, 1);

                // Local variable accesses
                put(I.IINCISTORE, 1);

                // Only store forms of local-variable access appear here; for any key left out,
                // handles_i gives false and delay gives null.
                put(I.ISTORE, 1);
                put(I.ISTORE_0, 1);
                put(I.ISTORE_1, 1);
                put(I.ISTORE_2, 1);
                put(I.ISTORE_3, 1);

                put(I.FSTORE, 1);
                put(I.FSTORE_0, 1);
                put(I.FSTORE_1, 1);
                put(I.FSTORE_2, 1);
                put(I.FSTORE_3, 1);

                put(I.ASTORE, 1);
                put(I.ASTORE_0, 1);
                put(I.ASTORE_1, 1);
                put(I.ASTORE_2, 1);
                put(I.ASTORE_3, 1);
            }}
        );
    }
}
