package zentaren.application;

/**
 * Common abstract base class for all CLI commands.
 *
 */
public abstract class CliCommand implements Comparable<CliCommand> {
    /**
     * The holder class gives lazy, thread-safe creation of the single global dispatcher through
     * class-loading rules.
     */
    private static class DispatcherHolder {
	public static final CliDispatcher instance = new CliDispatcher();
    }
    private String cmdstr;
    private IOFacility iof;

    /**
     * Without a facility, a new IOFacility is used.
     */
    public CliCommand(String cmdstr) throws AssertionError {
	this(cmdstr, new IOFacility());
    }

    /**
     * The command string is the key used by dispatchers and for sorting, so null is rejected.
     */
    public CliCommand(String cmdstr, IOFacility iof) throws AssertionError {
    	this.iof = iof;
	if((null == cmdstr) || (cmdstr == "")) {
	    throw new AssertionError("Command string must not be NULL or empty");
	}
	else {
	    this.cmdstr = cmdstr;
	}
    }

    public void set_iof(IOFacility iof) {  //FIXME: can we change to another IO facility automatically while running? 
    	this.iof = iof;
    }
    
    public String toString() {
	return cmdstr;
    }

    public abstract Boolean run(Object... args);

    public String usage() { return ""; }

    public String help() { return usage(); }

    /**
     * Commands are ordered by command string. TreeSet in list_cmds relies on this, so equal
     * strings collapse.
     */
    public int compareTo(CliCommand o) {
	return cmdstr.compareTo(o.toString());
    }
    
    public IOFacility iof() { return iof; }	/* Used for output, e.g. to dump -- may not be changed during runtime */

    public static CliDispatcher cd(){ return DispatcherHolder.instance;}

}
