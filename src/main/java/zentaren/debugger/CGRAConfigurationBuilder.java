/*
 * Turns a synthesized CGRA's per-step PE functions into a debugger CGRAConfiguration of
 * instructions, ports, links, loops and a row layout. build() runs its passes in a fixed order.
 * First each PE function becomes an instruction, and its mux inputs become pseudo-instructions
 * with negative positions; this pass fills maps of send ports and receive ports keyed by CPort
 * instance id and collects every CPort it meets. Later passes copy loops, link each send port to
 * all receive ports with the same id, resolve control and constant ports, and give muxes sub-rows
 * within their step. The result is sanity-checked; a failure is only logged.
 */
package zentaren.debugger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import zentaren.components.NewSFU;
import zentaren.debugger.model.CGRAConfiguration;
import zentaren.debugger.model.Instruction;
import zentaren.debugger.model.Link;
import zentaren.debugger.model.Loop;
import zentaren.debugger.model.Port;
import zentaren.debugger.model.ProcessingElement;
import zentaren.debugger.model.ReceivePort;
import zentaren.debugger.model.SendPort;
import zentaren.synth.Interval;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.ConstPort;
import zentaren.synth.hw.ControllablePort;
import zentaren.synth.hw.MemPort;
import zentaren.synth.hw.Mux;
import zentaren.synth.hw.PE;
import zentaren.synth.model.I;

public class CGRAConfigurationBuilder {

    private final Logger log = LogUtil.getConfiguredLogger(CGRAConfigurationBuilder.class);
    private final CGRA cgra;
    private final CGRAConfiguration configuration;
    /**
     * Sender per CPort instance id; a later put for the same id replaces the earlier one, so each
     * id keeps at most one sender when links are built.
     */
    private Map<Integer, SendPort> sendPorts = new HashMap<Integer, SendPort>();
    /**
     * All receivers of a CPort instance id in discovery order; one id may feed several
     * instructions and muxes.
     */
    private Map<Integer, List<ReceivePort>> receivePorts = new HashMap<Integer, List<ReceivePort>>();
    /**
     * Every CPort met as a PE input, mux input or PE output, in insertion order;
     * transformSpecialPorts walks this set after linking.
     */
    private Set<CPort> allCPorts = new LinkedHashSet<CPort>();
    /**
     * Counts down from -1, so the first mux pseudo-instruction gets position -1, the second -2,
     * and so on.
     */
    private int nextFreeMuxAddress = -1;
    /**
     * One pseudo-instruction per mux instance id, so a mux read by several PE instructions is
     * emitted only once.
     */
    private Map<Integer, Instruction> muxPseudoInstructions = new HashMap<Integer, Instruction>();
    /**
     * Maps each mux pseudo-instruction to the PE instruction whose sub-rows it takes;
     * finalizeMuxesPerStep looks up the parent of every mux here.
     */
    private Map<Instruction, Instruction> muxParents = new HashMap<Instruction, Instruction>();

    public CGRAConfigurationBuilder(NewSFU newSFU) {
        this.cgra = newSFU.getCGRA();
        this.configuration = new CGRAConfiguration(newSFU.getID());
    }

    public CGRAConfigurationBuilder setByteCodeDump(String byteCodeDump) {
        configuration.setByteCodeDump(byteCodeDump);
        return this;
    }

    /**
     * The order matters. Linking needs every send and receive port from the first pass, the
     * special-port pass reads the finished maps and links, and the mux layout needs each mux's
     * final step.
     */
    public CGRAConfiguration build() {
        transformProcessingElements();
        transformLoops();
        finalizeLinks();
        transformSpecialPorts();
        finalizeMuxesPerStep();

        Collections.sort(configuration.getProcessingElements());
        // A failed check is only logged; the configuration is returned either way.
        if (!CGRAConfigurationCheck.doSanityCheck(configuration)) {
            LogUtil.logSevere(log, "SanityCheck in CGRAConfigurationBuilder failed.");
        }
        return this.configuration;
    }

    /**
     * Tries every state step from 0 to stateCount-1 for every PE. A step with a null function
     * starts no instruction, so each instruction appears only at the step where it begins.
     */
    private void transformProcessingElements() {
        for (PE pe : cgra.getPEs()) {
            ProcessingElement processingElement = new ProcessingElement(pe.id);
            configuration.addProcessingElement(processingElement);
            for (int step = 0; step < cgra.getStateCount().intValue(); step++) {
                I function = pe.function(step);
                if (function == null) {
                    continue;
                }
                transformInstruction(pe, processingElement, step, function);
            }
        }
    }

    /**
     * Duration is the PE length plus one, so a function at step 3 with length 2 covers steps 3, 4
     * and 5. The position is the address of the creator of that step's datum. Sub-row 0 is
     * provisional; finalizeMuxesPerStep overwrites it.
     */
    private void transformInstruction(PE pe, ProcessingElement processingElement, int step, I function) {
        Instruction peInstruction = new Instruction();
        peInstruction.setLabel(function.toString());
        peInstruction.setStep(step);
        peInstruction.setDuration(pe.length(step).intValue() + 1);
        Integer address = pe.datum(step).creator().addr();
        peInstruction.setPosition(address);
        peInstruction.setSubRow(0);
        peInstruction.setPseudo(false);
        peInstruction.setProcessingElement(processingElement);
        transformReceivers(pe, processingElement, step, peInstruction);
        transformSender(pe, step, peInstruction);
        configuration.addInstruction(peInstruction);
    }

