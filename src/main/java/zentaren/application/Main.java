package zentaren.application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import zentaren.communication.Core;
import zentaren.debugger.DebugControllerSingleton;

/**
 * The start of the simulator: a command shell reading one command a line from standard input.
 */
public class Main {
    private static class HelpCmd extends CliCommand {
	public HelpCmd() {
	    super("help", IOManager.stdio());
	    // Registering in the constructor makes the command reachable, so init only has to create
	    // it.
	    cd().register(this);
	}

	public Boolean run(Object... args) {
	    if (args.length == 0) {
		for (CliCommand cmd : cd().list_cmds()) {
		    iof().printf("  %s%s\n", cmd, cmd.usage().equals("") ? "" : " - " + cmd.usage());
		}
	    }
	    else {
		// Only the first argument is looked up; any further words are ignored.
		iof().printf("%s\n", cd().help((String)args[0]));
	    }
	    return true;
	}

	public String usage() {
	    return "Lists the commands, or prints the help of one: help [COMMAND]";
	}
    }

    private static class QuitCmd extends CliCommand {
	public QuitCmd() {
	    super("quit", IOManager.stdio());
	    cd().register(this);
	}

	public Boolean run(Object... args) {
	    DebugControllerSingleton.shutdown();
	    // System.exit does not return, so the value is never seen.
	    System.exit(0);
	    return true;
	}

	public String usage() {
	    return "Ends the simulator";
	}
    }

    public static void main(String[] args) throws IOException {
	init();
	shell(new BufferedReader(new InputStreamReader(System.in)));
	// Reached when standard input ends; the debugger is shut down as quit does.
	DebugControllerSingleton.shutdown();
    }

    /**
     * Creates the I/O facilities, the simulator core and the shell's commands
     */
    public static Core init() {
	// Done first, because Core and the commands take their facility from IOManager.
	IOManager.get();
	Core c = new Core();
	new HelpCmd();
	new QuitCmd();
	return c;
    }

    /**
     * Dispatches each line read to its command, until the end of the input
     */
    public static void shell(BufferedReader in) throws IOException {
	String line;
	while ((line = in.readLine()) != null) {
	    // trim keeps leading blanks from giving an empty first word; an empty line still yields
	    // [""], which is skipped below.
	    String[] words = line.trim().split("\\s+");
	    if (words[0].equals("") || words[0].startsWith("#")) {
		continue;
	    }
	    try {
		// The remaining words are the arguments; a line with only the command passes an empty
		// array.
		CliCommand.cd().dispatch(words[0], (Object[])Arrays.copyOfRange(words, 1, words.length));
	    }
	    catch (IllegalArgumentException e) {
		// A bad command or argument is reported and the shell reads on; any other exception ends
		// the shell.
		IOManager.stdio().printf("%s\n", e.getMessage());
	    }
	}
    }
}
