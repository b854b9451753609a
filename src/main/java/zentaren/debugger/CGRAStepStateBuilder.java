/*
 * Snapshots the CGRA at its current configuration step into a CGRAStepState. The step is read once
 * in the constructor. build() records the configuration and chronological steps, then adds a state
 * for each PE whose instruction covers that step, with its port values, and then the memory
 * reachable through any instruction's ports. The memory pass deduplicates first by port id, then
 * by memory element or memory entity identity. Each memory appears once, listing every port id
 * that reached it. Port and element types come from the shared TypeHint instance.
 */
package zentaren.debugger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import zentaren.components.NewSFU;
import zentaren.debugger.model.CGRAStepState;
import zentaren.debugger.model.MemoryElementState;
import zentaren.debugger.model.MemoryPortState;
import zentaren.debugger.model.PortState;
import zentaren.debugger.model.ProcessingElementState;
import zentaren.synth.hw.CGRA;
import zentaren.synth.hw.CPort;
import zentaren.synth.hw.Mem;
import zentaren.synth.hw.MemPort;
import zentaren.synth.hw.OMemPort;
import zentaren.synth.hw.PE;
import zentaren.synth.model.I;

public class CGRAStepStateBuilder {

    private final Logger log = LogUtil.getConfiguredLogger(CGRAStepStateBuilder.class);
    private final CGRAStepState cgraStepState;
    private final CGRA cgra;
    private final int configurationStep;
    private final int chronologicalStep;
    private final TypeHint typeHint = TypeHint.getInstance();
    /**
     * Port ids already inspected; a second sighting is ignored even if it would carry a different
     * type.
     */
    private final Set<Integer> handledPorts = new HashSet<Integer>();
    /**
     * Keyed by Mem.ME for MemPorts and by Mem.MME for OMemPorts.
     */
    private final Map<Object, MemoryPortState> handledMPStates = new HashMap<Object, MemoryPortState>();

    public CGRAStepStateBuilder(NewSFU newSFU, int chronologicalStep) {
        this.cgraStepState = new CGRAStepState(newSFU.getID());
        this.cgra = newSFU.getCGRA();
        // Fixed at construction; later changes to the CGRA's state are not seen by this builder.
        this.configurationStep = cgra.getState();
        this.chronologicalStep = chronologicalStep;
    }

    public CGRAStepState build() {
        // set configuration and chronological step
        cgraStepState.setConfigurationStep(configurationStep);
        cgraStepState.setChronologicalStep(chronologicalStep);
        extractActiveInstructions();
        extractMemoryElements();
        return cgraStepState;
    }

    /**
     * For each step, finds the instruction starting at or before it. Its inputs are taken at the
     * start step, typed by input index, and any output present at this step is typed with the
     * instruction's out type. Steps after an instruction ends still map to it, so its inputs are
     * revisited; handledPorts makes that harmless.
     */
    private void extractMemoryElements() {
        // For each PE, look through all instructions and ask if we can find a MemPort
        // if so, save that info
        for (PE pe : cgra.getPEs()) {
            for (int step = 0; step < cgra.getStateCount(); step++) {
                Integer instructionStartStep = getStartingStep(pe, step);
                if (instructionStartStep == null) {
                    continue;
                }
                I instruction = pe.function(instructionStartStep);
                Integer[] receiveTypes = typeHint.getInTypes(instruction);
                for (int key : pe.inputs(instructionStartStep).keySet()) {
                    extractFromPort(pe.inputs(instructionStartStep).get(key), receiveTypes[key]);
                }
                if (pe.output(step) != null) {
                    int sendType = typeHint.getOutType(instruction);
                    extractFromPort(pe.output(step), sendType);
                }
            }
        }
    }

    /**
     * Ports that are neither MemPort nor OMemPort are still marked handled and otherwise ignored.
     */
    private void extractFromPort(CPort port, int type) {
        int portId = port.instanceId;
        if (handledPorts.contains(portId)) {
            // we already inspected this port.
            return;
        }
        handledPorts.add(portId);
        if (port instanceof MemPort) {
            MemPort memPort = (MemPort) port;
            extractFromMemPort(type, memPort);
        }
        if (port instanceof OMemPort) {
            OMemPort memPort = (OMemPort) port;
            extractFromOMemPort(type, memPort);
        }
    }