    /**
     * A null input map leaves the instruction with no receive ports. Every input, a mux included,
     * gets a ReceivePort under its own instance id. A mux also gets a pseudo-instruction whose
     * send port carries that same id, so finalizeLinks later links mux to PE.
     */
    private void transformReceivers(PE pe, ProcessingElement processingElement, int step, Instruction peInstruction) {
        Map<Integer, CPort> receivers = pe.inputs(step);
        if (receivers == null) {
            return;
        }
        for (CPort receiveCPort : receivers.values()) {
            allCPorts.add(receiveCPort);
            if (receiveCPort instanceof Mux) {
                Mux mux = (Mux) receiveCPort;
                transformMux(processingElement, step, mux, peInstruction);
            }
            int portId = receiveCPort.instanceId;
            ReceivePort receivePort = new ReceivePort(peInstruction, portId, receiveCPort.getClass().getSimpleName());
            retrieveMemoryElementId(receiveCPort, receivePort);
            peInstruction.addReceivePort(receivePort);
            addReceivePort(portId, receivePort);
        }
    }

    /**
     * The first use of a mux creates its pseudo-instruction. A later use only moves it to an
     * earlier step, together with that step's PE and parent. For example, a mux first seen at step
     * 5 and then at step 2 ends at step 2, parented to the step-2 instruction.
     */
    private void transformMux(ProcessingElement processingElement, int step, Mux mux, Instruction peInstruction) {
        if (muxPseudoInstructions.containsKey(mux.instanceId)) {
            //mux instruction already exists.
            Instruction muxInstruction = muxPseudoInstructions.get(mux.instanceId);
            //check if we have to change the step where to put the mux.
            if (step < muxInstruction.getStep()) {
                muxInstruction.setStep(step);
                muxInstruction.setProcessingElement(processingElement);
                muxParents.put(muxInstruction, peInstruction);
            }
            return;
        }
        Instruction muxInstruction = new Instruction();
        muxInstruction.setLabel("MUX " + mux.instanceId);
        muxInstruction.setStep(step);
        //Muxes only have a duration of 1.
        muxInstruction.setDuration(1);
        //Pseudo-instructions for muxes get negative positions.
        muxInstruction.setPosition(nextFreeMuxAddress--);
        muxInstruction.setProcessingElement(processingElement);
        muxInstruction.setPseudo(true);
        // Registered under the mux id so the PE's ReceivePort with the same id is linked to it.
        SendPort sendPort = new SendPort(muxInstruction, mux.instanceId, mux.getClass().getSimpleName());
        muxInstruction.setSendPort(sendPort);
        sendPorts.put(mux.instanceId, sendPort);
        // Both mux inputs become receivers of the pseudo-instruction, which lets their senders
        // link into the mux.
        transformMuxReceivePort(mux, muxInstruction, mux.getLport());
        transformMuxReceivePort(mux, muxInstruction, mux.getRport());
        muxParents.put(muxInstruction, peInstruction);
        muxPseudoInstructions.put(mux.instanceId, muxInstruction);
        configuration.addInstruction(muxInstruction);
    }

    private void transformMuxReceivePort(Mux mux, Instruction muxInstruction, CPort receivePort) {
        allCPorts.add(receivePort);
        ReceivePort receiver = new ReceivePort(muxInstruction, receivePort.instanceId, receivePort.getClass().getSimpleName());
        muxInstruction.addReceivePort(receiver);
        retrieveMemoryElementId(receivePort, receiver);
        addReceivePort(receivePort.instanceId, receiver);
    }

    /**
     * Creates the list for a port id the first time that id is seen.
     */
    private void addReceivePort(int portId, ReceivePort receivePort) {
        List<ReceivePort> ports = receivePorts.get(portId);
        if (ports == null) {
            ports = new LinkedList<ReceivePort>();
            receivePorts.put(portId, ports);
        }
        ports.add(receivePort);
    }

    /**
     * The output is read at the step where the instruction finishes: step 3 with length 2 reads
     * output(5). A missing output throws and aborts build.
     */
    private void transformSender(PE pe, int step, Instruction peInstruction) {
        CPort sendCPort = pe.output(step + pe.length(step).intValue());
        if (sendCPort == null) {
            throw new RuntimeException("Sending port must not be null!");
        }
        allCPorts.add(sendCPort);
        int portId = sendCPort.instanceId;
        SendPort sendPort = new SendPort(peInstruction, portId, sendCPort.getClass().getSimpleName());
        retrieveMemoryElementId(sendCPort, sendPort);
        peInstruction.setSendPort(sendPort);
        sendPorts.put(portId, sendPort);
    }

