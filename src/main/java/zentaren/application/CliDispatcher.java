/*
 * Maps command names to command objects, keyed by each command's toString(). A later registration
 * under the same name replaces the earlier one. get throws IllegalArgumentException for an unknown
 * name, and dispatch, usage and help all go through it. list_cmds returns a copy sorted by name.
 */
package zentaren.application;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The CLI Dispatcher wraps a simple map.
 *
 */
public class CliDispatcher {
    private Map<String, CliCommand> commands;

    public CliDispatcher() {
	commands = new HashMap<String, CliCommand>();
    }

    public void register(CliCommand cmd) {
	commands.put(cmd.toString(), cmd);
    }

    public CliCommand get(String cmdstr) throws IllegalArgumentException {
	CliCommand cmd = commands.get(cmdstr);
	if (cmd == null) {
	    throw new IllegalArgumentException ("Command \"" + cmdstr + "\" not found.");
	}
	else {
	    return cmd;
	}
    }

    public Boolean dispatch(String cmdstr, Object... args) {
	CliCommand cmd = this.get(cmdstr);
	return cmd.run(args);
    }

    public Set<String> list_cmdstr() {
	// Returns the map's live key view, not a copy.
	return commands.keySet();
    }

    public Collection<CliCommand> list_cmds() {
	return (new TreeSet<CliCommand> (commands.values()));
    }

    public String usage(String cmdstr) {
	return this.get(cmdstr).usage();
    }

    public String help(String cmdstr) {
	return this.get(cmdstr).help();
    } 
}
