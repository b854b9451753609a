/*
 * A command that owns its own dispatcher of sub-commands and routes calls to them by name through
 * dispatch. Every instance gets a help sub-command as soon as it is built. help() lists the
 * command's usage followed by the usage of each sub-command, sorted by name.
 */
package zentaren.application;

import java.util.Iterator;

public abstract class ComplexCliCmd extends CliCommand {

    private CliDispatcher pcd;

    private class HelpCmd extends CliCommand {
        	public HelpCmd() {
        	    super("help", ComplexCliCmd.this.iof());
        	    ComplexCliCmd.this.pcd.register(this);
        	}

        	public Boolean run(Object... args) {
        	    iof().printf("\n");
        	    if(args.length == 0) {
        		iof().printf("  %s\n", ComplexCliCmd.this.help());
        		iof().printf("\n");
        		return true;
        	    }
        	    for(int n = 0; n < args.length; n++) {
        		String cmdstr = (String)args[n];
        		// An unknown name makes the sub-dispatcher throw IllegalArgumentException, which
        		// propagates to the caller.
        		iof().printf("  %s - %s\n", cmdstr, ComplexCliCmd.this.pcd.help(cmdstr));
        	    }
        	    iof().printf("\n");
        	    return true;
        	}

        	@Override
        	public String usage() {
        	    return "help - prints a detailed help message to a sub-command";
        	}
        }
    
    public ComplexCliCmd(String cmdstr) throws AssertionError {
	this(cmdstr, IOManager.get().getf("stdio"));
    }

    public ComplexCliCmd(String cmdstr, IOFacility iof) throws AssertionError {
	super(cmdstr, iof);

	// The dispatcher must exist before HelpCmd is created, because the HelpCmd constructor
	// registers itself with it.
	pcd = new CliDispatcher();
	new HelpCmd();
    }

    public void register(CliCommand cmd) {
	pcd.register(cmd);
    }

    public Boolean dispatch(String cmdstr, Object... args) {
	return pcd.dispatch(cmdstr, args);
    }

    public CliDispatcher ccd() {
	return pcd;
    }

    public String help() {
	Iterator<CliCommand> it = ccd().list_cmds().iterator();
	String usg = toString() + " - " + usage() + "\n\n  Sub commands:";
	while(it.hasNext()){
	    String u = it.next().usage();
	    // Leaves out sub-commands whose usage is the empty literal that the base class returns.
	    if (u != "") {
		usg += "\n  " + u;
	    }
	}
	return usg;
    }

}
