package zentaren.synth.hw;

import java.io.FileOutputStream;
import java.util.Formatter;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.java.Method;
import zentaren.synth.HardGen;
import zentaren.synth.Interval;
import zentaren.synth.model.datum.Datum;

/**
 * Ensures correct dispatching on reads and writes through the MemPort.
 * Memport provides the actual Port instances for the Processing element to read and write.
 * Implements the port-controlled token semantics for the memory.
 *
 */
public class Mem {

	/**
	 * Writes through value(Number) land at once. Writes through set() go to a buffer and are
	 * readable only after commit().
	 */
	public class ME {

		/**
		 * Starts dirty, so a read before the first write throws Pagefault.
		 */
		private Boolean dirty = true; // When dirty, reads to this memory will result
		// in an attempted Pagefault and a stall.

		private Number  value = null;    // 'Real' value of the ME.

        private Number buf;

		private Datum   datum = null; // Datum of which value this is.

		public ME(Datum d) {
			this.datum = d;
		}

		public Number value() throws Pagefault {
			if (dirty)
				throw new Pagefault(this.toString());
			return value;
		}

        // Access value without caring if there is a Pagefault
        public Number rawValue()
        {
            return value;
        }

        public Number rawBuffer()
        {
            return buf;
        }

		public Boolean dirty() {
			return dirty;
		}

		public Datum datum() {
			return datum;
		}

		public void value(Number v) {
			this.value = v;
			this.dirty = false;
		}

        public void set(Number v)
        {
            this.buf = v;
        }

        public void commit()
        {
            // Copies the buffer even when set() was never called, leaving a clean element whose
            // value is null.
            this.value = this.buf;
            this.dirty = false;
        }

		public void clear() {
			// The buffer is kept. Only the value and the dirty flag are reset.
			this.value = null;
			this.dirty = true;
		}

		public String toString() {
			if (datum == null)
				return "Internal memory";
			return "ID: " + this.hashCode() + ". " + datum.creator().attr("label");
		}
	}

    // This is used for operator node memory interaction.
    // If the Pagefault becomes an exception,
    // routines must be put in place to catch them to
    // avoid having exceptions thrown on multiple ports at the same time.
    public class AME extends ME
    {
        public AME(Datum d)
        {
            super(d);
        }

        // Longs stores are described as two pieces of data across two ticks,
        // hence dirty data can at times be legitimately moved into the varcont-varnum table.
        public void value(Number v)
        {
            // Only the first write after creation or clear() records the varcont/varnum pair. Both
            // must be Integers or the casts throw ClassCastException. Later writes to a clean
            // element leave the maps unchanged.
            if (this.dirty())
            {
                varcont_varnum.put((Integer)v, (Integer) this.datum().tagged_value());
                varnum_varcont.put((Integer) this.datum().tagged_value(), (Integer)v);
            }
            super.value(v);
        }
    }

    // Memory Map Element.
    public class MME {
        private Map<Integer,ME> places;

        public MME()
        {
            places = new HashMap<>();
        }

        public Map<Integer, ME> rawPlaces() {
            return places;
        }

        /**
         * For a wide read, index holds the high word and index+1 the low word. For example, high 1
         * and low -1 give (1 << 32) | 0xffffffff = 8589934591. A missing index+1 throws Pagefault,
         * and so does a dirty element.
         */
        public Number value(Integer index, boolean wide) throws Pagefault {
            if (! places.containsKey(index))
                throw new Pagefault("Invalid index into object: " + index + ". Valid indices are " + places);
            else if (wide)
            {
                if (! places.containsKey(index + 1))
                    throw new Pagefault();
                else
                    return new Long(((places.get(index).value().longValue() << 32) | (places.get(index + 1).value().longValue() & 0xffffffffL)));
            } else
            {
                return places.get(index).value();
            }
        }

        public void value(Integer index, Number value, boolean wide)
        {
            if (! places.containsKey(index))
                places.put(index,new ME(null));

            // A wide write splits the same way: 0x100000002 stores 1 at index and 2 at index+1.
            // Missing elements are created without a datum.
            if (wide) {
                if (!places.containsKey(index + 1) )
                    places.put(index + 1, new ME(null));
                places.get(index + 1).value((int)value.longValue());
                places.get(index).value(new Integer((int)(value.longValue() >> 32)));
            } else
                places.get(index).value(value);
        }