    /**
     * Entity id is the literal "MME". With a null MME the state keeps only the port id and is not
     * remembered, so each such port gets its own state. A wide port yields one entry per even
     * place pairing it with the next: places 0 to 3 give "0,1" and "2,3". A narrow port yields one
     * entry per place, named by its index.
     */
    private void extractFromOMemPort(int type, OMemPort memPort) {
        Mem.MME mme = memPort.rawMME();
        if (handledMPStates.get(mme) != null) {
            // we already added the complete memory entity
            // through an OMemPort handled earlier.
            handledMPStates.get(mme).addPortId(memPort.instanceId);
            return;
        }
        MemoryPortState mpState = new MemoryPortState(cgraStepState);
        cgraStepState.addMpState(mpState);
        mpState.addPortId(memPort.instanceId);
        mpState.setMemoryEntityId("MME");
        if (mme == null) {
            LogUtil.logFine(log, "CGRAStepState: MME of OMemPort " + memPort.instanceId + " was not initialized yet.");
            return;
        }
        handledMPStates.put(mme, mpState);
        for (Integer key : mme.rawPlaces().keySet()) {
            if (memPort.isWide() && key % 2 != 0) {
                // odd places are covered by the wide element starting one place before.
                continue;
            }
            MemoryElementState meState = new MemoryElementState(mpState);
            mpState.addMemoryElementState(meState);
            if (memPort.isWide()) {
                extractWideFromME(meState, mme.rawPlaces(), type, key);
            } else {
                Mem.ME me = mme.rawPlaces().get(key);
                extractFromME(meState, me, type, String.valueOf(key));
            }
        }
    }

    /**
     * A null ME throws and aborts build. Otherwise the state is named after the element's datum
     * id.
     */
    private void extractFromMemPort(int type, MemPort memPort) {
        Mem.ME me = memPort.me();
        if (me == null) {
            throw new RuntimeException("CGRAStepState: ME of MemPort " + memPort.instanceId + " was null.");
        }
        if (handledMPStates.get(me) != null) {
            // we already added this memory element
            // through a MemPort handled earlier.
            handledMPStates.get(me).addPortId(memPort.instanceId);
            return;
        }
        MemoryPortState mpState = new MemoryPortState(cgraStepState);
        cgraStepState.addMpState(mpState);
        handledMPStates.put(me, mpState);
        mpState.addPortId(memPort.instanceId);
        mpState.setMemoryEntityId(me.datum().id());
        MemoryElementState meState = new MemoryElementState(mpState);
        extractFromME(meState, me, type);
        mpState.addMemoryElementState(meState);
    }

    private void extractFromME(MemoryElementState meState, Mem.ME me, int type) {
        extractFromME(meState, me, type, me.datum().id());
    }

    /**
     * Value and buffer bits are set only when the raw numbers are non-null; otherwise those fields
     * are left as the state object holds them.
     */
    private void extractFromME(MemoryElementState meState, Mem.ME me, int type, String meId) {
        // TODO: Can someone get bit-shifted vectors or non-dirty cells?!
        meState.setEntityId(meId);
        meState.setType(type);
        meState.setDirty(me.dirty());
        meState.setWide(false);
        if (me.rawValue() != null) {
            meState.setValueBits(me.rawValue().longValue());
        }
        if (me.rawBuffer() != null) {
            meState.setBufferBits(me.rawBuffer().longValue());
        }
    }