    /**
     * For a controllable port with a controller, the controller's send port is told which send
     * port it controls. Ports that have no sender of their own are skipped. Each ConstPort pushes
     * its value to every receiver registered under its id.
     */
    private void transformSpecialPorts() {
        for (CPort cPort : allCPorts) {
            if (cPort instanceof ControllablePort) {
                CPort controller = ((ControllablePort) cPort).getControl();
                if (controller != null) {
                    Port controlPort = sendPorts.get(controller.instanceId);
                    Port controlledPort = sendPorts.get(cPort.instanceId);
                    if (controlledPort == null) {
                        continue;
                    }
                    controlPort.addControlledPort(controlledPort);
                    // for easier backwards navigation, saving the controlling instruction.
                    if (cPort instanceof Mux) {
                        // Only mux pseudo-instructions record their controlling instruction.
                        controlledPort.getInstruction().setController(controlPort.getInstruction());
                    }
                }
            }
            if (cPort instanceof ConstPort) {
                Number constValue = ((ConstPort) cPort).value();
                for (Port receivePort : receivePorts.get(cPort.instanceId)) {
                    // TODO: Add a ConstPortValueHolder? and check if the constants become the same over multiple steps.
                    receivePort.setRawConstantValue(constValue);
                }
            }
        }
    }

    private void transformLoops() {
        // Each loop-controller interval becomes a Loop with the interval's lower and upper bounds.
        // The per-interval set is a HashSet, so when it holds several ports, which one comes first
        // is not fixed.
        for (Map.Entry<Interval, HashSet<CPort>> loopEntry : cgra.getLoopcontrollers().entrySet()) {
            Interval interval = loopEntry.getKey();
            //only the first controlling port is used.
            int controlPortId = loopEntry.getValue().iterator().next().instanceId;
            Loop loop = new Loop(interval.lbound, interval.ubound, controlPortId);
            configuration.addLoop(loop);
        }
    }

    /**
     * Creates one Link per receiver of each sending port id, and registers it on both ends and in
     * the configuration. Senders without receivers get no links, and receivers whose id has no
     * sender stay unlinked.
     */
    private void finalizeLinks() {
        // Finish Link creation
        for (int portId : sendPorts.keySet()) {
            SendPort sendPort = sendPorts.get(portId);
            List<ReceivePort> receivers = receivePorts.get(portId);
            if (sendPort == null || receivers == null) {
                continue;
            }
            for (ReceivePort receivePort : receivers) {
                Link link = new Link(sendPort, receivePort);
                link.getSendPort().addLink(link);
                link.getReceivePort().setLink(link);
                configuration.addLink(link);
            }
        }
    }

    /**
     * Requires every mux step to lie in 0 to getSteps()-1, or the per-step list lookup returns
     * null. Muxes sharing a parent stack up. For example, two muxes at step 4 with one parent get
     * sub-rows 0 and 1, the parent's counter reaches 2, and muxesPerStep(4) becomes 2. That step's
     * normal instructions are then put in sub-row 2.
     */
    private void finalizeMuxesPerStep() {
        //Muxes of a step take sub-rows of their parent instruction's step;
        //the normal instruction row of that step is placed below all of them.
        Map<Integer, List<Instruction>> muxesPerStep = new LinkedHashMap<Integer, List<Instruction>>();
        for (int step = 0; step < configuration.getSteps(); step++) {
            muxesPerStep.put(step, new ArrayList<Instruction>());
        }
        for (Instruction mux : muxPseudoInstructions.values()) {
            muxesPerStep.get(mux.getStep()).add(mux);
        }

        for (int step = 0; step < configuration.getSteps(); step++) {
            // Starting at 0 gives steps without muxes an entry, and the maximum over all parents
            // of that step is kept.
            configuration.setMuxesPerStep(step, 0);
            for (Instruction mux : muxesPerStep.get(step)) {
                Instruction muxParent = muxParents.get(mux);
                int subRow = muxParent.getSubRow();
                mux.setSubRow(subRow);
                subRow++;
                muxParent.setSubRow(subRow);
                if (subRow > configuration.getMuxesPerStep(step)) {
                    configuration.setMuxesPerStep(step, subRow);
                }
            }
        }

        // Now the normal instructions may be placed
        for (Instruction instruction : configuration.getInstructions()) {
            // Parents' counters from the loop above are overwritten here, so every normal
            // instruction of a step shares the same row below all of that step's muxes.
            if (!instruction.isPseudo()) {
                int subRow = configuration.getMuxesPerStep(instruction.getStep());
                instruction.setSubRow(subRow);
            }
        }
        // add last row.
        configuration.setMuxesPerStep(configuration.getSteps(), 0);
    }

    /**
     * Only MemPorts carry a memory element id, taken from their element's datum; other ports are
     * left unchanged.
     */
    private void retrieveMemoryElementId(CPort cPort, Port port) {
        if (cPort instanceof MemPort) {
            MemPort memPort = (MemPort) cPort;
            String memoryElementId = memPort.me().datum().id();
            port.setMemoryElementId(memoryElementId);
        }
    }
}