        public void init(Integer index, Number value, boolean wide) {
            // A clean cell is never overwritten, so the first write to each index wins until
            // clear(). For wide values only index is checked, and index+1 is written only together
            // with it.
            if (places.containsKey(index) && !places.get(index).dirty())
                return;
            else
                this.value(index, value, wide);
        }

        public Set<ME> set(Integer index, Number value, boolean wide)
        {
            Set<ME> res = new HashSet<>();
            // The element at index is created before the wide check, so a failed wide set leaves a
            // new dirty element behind.
            if (! places.containsKey(index))
                places.put(index,new ME(null));

            if (wide) {
                // Wide sets need index+1 to exist already, and the value must be a Long for the
                // cast below.
                if (!places.containsKey(index + 1))
                    throw new IllegalArgumentException("Invalid index into object: " + index);
                places.get(index + 1).set(value.intValue());
                res.add(places.get(index + 1));
                places.get(index).set(new Integer((int)(((Long)value) >> 32)));
            } else {
                places.get(index).set(value);
            }
            res.add(places.get(index));
            // These are the elements whose buffers changed. They still need commit() before they
            // are readable.
            return res;
        }

        public void clear()
        {
            // Keys stay, so indices remain valid, but every read faults until the index is
            // rewritten.
            for (ME me: places.values())
                me.clear();
        }
    }

	// Set of all memports registered with this memory space.
	// Each processing element has its own memport, which physically connects
	// it to a particular MemorySpace. Each MemoryPort in in 1 to 1 correspondence
	// with a Datum from which the data can be read from and to which it can be written.
	// Port-Datum map not necessary for these ports as each port "knows"
	// where it connects.
	private Map<CPort, ME> mem = new HashMap<>();

	// Mapping from varnum to ME
	private Map<Number,Set<MemPort>> lmem = new HashMap<>();
	/**
	 * Keyed by the datum's tagged value. All ports on one varnum share a single element.
	 */
	private Map<Number, ME> lmem_me = new HashMap<>();

    // Location in input/output arrays.
	private Map<Number,Set<MemPort>> smem = new HashMap<>();
	/**
	 * Keyed by d.value(), not the tagged value.
	 */
	private Map<Number, ME> smem_me = new HashMap<>();

    // Object memory, keyed by varcont.
    private Map<Integer, MME> omem_me = new HashMap<>();

    // Note that a varcont may theoretically refer to several varnums. This, however, is invalid Java so we never
    // do that. This means we can "invert" this map and create a bijection.
    private Map<Integer,Integer> varcont_varnum = new HashMap<>();
    /**
     * Filled only by AME on its first write. write_a and read_a resolve varnum to varcont through
     * it.
     */
    private Map<Integer,Integer> varnum_varcont = new HashMap<>();

	// Simulate stack. It is only used for ports
    // which know about its existence.
	private LinkedList<Set<ME>> memstack = new LinkedList<>();
	/**
	 * Holds the last element each port read. commit_memstack uses it to refresh ports.
	 */
	private Map<CPort, ME> memport_mem_stack = new HashMap<>();

	// Ports registered with this memory
	private Set<CPort> pts = new HashSet<>();

	// Tokens associated with this memory by the PE.
    // These map operation tags to memory elements.
	public Map<Long, ME> tokens = new HashMap<>();

    /**
     * Maps a tag to a varnum for object accesses. It is resolved to a varcont only when accessed.
     */
    private Map<Long, Integer> atokens = new HashMap<>();


    private IOFacility commdbg;

