/*
 * A stand-in for the client of the remote CGRA debugger, the IDE plug-in, which is not in this tree;
 * written from the callers in zentaren.debugger (DebugControllerSingleton, DebugServer, DebugClientCallback).
 *
 *   java -cp target/classes:target/stubs DebugClient PORT [BREAKPOINT...]
 *
 * It listens on localhost:PORT for a simulator started with -Dzentaren.debugger.port=PORT, receives its
 * DebugServer stub and sends back its own DebugClientCallback stub. A BREAKPOINT is a GlobalBreakpointType
 * (BREAK_SYNTHESIS, BREAK_STEP_ZERO, BREAK_EACH_STEP, BREAK_ON_HALT) or CGRA:STEP, a breakpoint at one
 * configuration step of one CGRA; those are set when the CGRA is synthesized. On each break it prints the
 * simulator state, the configuration and the step state of each CGRA, then continues. It ends when the
 * simulator does.
 */
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import zentaren.debugger.BreakReason;
import zentaren.debugger.CGRABreakpoint;
import zentaren.debugger.DebugClientCallback;
import zentaren.debugger.DebugServer;
import zentaren.debugger.GlobalBreakpointType;
import zentaren.debugger.model.CGRAConfiguration;
import zentaren.debugger.model.CGRAStepState;
import zentaren.debugger.model.CGRASummary;
import zentaren.debugger.model.Instruction;
import zentaren.debugger.model.Loop;
import zentaren.debugger.model.MemoryElementState;
import zentaren.debugger.model.MemoryPortState;
import zentaren.debugger.model.ProcessingElementState;

public class DebugClient implements DebugClientCallback {
	private static DebugServer server;
	private static final Set<GlobalBreakpointType> global = EnumSet.noneOf(GlobalBreakpointType.class);
	private static final List<CGRABreakpoint> steps = new ArrayList<CGRABreakpoint>();
	private static final BlockingQueue<BreakReason> breaks = new LinkedBlockingQueue<BreakReason>();

	public void onInitialize() throws RemoteException {
		Set<GlobalBreakpointType> set = EnumSet.copyOf(global);
		if (!steps.isEmpty())
			set.add(GlobalBreakpointType.BREAK_SYNTHESIS);
		server.setGlobalBreakpoints(set);
	}

	/** runs on the simulator's thread: the break is shown and continued on the client's main thread */
	public void onBreak(BreakReason reason) {
		breaks.add(reason);
	}

	public boolean isAlive() {
		return true;
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		for (int i = 1; i < args.length; i++) {
			if (args[i].contains(":")) {
				CGRABreakpoint b = new CGRABreakpoint();
				b.setCgraId(Integer.parseInt(args[i].split(":")[0]));
				b.setConfigurationStep(Integer.parseInt(args[i].split(":")[1]));
				b.setEnabled(true);
				steps.add(b);
			} else {
				global.add(GlobalBreakpointType.valueOf(args[i]));
			}
		}
		try (ServerSocket listener = new ServerSocket(Integer.parseInt(args[0]), 1, InetAddress.getLoopbackAddress())) {
			System.out.println("waiting for the simulator on port " + listener.getLocalPort());
			try (Socket s = listener.accept()) {
				server = (DebugServer) new ObjectInputStream(s.getInputStream()).readObject();
				ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
				out.writeObject(UnicastRemoteObject.exportObject(new DebugClient(), 0));
				out.flush();
			}
		}
		while (true) {
			BreakReason reason = breaks.poll(1, TimeUnit.SECONDS);
			try {
				if (reason == null) {
					server.getSimulatorState(); // is the simulator still there?
					continue;
				}
				try {
					show(reason);
				} catch (ServerException e) {
					System.out.println("error: " + e.getCause().getMessage());
				}
				server.continueExecution();
			} catch (ServerException e) {
				System.out.println("error: " + e.getCause().getMessage());
			} catch (RemoteException e) {
				break;
			}
		}
		System.out.println("simulator ended");
		System.exit(0);
	}

	private static void show(BreakReason reason) throws RemoteException {
		List<CGRASummary> cgras = server.getSimulatorState().getCGRASummaries();
		if (reason == BreakReason.SYNTHESIS && !steps.isEmpty()) {
			List<CGRABreakpoint> known = new ArrayList<CGRABreakpoint>();
			for (CGRABreakpoint b : steps)
				for (CGRASummary c : cgras)
					if (c.getId() == b.getCgraId())
						known.add(b);
			server.setCGRABreakpoints(known);
			if (!global.contains(GlobalBreakpointType.BREAK_SYNTHESIS))
				return;
		}
		System.out.println("break " + reason);
		for (CGRASummary c : cgras) {
			System.out.println("cgra " + c.getId() + ": configuration step " + c.getConfigurationStep()
					+ ", chronological step " + c.getChronologicalStep() + ", SFU " + c.getSfuState());
			CGRAConfiguration conf = server.getCGRAConfiguration(c.getId());
			System.out.println("  PEs " + conf.getProcessingElements() + ", " + conf.getSteps() + " steps");
			TreeMap<Integer, List<String>> perStep = new TreeMap<Integer, List<String>>();
			for (Instruction i : conf.getInstructions()) {
				perStep.computeIfAbsent(i.getStep(), k -> new ArrayList<String>()).add(
						i.getProcessingElement() + " " + i + " @" + i.getPosition());
			}
			for (int step : perStep.keySet())
				System.out.println("  step " + step + ": " + String.join(", ", perStep.get(step)));
			for (Loop l : conf.getLoops())
				System.out.println("  loop " + l.getStart() + " to " + l.getEnd() + ", control port " + l.getControlPortId());
			CGRAStepState state = server.getCGRAStepState(c.getId());
			System.out.println("  state " + state);
			for (ProcessingElementState pe : state.getProcessingelementStates())
				System.out.println("    " + pe.getPeLabel() + " " + pe.getInstructionLabel() + " in " + pe.getReceivePorts()
						+ (pe.getSendPortState() == null ? "" : " out " + pe.getSendPortState()));
			for (MemoryPortState mp : state.getMpStates()) {
				StringBuilder sb = new StringBuilder("    memory " + mp.getMemoryEntityId() + " ports " + mp.getPortId() + ":");
				for (MemoryElementState me : mp.getMemoryElementStates())
					sb.append(" " + me.getEntityId() + "=" + (me.getFullValueBits() == null ? "?" : me.getFullValueBits())
							+ (me.getBufferBits() == null ? "" : " buffer " + me.getBufferBits()) + (me.isDirty() ? " dirty" : ""));
				System.out.println(sb);
			}
		}
	}
}