    /**
     * The lower place fills the value bits and the next place the wide value bits; a missing place
     * leaves its field unset. Dirty and buffer are not recorded for wide elements.
     */
    private void extractWideFromME(MemoryElementState meState, Map<Integer, Mem.ME> map, int type, int indexInMME) {
        meState.setEntityId(String.valueOf(indexInMME) + "," + String.valueOf(indexInMME + 1));
        meState.setType(type);
        meState.setWide(true);
        Mem.ME me1 = map.get(indexInMME);
        if (me1 != null && me1.rawValue() != null) {
            meState.setValueBits(me1.rawValue().longValue());
        }
        Mem.ME me2 = map.get(indexInMME + 1);
        if (me2 != null && me2.rawValue() != null) {
            meState.setValueBitsWide(me2.rawValue().longValue());
        }
    }

    /**
     * Per PE, takes the latest instruction start at or before the current step and builds a state
     * only if that instruction still covers the step. The send port is read only on its final
     * step, from the output at the current step. Receive ports come from the start step's inputs,
     * typed by input index.
     */
    private void extractActiveInstructions() {
        // Go through all PEs and determine whether their instructions are active.
        for (PE pe : cgra.getPEs()) {
            // For each PE, find the active instruction.
            Integer startingStep = getStartingStep(pe);
            if (startingStep != null && instructionisActive(pe, startingStep)) {
                // Now get all the data from that instruction
                ProcessingElementState peState = new ProcessingElementState(cgraStepState);
                cgraStepState.addProcessingElementState(peState);
                peState.setPeLabel(pe.id);
                peState.setInstructionLabel(pe.function(startingStep).toString());

                // Send port evaluation
                if (instructionIsDoneFrom(pe, startingStep)) {
                    //save send port data
                    I instruction = pe.function(startingStep);
                    Integer type = typeHint.getOutType(instruction);
                    PortState sendPortState = transformPortState(peState, pe.output(configurationStep), pe, startingStep, type);
                    peState.setSendPortState(sendPortState);
                }

                // Save all the receive ports.
                List<PortState> receivers = new LinkedList<PortState>();
                for (int key : pe.inputs(startingStep).keySet()) {
                    CPort receiveCPort = pe.inputs(startingStep).get(key);
                    I instruction = pe.function(startingStep);
                    Integer[] type = typeHint.getInTypes(instruction);
                    receivers.add(transformPortState(peState, receiveCPort, pe, startingStep, type[key]));
                }
                peState.setReceivePorts(receivers);
            }
        }
    }

    private Integer getStartingStep(PE pe) {
        return getStartingStep(pe, configurationStep);
    }

    /**
     * Rebuilds a sorted set of function start steps and returns the greatest one that is not above
     * step, or null when none is. For example, starts {0, 3, 7} and step 5 give 3.
     */
    private Integer getStartingStep(PE pe, int step) {
        TreeSet<Integer> startingSteps = new TreeSet<Integer>();
        startingSteps.addAll(pe.getFunctions().keySet());
        return startingSteps.floor(step);
    }

    private PortState transformPortState(ProcessingElementState peState, CPort cPort, PE pe, int startingStep, int type) {
        PortState portState = new PortState(peState);
        portState.setId(cPort.instanceId);
        portState.setBits(extractLongBits(cPort));
        portState.setType(type);
        return portState;
    }

    /**
     * A null raw value is logged and stored as null bits.
     */
    private Long extractLongBits(CPort cPort) {
        Number rawValue = cPort.rawValue();
        if (rawValue != null) {
            return rawValue.longValue();
        } else {
            LogUtil.logSevere(log, "Value of {0} {1} was null.", cPort.getClass().getSimpleName(), cPort.instanceId);
            return null;
        }
    }

    private boolean instructionisActive(PE pe, int startingStep) {
        I instruction = pe.function(startingStep);
        if (instruction == null) {
            return false;
        }
        // The start comes from floor, so it is never above the current step; the instruction is
        // active from its start through start plus length. For example, start 3 with length 2 is
        // active at steps 3, 4 and 5.
        return (startingStep + pe.length(startingStep)) >= configurationStep;
    }

    private boolean instructionIsDoneFrom(PE pe, int startingStep) {
        // True only on the instruction's last step: start 3 with length 2 is done at step 5, the
        // step at which the configuration builder reads the output.
        return startingStep + pe.length(startingStep) == configurationStep;
    }
}