    // Sets up the communication debug log when synthesis logging is enabled.
	public Mem(Interval addr, Method method) {
        // Without SYNTHLOG commdbg stays null, and every use of it checks the same flag. If the
        // log file cannot be opened, for example when log/ is missing, output goes to the null
        // stream.
        if (HardGen.SYNTHLOG) {
            try {
                IOManager.get().rmf("commdbg");
                IOManager.get().newout("commdbg", new FileOutputStream("log/" + method.getClassFile().getClassName().replace('/','.') + "-" + method.getSMethodName() + "-" + addr.lbound + "-" + addr.ubound + "-comm"));
                commdbg = IOManager.get().newf("commdbg", "commdbg", "stdin");
            } catch (Exception e) {
                commdbg = IOManager.get().acquiref("nullio", "nullout", "nullin");
            }
        }

        if (HardGen.SYNTHLOG) {
            try {
                // A failure to open the error log is ignored.
                IOManager.get().newout("commerr", new FileOutputStream("log/commerr"));
            } catch (Exception e) { }
        }
    }

    //
	// Memport allocation
	//

	public MemPort alloc_lmem(Datum d) {
		// The first port for a varnum creates the element, and later ports share it. alloc_lmem,
		// alloc_amem and alloc_oamem share lmem, so whichever runs first decides between ME and
		// AME for that varnum.
		Set<MemPort> mm = lmem.get((Integer)d.tagged_value());
		if (mm == null) {
			mm = new HashSet<>();
			lmem.put((Integer)d.tagged_value(), mm);
			ME me = new ME(d);
			lmem_me.put((Integer)d.tagged_value(), me);
		}

		MemPort pt = new MemPort(lmem_me.get((Integer)d.tagged_value()), this);
		mm.add(pt);
		this.mem.put(pt, lmem_me.get((Integer)d.tagged_value()));
		pts.add(pt);
		return pt;
	}

    public MemPort alloc_amem(Datum d) {
        Set<MemPort> mm = lmem.get((Integer)d.tagged_value());
        if (mm == null) {
            mm = new HashSet<>();
            lmem.put((Integer)d.tagged_value(), mm);
            ME me = new AME(d);
            lmem_me.put((Integer)d.tagged_value(), me);
        }

        MemPort pt = new MemPort(lmem_me.get((Integer)d.tagged_value()), this);
        mm.add(pt);
        this.mem.put(pt, lmem_me.get((Integer)d.tagged_value()));
        pts.add(pt);
        return pt;
    }

    public OAMemPort alloc_oamem(Datum d, Integer offset) {
        Set<MemPort> mm = lmem.get((Integer)d.tagged_value());
        if (mm == null) {
            mm = new HashSet<>();
            lmem.put((Integer)d.tagged_value(), mm);
            ME me = new AME(d);
            lmem_me.put((Integer)d.tagged_value(), me);
        }

        OAMemPort pt = new OAMemPort(lmem_me.get((Integer)d.tagged_value()), this, offset);
        mm.add(pt);
        this.mem.put(pt, lmem_me.get((Integer)d.tagged_value()));
        pts.add(pt);
        return pt;
    }

    public MemPort alloc_smem(Datum d) {
        // alloc_smem and alloc_samem share smem, so the first call decides ME or AME.
        Set<MemPort> mm = smem.get((Integer)d.value());
        if (mm == null) {
            mm = new HashSet<>();
            smem.put((Integer)d.value(), mm);
            ME me = new ME(d);
            smem_me.put((Integer)d.value(), me);
        }

        MemPort pt = new MemPort(smem_me.get((Integer)d.value()), this);
        mm.add(pt);
        this.mem.put(pt, smem_me.get((Integer)d.value()));
        pts.add(pt);
        return pt;
    }

    public OAMemPort alloc_samem(Datum d) {
        Set<MemPort> mm = smem.get((Integer)d.value());
        if (mm == null) {
            mm = new HashSet<>();
            smem.put((Integer)d.value(), mm);
            ME me = new AME(d);
            smem_me.put((Integer)d.value(), me);
        }

        OAMemPort pt = new OAMemPort(smem_me.get((Integer)d.value()), this, 0);
        mm.add(pt);
        this.mem.put(pt, smem_me.get((Integer)d.value()));
        pts.add(pt);
        return pt;
    }


    public OMemPort omem_port(boolean wide) {
        // Object ports get no element and no entry in mem. They are only registered in pts.
        OMemPort pt = new OMemPort(this, wide);
        pts.add(pt);
        return pt;
    }

