/*
 * Static consistency checks on a built CGRAConfiguration. One check confirms that every link's
 * send and receive port belongs to some listed instruction. The other confirms that every
 * instruction reached through a link is in the instruction list. Each problem is logged as severe
 * and makes the result false.
 */
package zentaren.debugger;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import zentaren.debugger.model.CGRAConfiguration;
import zentaren.debugger.model.Instruction;
import zentaren.debugger.model.Link;
import zentaren.debugger.model.ReceivePort;
import zentaren.debugger.model.SendPort;

class CGRAConfigurationCheck {

    private static final Logger log = LogUtil.getConfiguredLogger(CGRAConfigurationCheck.class);

    /**
     * Private constructor: the class is used only through its static methods.
     */
    private CGRAConfigurationCheck() {
    }

    public static boolean doSanityCheck(CGRAConfiguration configuration) {
        // The && short-circuits, so the port check runs only when the instruction check passed.
        return sanityCheckInstructions(configuration) && sanityCheckPorts(configuration);
    }

    /**
     * Gathers the ports of all instructions first, then tests each link's two ends against them.
     * The loop keeps going after a miss, so every missing port is logged, not just the first.
     */
    private static boolean sanityCheckInstructions(CGRAConfiguration configuration) {
        Set<SendPort> instructionSendPorts = new HashSet<SendPort>();
        Set<ReceivePort> instructionReceivePorts = new HashSet<ReceivePort>();
        for (Instruction instruction : configuration.getInstructions()) {
            instructionSendPorts.add(instruction.getSendPort());
            instructionReceivePorts.addAll(instruction.getReceivePorts());
        }
        boolean success = true;
        for (Link link : configuration.getLinks()) {
            SendPort sender = link.getSendPort();
            if (!instructionSendPorts.contains(sender)) {
                LogUtil.logSevere(log, "Sanity check Error: Send Port {0} was not found in any Instruction", sender.getPort());
                success = false;
            }
            ReceivePort receiver = link.getReceivePort();
            if (!instructionReceivePorts.contains(receiver)) {
                LogUtil.logSevere(log, "Sanity check Error: Receive Port {0} was not found in any Instruction", receiver.getPort());
                success = false;
            }
        }
        return success;
    }

    private static boolean sanityCheckPorts(CGRAConfiguration configuration) {
        // A set, so an instruction reached by many links is checked and logged only once.
        Set<Instruction> instructionsInPorts = new HashSet<Instruction>();
        for (Link link : configuration.getLinks()) {
            instructionsInPorts.add(link.getSendPort().getInstruction());
            instructionsInPorts.add(link.getReceivePort().getInstruction());
        }
        boolean success = true;
        for (Instruction instructionInPort : instructionsInPorts) {
            if (!configuration.getInstructions().contains(instructionInPort)) {
                LogUtil.logSevere(log, "Sanity check Error: Instruction {0} : {1} missing in instruction list.", instructionInPort.getPosition(), instructionInPort.getLabel());
                success = false;
            }
        }
        return success;
    }
}
