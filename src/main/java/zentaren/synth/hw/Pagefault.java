package zentaren.synth.hw;

/**
 * Pagefault thrown whenever a record is accessed
 * not cached, but present in memory.
 *
 */
public class Pagefault extends RuntimeException{
	/**
	 * Unchecked, so declaring it in throws clauses is optional for callers.
	 */
	private static final long serialVersionUID = 5861012792404609138L;
	/**
	 * link to record info for start_up load
	 */
	Mem.ME me;
	
	/**
	 * Ctor for a new PF without link
	 */
	public Pagefault() {
		// No record is linked; callers of me() must handle null.
		me=null;
	}
	
	/**
	 * Ctor for a new PF
	 * @param me link
	 */
	public Pagefault(Mem.ME me){
		this.me=me;
	}

	/**
	 * Ctor for a new PF
	 * @param message message
	 */
	public Pagefault(String message) {
		super(message);
		me=null;
	}

	/**
	 * gets this pages link to its record
	 * @return associated ME
	 */
	public Mem.ME me() {
		return me;
	}
}