    public OMemPort omem_port(Integer offset, boolean wide) {
        OMemPort pt = new OMemPort(this, offset, wide);
        pts.add(pt);
        return pt;
    }

    public AMemPort amem_port(boolean wide) {
        AMemPort pt = new AMemPort(this, wide);
        pts.add(pt);
        return pt;
    }

    public MME rawMME(Integer varcont) {
        return omem_me.get(varcont);
    }

    public MME omem_get(Integer varcont, OMemPort pt) {
        MME mme = omem_me.get(varcont);
        if (mme == null) {
            // The faulting memory access took place, but the variable hasn't been written (yet).
            // We cant reasonably continue at this point.
            if (varcont_varnum.get(varcont) != null)
                throw new Pagefault("null");
            String err = "No memory element for varcont " + varcont + " Possible values are " + varcont_varnum;
            throw new IllegalArgumentException(err);
        }
        return mme;
    }

	public void reset() {
		// Only lmem elements and object memory are cleared. smem elements, tag bindings and the
		// varcont maps are kept.
		for (ME me : lmem_me.values()) {
			me.clear();
		}
        for (MME me : omem_me.values()) {
            me.clear();
        }
	}

	// Derived memory locations. local variable is registered with a PE,
    // which gets the access tag.
    //
    // The tag is associated with a particular variable number and then
    // with a particular variable content. For example, it can tell
    // the controller that "the next accesses refer to variable
    // number 13 whose varcont is 2847536.
    //
    // The actual data, however, belongs to varcont 2847536
    // which remains in the memory and updated with the appropriate
    // values.
    //
    // MemPorts then access the particular ME corresponding to the
    // tag to ensure that reads can take place when the variable is
    // actually written.
    //
    // OMemPorts access a Map varcont -> Map Index -> ME.
	public void link_tag(Long tag, Integer varnum) {
        // Rebinding an existing tag replaces its element.
        if (!lmem_me.containsKey(varnum))
            throw new IllegalArgumentException("Nfo memory element with varnum " + varnum + " while registering tag " + tag + " " + lmem_me);
		tokens.put(tag, lmem_me.get(varnum));
	}

	public void link_stag(Long tag, Integer varnum) {
        if (!smem_me.containsKey(varnum))
            throw new IllegalArgumentException("No memory element with varnum " + varnum + " while registering tag " + tag);
		tokens.put(tag, smem_me.get(varnum));
	}

    public void link_atag(Long tag, Integer varnum) {
        // No check that varnum exists. write_a and read_a report that at access time.
        atokens.put(tag, varnum);
    }

    public void write_a(Long tag, Integer index, Number data, boolean wide)
    {
        Integer varnum = atokens.get(tag);
        if (varnum == null)
            throw new IllegalArgumentException("No variable associated with tag " + tag);
        // Present only once the AME for this varnum has been written.
        Integer varcont = varnum_varcont.get(varnum);
        if (varcont == null)
            throw new IllegalArgumentException("Variable " + varnum + " has never been written (Operation tag " + tag + ")");
        MME mme = omem_me.get(varcont);
        // Object memory for a varcont is created lazily on its first write.
        if (mme == null)
        {
            mme = new MME();
            omem_me.put(varcont,mme);
        }
        if (HardGen.SYNTHLOG)
            commdbg.printf("%4d: writing. varnum = %8d | varcont = %8d | index = %8d | value = %20s : %20s\n", tag, varnum, varcont, index, new Long(data.longValue()), Double.longBitsToDouble(data.longValue()));
        // Through init, the first write to each index wins until reset().
        mme.init(index, data, wide);
    }

    public Number read_a(Long tag, Integer index, boolean wide)
    {
        Integer varnum = atokens.get(tag);
        if (varnum == null)
            throw new IllegalArgumentException("No variable associated with tag " + tag);
        Integer varcont = varnum_varcont.get(varnum);
        if (varcont == null)
            throw new IllegalArgumentException("Variable " + varnum + " has never been written (Operation tag " + tag + ")");
        MME mme = omem_me.get(varcont);
        if (mme == null) {
            throw new IllegalArgumentException("No memory element associated with tag " + tag);
        }
        Number res = null;
        try {
            res = mme.value(index, wide);
        } catch (Pagefault e) {
            // Prints the context, then rethrows the same Pagefault.
            System.out.println("Exception: tag: " + tag + " varcont: " + varcont + " varnum: " + varnum);
            System.out.println();
            throw e;
        }

        if (HardGen.SYNTHLOG)
            commdbg.printf("%4d: reading. varnum = %8d | varcont = %8d | index = %8d | value = %20s : %20s\n", tag, varnum, varcont, index, new Long(res.longValue()), Double.longBitsToDouble(res.longValue()));
        return res;
    }

	// Write a piece of data.
	// Memory elements are returned, so PEs know that the memory cell they wrote
	// to was the same cell the datum requested.
	public ME write(Long tag, Number data)
    {
		ME me = tokens.get(tag);
		if (me == null) {
            throw new IllegalArgumentException("No memory element associated with tag " + tag);
		}

		// Only the first write to a dirty element takes effect. Later writes are dropped but still
		// logged, and the element is returned either way.
		if (me.dirty)
			me.value(data);

        if (HardGen.SYNTHLOG)
            commdbg.printf("%4d: writing. value = %20s : %20s\n", tag, new Long(data.longValue()), Double.longBitsToDouble(data.longValue()));
		return me;
	}

	// Read from a memory element.
	public Number read(Long tag) {
		ME me = tokens.get(tag);
		if (me == null) {
            throw new IllegalArgumentException("No memory element associated with tag " + tag);
		}
		Number res;
		try {
			res = me.value();
		} catch (Pagefault e) {
            // An unwritten cell surfaces to callers as an argument error rather than a Pagefault.
            throw new IllegalArgumentException("Memory element associated with tag " + tag + " not initialised");
		}

        if (HardGen.SYNTHLOG)
	        commdbg.printf("%4d: reading. value = %20s : %20s\n", tag, new Long(res.longValue()), Double.longBitsToDouble(res.longValue()));
		return res;
	}

	// Memory stack.

	public void push_memstack() {
		// A frame must be pushed before any written_cell or commit, because peek on an empty stack
		// returns null.
		memstack.push(new HashSet<ME>());
	}

	public void pop_memstack() {
		// LinkedList.pop throws NoSuchElementException on an empty stack.
		memstack.pop();
	}

	public void commit_memstack_simple()
    {
        // Commits but keeps the frame and refreshes no ports.
        for (ME me: memstack.peek())
            me.commit();
    }

	public void commit_memstack() {
        // Commit comes first so that update() below reads the new values.
        for (ME me: memstack.peek())
            me.commit();

		// Only ports whose last-read element was written in this frame are refreshed.
		for (CPort pt : memport_mem_stack.keySet())
            if (memstack.peek().contains(memport_mem_stack.get(pt)))
                pt.update();

		// Replaces the top frame with an empty one. Stack depth is unchanged.
		pop_memstack();
		push_memstack();
	}

	public void written_cell(ME me) {
		// Duplicates collapse in the set, so each element is committed once.
		memstack.peek().add(me);
	}

	public void used_cell(ME me, CPort pt) {
		// Only the last element per port is kept.
		memport_mem_stack.put(pt, me);
	}


	public void omem_me()
    {
    }

	// Registered ports.
	public Set<CPort> ports() {
		return pts;
	}

	public String print_mem() {
        Formatter f = new Formatter();
        try {
            f.format("\nRegistered mapping of tags to memory\n");
            for (Long tag : tokens.keySet()) {
                f.format("TAG %2d \u2192 %s ", tag, tokens.get(tag));
                try {
                    // A dirty element throws Pagefault, so its value and buffer are left out of
                    // the line.
                    f.format("Value: %d buf: %d", tokens.get(tag).value(), tokens.get(tag).buf);
                } catch (Pagefault p) {

                }
                f.format("\n");
            }
            return f.toString();
        } finally {
            f.close();
        }
    }
}
