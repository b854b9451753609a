/*
 * Implements the abstract core of a token-driven unit that fetches the current method's byte code
 * into a byte register, hands it to the subclass's decodeInstruction, and executes the memory,
 * constant pool, static field, class and thread operations carried by tokens. Each nextTick fills
 * the register, and sendResult runs determineResult on the head token, queuing DataPackets on the
 * first outport; the token is removed only when the state ends as BUSY, so burst transfers of a
 * thread context span several calls. Decoded tokens are gathered in lines with one slot per
 * functional unit id, and pushTokens hands out one line at a time unless some unit holds a lock.
 * The current class, method and address and the register offsets form shared state that setContext
 * resets, while a thread scheduler decides switches whose save and restore use BURSTREAD and
 * BURSTWRITE in the same six-value order.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;
import zentaren.communication.TokenSet;
import zentaren.communication.output.Output;
import zentaren.java.ClassFile;
import zentaren.java.Method;
import zentaren.statistics.JumpStat;
import zentaren.statistics.MethodCallID;

/**
 * Token Machine
 * 
 * <p>
 * Fetches the byte code into the instruction register and executes the
 * memory, class and thread related token operations.
 * 
 */
public abstract class TokenMachine extends Memory implements TokenGenerator_const, CodeMemory_const {
    /**
     * Maps a call site, given as caller class index, caller method index and address, to
     * operands[0] of the last INVOKEVIRTUAL_QUICK executed there; a repeated site keeps only the
     * latest value because put replaces it.
     */
    private HashMap<MethodCallID, Integer> methodCalls;
    /**
     * Counts every token placed in the token buffer by bufferToken; nothing here ever decreases
     * it.
     */
    protected int tokenTotal = 0;

    // ****************************************************************************
    // constructor
    // ****************************************************************************
    public TokenMachine(Core c, int chipSize, int priority, String name) {
        super(c, chipSize, priority, name, 3, 3);

	// The register length is read from the core configuration entry INSTREG_SIZE and bounds how
	// far fetchInstReg fills ahead of the current address.
	this.instReg = new byte[((Integer) c.cf().getv("INSTREG_SIZE")).intValue()];

        this.methodCalls = new HashMap<MethodCallID, Integer>();
    }

    public void initialize() {
    }

    /**
     * Decodes the byte code currently at the head of the instruction register
     */
    protected abstract void decodeInstruction() throws Stopped;

    /**
     * Thrown by decodeInstruction to cut short the decoding of an instruction; determineResult
     * catches it, only traces it, and still updates the memory statistics afterwards.
     */
    protected static class Stopped extends Exception {
        private static final long serialVersionUID = 7102914595094945025L;

    }

    /**
     * The tracers are shared by every instance, and each print below is guarded by active(), so
     * its message string is only built while that trace is switched on.
     */
    public static IOFacility tracer = IOManager.get().acquiref("tokenmachine", "stdout", "stdin");
    public static IOFacility fetching_tracer = IOManager.get().acquiref("fetching", "stdout", "stdin");
    public static IOFacility tokenbuffer_tracer = IOManager.get().acquiref("tokenbuffer", "stdout", "stdin");

    /**
     * instruction register holding the prefetched byte code
     */
    protected byte[] instReg;

    // ****************************************************************************
    // general issues
    // ****************************************************************************

    /**
     * Computes the number of operands required for the operation. Implemented
     * according to
     * {@link zentaren.components.TokenGenerator#determineOperandNumber()}.
     */
    @Override
    public int determineOperandNumber() {
        // Maps the operation of the current token to the number of operands it waits for; any
        // operation not listed yields -1.
        int operation = getCurrentOperation();

        switch (operation) {
        // shift in next byte-code
        case DECODE_NEXT:
            // For these three byte codes the decode waits for one operand and leaves holdInstReg
            // as an earlier write set it; any other byte code clears the hold, so the next fetch
            // and shift move the register forward again.
            if ((instReg[0] == INVOKENONVIRTUAL_QUICK_P2) ||
                ((instReg[0]) == INVOKENONVIRTUAL_QUICK_SYNC_P2) ||
                ((instReg[0]) == INVOKESTATIC_QUICK_SYNC_P2))
                return 1;
            holdInstReg = false;
            return 0;

        case DECODE_JUMP:
            return 1;

        // Single-operand operations; most of them read their value from operands[1] in
        // determineResult, while WRITEADDRESS reads operands[0].
        case INCADDRESS:
        case WRITEADDRESS:
        case WRITECURMETHOD:
        case WRITECURCLASS:
        case CLASSSIZE:
        case LDC_QUICK:
        case LDC:
        case GETSTATIC_QUICK:
        case LDC2:
        case LDC2_QUICK:
        case GETSTATIC2_QUICK:
        case BURSTWRITE:
        case MONITORENTER:
        case MONITOREXIT:
        case THREADOBJECT:
        case START:
        case GETTHREADPRIORITY:
        case ISALIVE:
        case INTERRUPT:
        case NOTIFY:
        case NOTIFYALL:
        case CLONESIZE:
            return 1;

        // These operations only report state or act on the scheduler, so they start without
        // waiting for operands.
        case READADDRESS:
        case READCURCLASS:
        case READLOCALS:
        case READCURMETHOD:
        case READPARAMS:
        case INCREAD:
        case BURSTREAD:
        case CURRTHREADID:
        case NEXTTHREADID:
        case YIELD:
        case CURRENTTIMEMILLIS:
            return 0;

        case PUTSTATIC_QUICK:
        case PUTSTATIC2_QUICK:
        case INVOKENONVIRTUAL_QUICK:
        case INVOKEVIRTUAL_QUICK:
        case INVOKEINTERFACE:
        case SETTHREADPRIORITY:
        case SLEEP:
        case ISINTERRUPTED:
            return 2;

        // Three operands: REGTHREAD passes all three to the scheduler, and WAIT takes an object
        // plus a 64-bit time split across two words.
        case REGTHREAD:
        case WAIT:
            return 3;
        }

        return -1;
    }

    /**
     * Computes the number of cycles required for the operation. Implemented
     * according to
     * {@link zentaren.components.TokenGenerator#determineFinishTime()}
     */
    @Override
    public int determineFinishTime() {
        // Maps the current operation to its cycle count; any operation not listed yields -1.
        int operation = getCurrentOperation();

        switch (operation) {
        case DECODE_NEXT:
        case DECODE_JUMP:
            return 1;

        case INCADDRESS:
        case READADDRESS:
        case WRITEADDRESS:
        case WRITECURMETHOD:
        case WRITECURCLASS:
        case READCURCLASS:
        case READLOCALS:
        case READCURMETHOD:
        case READPARAMS:
        case PUTSTATIC_QUICK:
        case PUTSTATIC2_QUICK:
        case GETSTATIC_QUICK:
        case GETSTATIC2_QUICK:
        case INCREAD:
        case CURRTHREADID:
        case NEXTTHREADID:
        case MONITORENTER:
        case MONITOREXIT:
        case THREADOBJECT:
        case START:
        case GETTHREADPRIORITY:
        case SETTHREADPRIORITY:
        case ISALIVE:
        case INTERRUPT:
        case ISINTERRUPTED:
        case CURRENTTIMEMILLIS:
	    return 1;

        case CLASSSIZE:
        case LDC2:
        case LDC2_QUICK:
        case CLONESIZE:
            return 3;

        case LDC_QUICK:
        case LDC:
        case YIELD:
            return 2;

        case INVOKENONVIRTUAL_QUICK:
        case INVOKEVIRTUAL_QUICK:
        case INVOKEINTERFACE:
        case REGTHREAD:
        case SLEEP:
        case WAIT:
        case NOTIFY:
        case NOTIFYALL:
            return 3;

        // burst load/store of the context
        case BURSTREAD:
        case BURSTWRITE:
            // Setting burstcount to -1 here is what makes the next determineResult call for
            // BURSTREAD or BURSTWRITE begin a fresh burst instead of continuing an old count.
            burstcount = -1;
            return 1;
        }

        return -1;
    }

    // ****************************************************************************
    // sending token
    // ****************************************************************************
    /**
     * Inherits from/implements
     * {@link zentaren.communication.FunctionalUnit#sendResult()}.
     * 
     * <p>
     * Success:<br/>
     * Checks the availability of a free buffer-entry in the appropriate
     * outport and executes the current token. If the state is <em>busy</em>
     * afterwards the token is removed from the list.
     * </p>
     * <p>
     * Failure:<br/>
     * Nothing is done if the core is halted or the buffer of the outport is
     * full.
     * </p>
     */
    @Override
    public void sendResult() {
        if (tracer.active())
            tracer.println("<sendResult@" + this.name + ">");

        // While the core is halted the head token stays in the list and nothing is executed.
        if (c.is_halted())  // halted
            return;

        // get outport specs
        Port outport = outports[0];

        // With a full outport the head token is left untouched, so the same operation is tried
        // again on a later call.
        if (outport.bufferFull()) { // outbuffer full
            if (tracer.active())
                tracer.println("</sendResult bufferFull>");
            return;
        }

        // determineResult may change state; burst operations set it to BURST until their last
        // element is moved, and the fill pattern path in checkByteCode can leave it at BURST.
        this.determineResult(outport);

        // check status after execution
        if (state != State.BUSY) { // no processing; end
            // Only a BUSY state ends the token; a BURST state keeps it at the head so the next
            // call continues the transfer.
            if (tracer.active())
                tracer.println("</sendResult unbusy>");
            return;
        }

        // end processing; update list
        tokenList.removeFirst();
        // Returning to IDLE after removing the token lets the unit accept its next token.
        state = State.IDLE;

        if (tracer.active())
            tracer.println("</sendResult>");
    }


    /**
     * Inherits from/implements
     * {@link zentaren.communication.FunctionalUnit#determineResult(Port)}
     */
    @Override
    public void determineResult(Port outport) {
        // The token is only read here; removing it from the list is left to sendResult.
        Token token = tokenList.getFirst();
        // Cleared so outputData only ever holds a packet created for the current token.
        outputData = null;

        int data;

        switch (token.getOperation()) {
	case DECODE_JUMP:
	    // A jump sets the shift distance from its operand, then shares the decode path;
	    // DECODE_NEXT uses whatever instRegOffset already holds.
	    instRegOffset = operands[1];
	    // fall through

	case DECODE_NEXT:
	    // a starting thread (0xf7) is decoded as it is
	    if (this.beforeShift()) {
		this.shiftInstReg();
		this.checkByteCode();

		// Four bytes of 0xFF are the pattern checkByteCode writes when a thread switch is due but
		// no thread is ready; decoding is skipped and state stays BURST, so sendResult keeps the
		// token and the decode is tried again.
		if ((state==State.BURST) && 
		    (((((instReg[0]&0xFF)<<24) |
		      ((instReg[1]&0xFF)<<16) |
		      ((instReg[2]&0xFF)<<8) |
		      (instReg[3]&0xFF)) == 0xFFFFFFFF)))
		    return;
	    }

	    // The flag is cleared before every decode, so only the decode of this instruction can set
	    // it.
	    this.useExtInstRegOffset=false;
	    try {
		this.decodeInstruction();
	    } catch (Stopped e) {
		if (tracer.active()){
		    tracer.println("<stopped />");
		} 
	    }
            break;

        // relative jump
        case INCADDRESS:
	    // The new address is passed explicitly because address is changed only afterwards; for
	    // example a jump of -12 from 40 records a backward jump with updateMethod(28, -12).
	    updateMethod(address + operands[1],operands[1]);
            address += operands[1];
	    break;

        case READADDRESS:
            outputData = new DataPacket(token.incTag(), address, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        // absolute jump
        case WRITEADDRESS:
	    address = operands[0];
	    // Java's remainder keeps the sign of the dividend, so the offset is zero or negative;
	    // address 10 gives -2, so fetching starts at word 8 and byte 10 lands in instReg[0].
	    instRegFetchOffset = -address % 4;
	    //to hold the instReg
	    holdInstReg = true;
            break;

        // set current method index
        case WRITECURMETHOD:
            // Only the index changes here; address and register offsets keep their values, unlike
            // a call through setContext.
            currentMethodIndex = operands[1];
	    //to hold the instReg
	    holdInstReg = true;
            break;

        // set current class index
        case WRITECURCLASS:
            currentClassIndex = operands[1];
	    //to hold the instReg
	    holdInstReg = true;
            break;

        case READCURCLASS:
            outputData = new DataPacket(token.incTag(), currentClassIndex, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        case READLOCALS: {
            outputData = new DataPacket(token.incTag(), this.getMethod().getMaxLocals(), token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }

        case READCURMETHOD:
            outputData = new DataPacket(token.incTag(), currentMethodIndex, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        // clone
        case CLONESIZE:
            // CLONESIZE throws a RuntimeException unless the class implements java/lang/Cloneable;
            // otherwise it falls through and reports the same size as CLASSSIZE.
            if (!(this.getClassFile(operands[1])).implementedInterface("java/lang/Cloneable"))
                throw new RuntimeException("Here should be CloneNotSupportedException!");
            // fall through

        // allocation size of the class
        case CLASSSIZE: {
            // The size sent is one more than the class file's getAllocSize.
            data = this.getClassFile(operands[1]).getAllocSize() + 1;
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }

        case READPARAMS:
            data = this.getMethod().getNumParams();
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        // put static field (first word)
        case PUTSTATIC_QUICK: {
            // operands[0] packs the class index in bits 8 to 15 and the field index in bits 0 to
            // 7; 0x0305 selects field 5 of class 3.
            int psq_classindex = (operands[0] >> 8) & 0xFF;
            int psq_fieldindex = (operands[0] & 0xFF);
            this.getClassFile(psq_classindex).getField(psq_fieldindex).setValue1(operands[1]);
            break;
        }

        case LDC_QUICK:
            // The index is masked to its low 16 bits; LDC_QUICK reads the resolved pool value of
            // the current method's class, while LDC reads the raw integer entry of the current
            // class.
            data = this.getMethod().getClassFile().getResolvedConstantPoolValue(operands[1] & 0xFFFF);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        case LDC:
            data = this.getClassFile().getCPEIntegerValue1(operands[1] & 0xFFFF);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        // put static field (second word)
        case PUTSTATIC2_QUICK: {
	    int psq2_classindex = (operands[0] >> 8) & 0xFF;
            int psq2_fieldindex = (operands[0] & 0xFF);
            this.getClassFile(psq2_classindex).getField(psq2_fieldindex).setValue2(operands[1]);
            break;
        }

        case INVOKENONVIRTUAL_QUICK:
            // save number of params
            data = this.classes.get(operands[0]).getMethod(operands[1]).getNumParams();
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            setContext(operands[0], operands[1], 0);
            break;

        case INVOKEVIRTUAL_QUICK:
	    // log the method call
	    registerMethodCall(currentClassIndex, currentMethodIndex, address, operands[0]);

            setContext(operands[0], operands[1], 0);
            break;

        // get static field (first word)
        case GETSTATIC_QUICK: {
            int gsq_classindex = (operands[0] >> 8) & 0xFF;
            int gsq_fieldindex = (operands[0] & 0xFF);
            data = this.getClassFile(gsq_classindex).getField(gsq_fieldindex).getValue1();
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }

        // two word constant pool entry
        case LDC2:
	    // A two-word constant goes out as two packets, first word first, each with its own incTag.
	    data = this.getClassFile().getCPEIntegerValue1(operands[1] & 0xFFFF);
	    outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(),token.getPort());
	    outport.queueOutput(outputData);
	    data = this.getClassFile().getCPEIntegerValue2(operands[1] & 0xFFFF);
	    outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(),token.getPort());
	    outport.queueOutput(outputData);
	    break;

        case LDC2_QUICK:
            data = this.getMethod().getClassFile().getResolvedConstantPoolValue(operands[1] & 0xFFFF);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            // The second word is read from the pool index right after the first.
            data = this.getMethod().getClassFile().getResolvedConstantPoolValue((operands[1] & 0xFFFF) + 1);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        case INVOKEINTERFACE: {
            // read constant pool
            ClassFile cf = this.getMethod().getClassFile();
            // Resolves through the constant pool: entry operands[1] yields a name-and-type index
            // in its second value, whose two values point to the UTF-8 method name and descriptor.
            int nanddindex = cf.getCPEIntegerValue2(operands[1]); // NaNDIndex
	    String method_name = cf.getCPEUtf8Value(cf.getCPEIntegerValue1(nanddindex));
            String descriptor = cf.getCPEUtf8Value(cf.getCPEIntegerValue2(nanddindex));

            // find method and class index from objectref
            setContext(operands[0], this.getClassFile(operands[0]).getMethodIndex(method_name, descriptor), 0);
            break;
        }

        // get static field (both words)
        case GETSTATIC2_QUICK: {
            int gsq2_classindex = (operands[0] >> 8) & 0xFF;
            int gsq2_fieldindex = (operands[0] & 0xFF);
            // The field is read twice, once for each word, and the two packets are queued in order
            // first word then second word.
            data = this.getClassFile(gsq2_classindex).getField(gsq2_fieldindex).getValue1();
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            data = this.getClassFile(gsq2_classindex).getField(gsq2_fieldindex).getValue2();
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }

        // read the next byte code
        case INCREAD:
            // Post-increment sends the byte at the current address and then advances the address
            // by one.
            data = this.getMethod().getByteCode(address++);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        case BURSTREAD:

            // The first call of a burst switches to BURST, sets the count to 6 and queues that
            // count as a header packet ahead of the values.
            if (burstcount == -1) { // initialize burst operations
                state = State.BURST;
                burstcount = 6;

                outputData = new DataPacket(token.incTag(), burstcount, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
            }

            // If the header filled the buffer, the values wait; state stays BURST, so sendResult
            // keeps the token for the next call.
            if (outport.bufferFull()) // no free buffer entries
                break;

            // The count runs from 6 down to 1, sending class index, method index, address, loop
            // start, loop last address and local counter; BURSTWRITE restores in the same order.
            switch (burstcount--) {
            case 1: // last one, stop burst
                outputData = new DataPacket(token.incTag(), localCounter, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                // Only after the last value is the state BUSY, which lets sendResult remove the
                // token.
                state = State.BUSY;
                break;

            case 2:
                // Without a current loop both loop values are sent as -1.
                data = (currentLoop != null) ?  currentLoop.getLastAddr() : -1;
                outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;

            case 3:
                data = (currentLoop != null) ?  currentLoop.getStart() : -1;
                outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;

            case 4:
                outputData = new DataPacket(token.incTag(), address, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;

            case 5:
                outputData = new DataPacket(token.incTag(), currentMethodIndex, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;

            case 6:
                outputData = new DataPacket(token.incTag(), currentClassIndex, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;
            }

            break;

        case BURSTWRITE:

            // A zero count means no saved context: the thread's run()V method is chosen with
            // address -1, so beforeShift later synthesizes the thread start instruction; the state
            // is left as it is.
            if (operands[1] == 0) { // nothing to restore, start the run method of the thread
                currentClassIndex = threadScheduler.getClassIndex(currentThreadId);
                currentMethodIndex = getClassFile().getMethodIndex("run","()V");
                address=-1;
                currentLoop=null;
                localCounter=0;
                threadScheduler.resetTimesliceCounter(); // the time slice begins with the context
            } else {
                if (burstcount == -1) { // initialize burst operations
                    state = State.BURST;
                    // The count comes from operands[1] and values are consumed in the order
                    // BURSTREAD sends them, from 6 down to 1.
                    burstcount = operands[1];
                }

                Port port = inports[1];
                // Only a packet whose tag equals the token's tag is consumed; otherwise the count
                // stays and the next call checks again.
                if ((port.bufferEntries() > 0) && (port.getBufferEntry(0).getTag() == token.getTag())) {
                    switch (burstcount--) {
                    case 1:
                        localCounter = port.getBufferEntry(0).getData();
                        port.deleteDataPacket();
                        state = State.BUSY;
                        // The time slice is restarted when the last value of the context has
                        // arrived.
                        threadScheduler.resetTimesliceCounter();
                        break;

                    case 2:
                        data = port.getBufferEntry(0).getData();
                        // The saved last address is applied only when the restored loop start
                        // matched a loop in the method.
                        if (currentLoop != null)
                            currentLoop.setLastAddr(data);
                        port.deleteDataPacket();
                        break;

                    case 3:
                        // The loop is found by matching the saved start address in the current
                        // method, which needs class and method already restored; counts 6 and 5
                        // come first.
                        currentLoop = this.getMethod().matchAddress(port.getBufferEntry(0).getData());
                        port.deleteDataPacket();
                        break;

                    case 4:
                        address = port.getBufferEntry(0).getData();
                        port.deleteDataPacket();
                        break;

                    case 5:
                        currentMethodIndex = port.getBufferEntry(0).getData();
                        port.deleteDataPacket();
                        break;

                    case 6:
                        currentClassIndex = port.getBufferEntry(0).getData();
                        port.deleteDataPacket();
                        break;

                    default:
                        break;
                    }
                }
	    }

            break;

        case CURRTHREADID:
            outputData = new DataPacket(token.incTag(), currentThreadId, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        // switch to a new thread
        case NEXTTHREADID:
            // The scheduler's next thread becomes the current one and its id is sent on.
            data = currentThreadId = threadScheduler.getNextThreadId();
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;

        case MONITORENTER: {
            threadScheduler.monitorEnter(operands[1]);
            break;
        }
        case MONITOREXIT: {
            threadScheduler.monitorExit(operands[1]);
            break;
        }
        case THREADOBJECT: {
            data = threadScheduler.getThread(operands[1]);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }
        case REGTHREAD: {
            threadScheduler.register(operands[0], operands[1], operands[2]);
            break;
        }
        case START: {
            threadScheduler.start(operands[1]);
            break;
        }
        case GETTHREADPRIORITY: {
            data = threadScheduler.getPriority(operands[1]);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }
        case SETTHREADPRIORITY: {
	    threadScheduler.setPriority(operands[0], operands[1]);
	    break;
        }
        case YIELD:
            threadScheduler.yield();
            break;
        case ISALIVE: {
            data = threadScheduler.isAlive(operands[1]);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }
        case SLEEP:
            // The two words form a 64-bit time; the mask stops sign extension of the low word, so
            // operands 0 and -1 give 4294967295.
            threadScheduler.sleep(((long) operands[1] << 32) | (operands[2] & 0xFFFFFFFFL));
	    break;

        case INTERRUPT: {
            threadScheduler.interrupt(operands[1]);
            break;
        }
        case ISINTERRUPTED: {
            data = threadScheduler.isInterrupted(operands[0], operands[1]);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            break;
        }
        case WAIT: {
            // WAIT builds the same 64-bit time from operands[1] and operands[2] and passes
            // operands[0] with it.
            threadScheduler.wait(operands[0], ((long) operands[1] << 32) | (operands[2] & 0xFFFFFFFFL), true);
            break;
        }
        case NOTIFY:
	    threadScheduler.notify(operands[1]);
	    break;
        case NOTIFYALL: {
            threadScheduler.notifyAll(operands[1]);
            break;
        }

	// current time
	case CURRENTTIMEMILLIS:
            long currTime = System.currentTimeMillis();

            // high-word
            data = (int) (currTime >> 32);
            // The high word is sent first, then the low word.
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);
            // low-word
            data = (int) (currTime & ~0L);
            outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
            outport.queueOutput(outputData);

	break;

	default:
	    break;
	}

	// update statistic
	updateMemAccStatistic(token.getOperation());
    }

    /**
     * Keys the call site by caller class, caller method and address; an existing entry is
     * replaced.
     */
    private void registerMethodCall(int currentClassIndex,
             int currentMethodIndex, int address, int calledMethodIndex) {
        this.methodCalls.put(new MethodCallID(currentClassIndex,
             currentMethodIndex, address), calledMethodIndex);
    }

    private void registerMethodCalls(HashMap<MethodCallID, Integer> calls)  {
        this.methodCalls.putAll(calls);
    }

    /******************************************
     * 
     * Junction with instReg
     *
     ******************************************/

    /**
     * byte code fetching per register
     */
    protected boolean holdInstReg=false;

    /**
     * fetching should not remove last element
     */
    protected boolean useExtInstRegOffset;

    /**
     *the shift to do if instReg leading element removed
     */
    protected int instRegOffset;

    /**
     * how much bytes already sought in the instReg
     */
    protected int instRegFetchOffset;

    /**
     * Check if the Region from begin to end is partly fetched
     */
    public boolean isPartlyFetched(int begin,int end){
	// True when the fetch point address plus instRegFetchOffset lies in [begin, end); with begin
	// 8, end 16, address 6 and offset 6 the point is 12, so true.
	return ((begin<=(address+instRegFetchOffset)) && ((address+instRegFetchOffset)<end));
    }

    /**
     * Produces a debugging String representing the register contents
     */
    public static String dumpRegister(byte[] reg) {
	return dumpRegister(reg, " ");
    }


    /**
     * Produces a debugging String representing the register contents
     */
    public static String dumpRegister(byte[] reg, String sep) {
	// Each byte is printed as two lowercase hex digits with the separator between bytes; {0x0A,
	// -1} gives "0a ff".
	StringBuilder res=new StringBuilder();

	for (int i=0;i<reg.length;i++){
	    if ((reg[i]&0xFF)<16) res.append("0");
	    res.append(Integer.toHexString(reg[i]&0xFF));
	    if (i+1<reg.length) res.append(sep);
	}

	return res.toString();
    }


    /**
     * runs pending static initializers and prepares the start of a thread
     */
    protected boolean beforeShift(){
	// When the current method has run to its code length while static initializers are pending,
	// the first pending entry is started; Java evaluates get(0).getKey() before remove(0), so
	// class and method come from the same entry.
	if (staticInitializers != null
	    && address==getMethod().getCodeLength()) {	    
	    setContext(staticInitializers.get(0).getKey(),
		       staticInitializers.remove(0).getValue(),
		       0);
	}

	// if starting thread => inc address to jmp in java.lang.Thread.run() / 
	if (address == -1) {
	    // Address -1 marks a thread that has not started yet; a start instruction is synthesized
	    // with the thread id in bytes 1 and 2, high byte first, so id 0x0102 gives f7 01 02 00.
	    instReg[0] = (byte) 0xF7;

	    instReg[1] = (byte)(currentThreadId >> 8);
	    instReg[2] = (byte)currentThreadId;
	    instReg[3] = 0;
	    // The address becomes 0, the start of run.
	    address += 1;
	    // synchronized (method)
	    if ((getMethod().getIAccessFlags() & ClassFile.ACC_SYNCHRONIZED) != 0) {
		// For a synchronized run method the thread object's monitor is entered before the first
		// instruction.
		threadScheduler.monitorEnter(threadScheduler.getThread(currentThreadId));
	    }
	    
	    // False tells determineResult to decode the synthesized register without shifting it.
	    return false;
	}

	return true;
    }


    /**
     * Superscalar fetching
     */
    protected void fetchInstReg(){
	// While the hold is set nothing is fetched, so a register written by an address, method or
	// class write stays intact.
	if (holdInstReg) {
	    if (fetching_tracer.active())
		fetching_tracer.println("<fetchInstReg hold reg="
                	+dumpRegister(instReg)+"/>");
	    return;
	}

	// Fetching stops once another word would not fit behind the bytes already fetched.
	if (instRegFetchOffset+4>instReg.length){
	    if (fetching_tracer.active())
		fetching_tracer.println("<fetchInstReg fo="
                	+instRegFetchOffset+" full reg="+dumpRegister(instReg)+"/>");
	    return; 
	}

	// A negative offset means the address is not word aligned; only the tail of the aligned word
	// is copied, e.g. offset -2 at address 6 reads word 4 and puts its bytes 2 and 3 into
	// instReg[0] and instReg[1].
	if (instRegFetchOffset<0){
	    int word=readWord(address+instRegFetchOffset);
	    for (int i=-instRegFetchOffset;i<4;i++)
		instReg[instRegFetchOffset+i]=(byte)(word>>(24-8*i));
	    instRegFetchOffset+=4;
	}

	int word=readWord(address+instRegFetchOffset);
	for (int i=0;i<4;i++){
	    // Skips bytes that would fall before the start of the register.
	    if (instRegFetchOffset+i>=0)
		instReg[instRegFetchOffset+i]=(byte)(word>>(24-8*i));	
	}

        if (fetching_tracer.active())
            fetching_tracer.println("<fetchInstReg fo="+instRegFetchOffset+" reg="+dumpRegister(instReg)+"/>");

	// The offset advances by one word after every fetch, so the next call reads the following
	// word.
	instRegFetchOffset+=4;
    }


    /**
     * Superscalar shift
     */
    protected void shiftInstReg(){
	if (holdInstReg) {
	    if (fetching_tracer.active())
		fetching_tracer.println("<shiftInstReg hold reg="
                	+dumpRegister(instReg)+"/>");
	    return;
	}

	// The address moves first so updateMethod receives the new address together with the shift
	// distance.
	address+=instRegOffset;
	updateMethod(address,instRegOffset);

	// A small forward shift moves the bytes left and zero-fills the tail; a negative or large
	// shift instead restarts fetching at the word boundary of the new address.
	if ((instRegOffset+4<instReg.length && instRegOffset>=0)){
	    for (int i=0;i<instReg.length;i++){
		if (i+instRegOffset<instReg.length)
		    instReg[i]=instReg[i+instRegOffset];
		else
		    instReg[i]=0;
	    }

	    //if few is removed... nothing else 
	    instRegFetchOffset-=instRegOffset;
	}else{
	    //else refetch from the word boundary
	    instRegFetchOffset=-address%4;	
	}
	fetchInstReg();
	// The offset is rolled back one word after the fetch, so the next fetchInstReg in nextTick
	// reads that word position again.
	instRegFetchOffset-=4;

        if (fetching_tracer.active())
            fetching_tracer.println("<shiftInstReg jo="+instRegOffset+" reg="+dumpRegister(instReg)+"/>");

	// The shift distance is cleared, so a later DECODE_NEXT shifts by zero unless a decode sets it
	// again.
	instRegOffset=0;
    }


    /******************************************
     * 
     * Junction with TokenBuffer
     *
     ******************************************/

    /**
     * Token-Storage
     */
    protected LinkedList<Token[]> tokenBuffer = new LinkedList<Token[]>();

    /**
     * performing method needs to do synchronization
     */
    protected Set<FunctionalUnit> tokenBufferLock = new HashSet<FunctionalUnit>();

    /**
     * Stops the processing in order to do synchronization
     */
    public void createTokenBufferLock(FunctionalUnit unit){
	// The lock is a set, so adding the same unit twice still needs only one release; pushTokens
	// pauses while any unit is in it.
	tokenBufferLock.add(unit);
    }

    /**
     * Restarts the processing
     */
    public void releaseTokenBufferLock(FunctionalUnit unit){
	tokenBufferLock.remove(unit);
    }

    /**
     * send the tokens in each line to the associated target
     */
    public void pushTokens(){
	// While any lock is held no line is sent, and the buffer keeps growing.
	if (!tokenBufferLock.isEmpty()){
	    if (tokenbuffer_tracer.active())
                tokenbuffer_tracer.println("<pushTokens halted (because "+tokenBufferLock+") />");

	    return;
	}
	if (tokenBuffer.isEmpty()){
	    if (tokenbuffer_tracer.active())
		    tokenbuffer_tracer.println("<pushTokens empty />");
	    return;

	}
        if (tokenbuffer_tracer.active())
            tokenbuffer_tracer.println("<pushTokens>");


	// Only the oldest line is sent per call, and the index of each slot is the id of the unit that
	// receives its token.
	Token[] line = tokenBuffer.remove(0);
	for (int i = 0; i <line.length; i++) {
	    if (line[i]!=null){
		c.fuman().getUnitByID(i).setToken(line[i]);
	    }
	}

        if (tokenbuffer_tracer.active())
            tokenbuffer_tracer.println("</pushTokens>");
    }
    

    /**
     * Adds the token to the buffer, creates a new line if instruction depend on each other
     */
    protected void bufferToken(FunctionalUnit fu, Token t){
	// create a new line at 2 depended instructions
	if (tokenBuffer.size() == 0
	    || tokenBuffer.getLast()[fu.getID()] != null)
	    tokenBufferNewLine();

        if (tokenbuffer_tracer.active())
            tokenbuffer_tracer.println("<bufferToken fu="+fu.getName()+" op="+t.getOperation()+" tag="+t.getTag()+"+"+t.getIncrement()+(t.getTargetFunctionalUnit()!=null?" target="+t.getTargetFunctionalUnit()+"#"+t.getPort():"")+" />");

	tokenBuffer.get(tokenBuffer.size() - 1)[fu.getID()] = t;
	tokenTotal++;
    }

    /**
     * Adds complete synthesized instructions to the buffer directly
     */
    protected void bufferSynthesisConstant(long tag, FunctionalUnit fu, int port, int value){
        if (tokenbuffer_tracer.active())
            tokenbuffer_tracer.println("<bufferSynthesisConstant target="+fu+"#"+port+" tag="+tag+" value="+value+" />");

	DataPacket data = new DataPacket(tag, value, fu, port);
	// Synthesized constants go out through the third outport, ordinary constants through the
	// second, and sendResult's results through the first.
	outports[2].queueOutput(data);
    }

    /**
     * Adds complete constants instructions to the buffer directly
     */
    protected void bufferConstant(long tag, FunctionalUnit fu, int port, int value){
        if (tokenbuffer_tracer.active())
            tokenbuffer_tracer.println("<bufferConstant target="+fu+"#"+port+" tag="+tag+" value="+value+" />");

	DataPacket data = new DataPacket(tag, value, fu, port);
	outports[1].queueOutput(data);
    }

    /**
     * Forces a newline in the token buffer.
     */
    protected void tokenBufferNewLine(){
        if (tokenbuffer_tracer.active())
            tokenbuffer_tracer.println("<newline />");

        // Each line has one slot per id returned by SimpleFU.getNextId at the time the line is
        // made.
        tokenBuffer.add(new Token[SimpleFU.getNextId()]);
    }

    /******************************************
     * 
     * Junction with Controler
     *
     ******************************************/


    /**
     * Sets the class from which data will be accessed
     */
    int currentClassIndex = -1;

    /**
     * Sets the method from which data will be accessed
     */
    int currentMethodIndex = -1;

    /**
     * class file list
     */
    Vector<ClassFile> classes;

    /**
     * sets the current executed method of the tokenmachine
     */
    protected void setContext(int classIndex, int methodIndex, int addr){
	// Switches execution to the given class, method and address and resets the register offsets to
	// match.
	this.currentClassIndex = classIndex;
	this.currentMethodIndex = methodIndex;
	this.address = addr;
	
	// The synthesis_reset signal is sent only when no static initializer is still pending.
	if (staticInitializers.size() == 0)
	    c.signal("synthesis_reset");
	    
	this.instRegOffset=0;
	// Same word alignment rule as WRITEADDRESS; address 0 gives offset 0.
	this.instRegFetchOffset=-address%4;
	
        if (tracer.active())
            tracer.println("<setContext ci="+classIndex+" mi="+methodIndex+" ad="+addr+" />");    
    }


    /****************************************
     * 
     * RUN ENVIRONMENT
     * 
     ****************************************/

    protected final int NOTHING = -1;

    /**
     * Runs the clinit methods on startup
     */
    protected List<Map.Entry<Integer, Integer>> staticInitializers;

    /**
     * for stoping this.application thread
     */
    protected String appClassName;
    protected boolean programmIsFinished = false;

    protected JavaThreadScheduler threadScheduler;

    public JavaThreadScheduler getThreadScheduler() {
	return threadScheduler;
    }

    // ****************************************************************************
    // memory-region access methods
    // ****************************************************************************

    /**
     * reads the byte from mem
     */
    protected byte readByte(int addr){
	return getMethod().getByte(addr);
    }
    
    /**
     * reads the word from mem
     */
    protected int readWord(int addr){
	return getMethod().getWord(addr);
    }

    /**
     * returns the actual method
     */
    public Method getMethod(){
	return getMethod(this.currentClassIndex, this.currentMethodIndex);
    }

    /**
     * returns the method with the given class and method index
     */
    public Method getMethod(int classfileInd, int methodInd) {
	return getClassFile(classfileInd).getMethod(methodInd);
    }

    /**
     * returns the actual classfile
     */
    protected ClassFile getClassFile(){
	return getClassFile(currentClassIndex);
    }

    /**
     * returns the classfile with the index
     */
    protected ClassFile getClassFile(int index){
	return classes.elementAt(index);
    }

    /**
     * returns the name of the currently executed class
     */
    public String getCurrentClassName(){
	return classes.get(currentClassIndex).getClassName();
    }

    /**
     * returns the name of the currently executed method
     */
    public String getCurrentMethodName(){
	Method method = classes.get(currentClassIndex).getMethod(currentMethodIndex);
	return (method.getSMethodName() + method.getSMethodDescriptor());
    }

    /**
     * returns the class name belonging to the given class load name
     */
    public String getClassNameFromClassLoadName(String cLoadName){
	String cName = null;
	// Returns the class name of the first class file whose load name matches, or null when none
	// does.
	Iterator<ClassFile> iter = classes.iterator();
	while (iter.hasNext()){
		ClassFile cf = iter.next();
		cName = cf.getClassLoadName();
		if (cName.equals(cLoadName))
		    return cf.getClassName();
	}
	return null;
    }

    /**
     * returns the index of the method with the given name and descriptor
     */
    int getMethodIndex(int classfileInd, String mname, String mdesc){
	ClassFile classfile = getClassFile(classfileInd);
	int meth = -1;
	// The loop runs over every method, so the last match wins; -1 is returned when none matches.
	for (int i = 0; i < classfile.getMethodCount(); i++){
	    if(classfile.getMethod(i).getSMethodName().compareTo(mname) == 0 &&
	    	classfile.getMethod(i).getSMethodDescriptor().compareTo(mdesc) == 0)
		meth = i;
	}
	return meth;
    }

    /**
     * returns the classfile index of a classfile object
     */
    public int getClassFileIndexByClassFile(ClassFile cf){
	return classes.indexOf(cf);
    }

    /**
     * returns the index of the class with the given name
     */
    int getClassFileIndex(String cname){
	int cfile = -1;
	ClassFile cls;
	// Returns the first class whose name matches, or -1.
	for (int i = 0; i < classes.size(); i++){
	    cls = classes.get(i);
	    if (cls.getClassName().compareTo(cname) == 0)
                return i;
	}
	return cfile;
    }


    /******************************************
     * 
     * Internal instructions
     *
     ******************************************/

    protected int currentThreadId = 1;
    /**
     * Set when a thread finishes without ending the program; the next switch then writes the
     * terminated-thread marker and clears it.
     */
    protected boolean currentThreadTerminated = false;

    void setProgrammIsFinished(){
	this.programmIsFinished = true;
    }

    protected void checkByteCode(){
	final byte original=instReg[0];

	// When the scheduler asks for a switch, it schedules first and then the register is rewritten
	// according to readiness.
	if (threadScheduler.shouldSwitchThread()) {
	    threadScheduler.schedule();
	    if (threadScheduler.nextThreadIsReady()) {
		if (currentThreadTerminated) {
		    instReg[0] = (byte) 0xFC;    // threadswitch on terminated thread
		    currentThreadTerminated = false;
		} else {
		    instReg[0] = (byte) 0xFD;     // new threadswitch
		}
		// The address is stepped back by one together with replacing the byte code; because
		// instReg[0] changed, nextByteCode is not called for it.
		address--;
		if (state==State.BURST)
		    state = State.BUSY;
	    } else if (threadScheduler.shouldSwitchThread()) {
		// No thread is ready: a BUSY unit becomes BURST and the first four bytes become 0xFF, the
		// pattern determineResult waits on.
		if (state == State.BUSY)
		    state = State.BURST;
		if (state == State.BURST) {
		    instReg[0]=instReg[1]=instReg[2]=instReg[3]=(byte) 0xFF;
		}
	    } else if (state==State.BURST) {
		// The switch is no longer wanted, so the same thread continues and the bytes overwritten
		// with 0xFF are fetched anew from the word boundary.
		state = State.BUSY;
		// the same thread goes on: the instruction replaced by 0xFF is fetched anew
		instRegFetchOffset=-address%4;
		fetchInstReg();
	    }
	}

	// The cases compare signed byte values of the first register byte.
	switch (instReg[0]) {
	case -79:
	case -10:
	    // is the application or a started thread finished?
	    if ((this.appClassName.equals(this.getCurrentClassName())
		 && "main([Ljava/lang/String;)V".equals(this.getMethod().toString())
		 || (this.isThread(this.getClassFile())
		     && "run()V".equals(this.getMethod().toString())
		     && this.currentThreadId != 1
		     && threadScheduler.getClassIndex(this.currentThreadId) == this.currentClassIndex))) {
		threadScheduler.terminate();
		
		// terminate programm when corresponding flag is set
		if (programmIsFinished == true) {
		    // With the program marked finished the register gets the end marker.
		    instReg[0] = (byte) 0xFF; // end programm
		    break;
		}
		// the thread is finished but the programm is not
		currentThreadTerminated = true;
		// Otherwise the address is stepped back and the byte code becomes 0 so the unit idles
		// until a switch.
		address--;
		instReg[0]  = 0; // nop
		break;
	    }
	    // fall through
	case -84:
	case -83:
	case -82:
	case -81:
	case -80:
	    // unlock a synchronized static method
	    if ((this.getMethod().getIAccessFlags() & ClassFile.ACC_SYNCHRONIZED) != 0
		&& (this.getMethod().getIAccessFlags() & ClassFile.ACC_STATIC) != 0){
		// The class monitor is released with the class index negated; class 4 passes -4.
		threadScheduler.monitorExit(-1 * currentClassIndex);
	    }
	    break;
	default:
	    break;
	}
	// Only a byte code left unchanged is reported to the loop statistics, at address minus one.
	if (instReg[0]==original)
	    nextByteCode(address - 1);
    }
    

    private boolean isThread(ClassFile cf){
	// Walks the superclass chain: java/lang/Thread gives true, java/lang/Object gives false.
	if (cf.getClassName().equals("java/lang/Object")) {
	    return false;
	}

	return (cf.getClassName().equals("java/lang/Thread") ? true : this.isThread(cf.getSuperClass()));
    }


    /**
     * Superscalar nextTick
     */
    @Override
    public boolean nextTick(long ticks) {
	// The register is filled before the inherited tick runs, then the scheduler ticks; the result
	// reports only the inherited tick.
	fetchInstReg();

	boolean ready = true;
	ready &= super.nextTick(ticks);

	this.threadScheduler.nextTick(ticks);
	
	return ready;
    }


    /****************************************
     * 
     * Statisic methods
     * 
     ****************************************/
    public long getProgramCounter(){
	return address;
    }


    /**
     * Records a backward jump of the current method
     */
    public void updateMethod(int address, int offset){
	// Only backward jumps are recorded, from the new address to the jump source, and the local
	// byte code counter starts over.
	if (offset < 0) {
	    getMethod().recordJump(address, address-offset, localCounter, 
						       currentClassIndex, currentMethodIndex);
	    localCounter = 0;
	}
    }

    /* Loop information */
    private JumpStat currentLoop = null;
    private int localCounter = 0;
    private int globalCounter = 0;
    /**
     * The start value keeps the first comparison in nextByteCode from seeing a distance of 2 for
     * non-negative addresses.
     */
    private int lastAddr = -100;

    /**
     * Start ticks of the loops being tracked, newest at index 0.
     */
    private List<Long> loopStartStack = new LinkedList<Long>();

    /**
     * returns the global counter
     */
    public int getGlobalCounter() {
	return globalCounter;
    }

    /**
     * Called after each decoded byte code with currAddr indicating its address
     */
    public void nextByteCode(int currAddr) {
        JumpStat j = getMethod().matchAddress(currAddr);
        // When no loop starts here but the previous byte code was two bytes back, the address in
        // between is also tried.
        if ((j == null) && ((currAddr - lastAddr) == 2))
            j = getMethod().matchAddress(currAddr-1);
        lastAddr = currAddr;

        localCounter++;

        // Leaving the current loop: its time since the matching start tick is added, the loop is
        // passed to the core, and the outer loop becomes current with its saved count added back.
        if ((currentLoop != null)
            && (currentLoop.outside(currAddr, currentMethodIndex))) {
            long duration = c.cw().ticks() - loopStartStack.remove(0);
            currentLoop.incLoopTicks(duration);
            c.addLoop(currentLoop);
            currentLoop.accumulate(localCounter);

            currentLoop.checkState(currAddr, currentClassIndex,currentMethodIndex);
            JumpStat nl = currentLoop.getPred();
            if (nl != null)
                localCounter += nl.getLocal();
            currentLoop = nl;

        }

        if (j != null) {
            // Entering a different loop: the outer loop keeps its count, a start tick is pushed,
            // and the new loop links to the outer one with counters reset.
            if (currentLoop != j) {

                if (currentLoop != null) {
                    currentLoop.setLocal(localCounter);
                    currentLoop.checkState(currAddr, currentClassIndex, currentMethodIndex);
                    loopStartStack.add(0, c.cw().ticks());
                } else {
                    loopStartStack.add(0, c.cw().ticks());
                }

                j.setPred(currentLoop);
                currentLoop = j;
                j.setLocal(0);
                localCounter = 0;

            } else {
                if (j.getPred() == null) {
                }
            }

        }

	// Every byte code inside a loop also updates that loop's state.
	if (currentLoop != null)
            currentLoop.checkState(currAddr, currentClassIndex, currentMethodIndex);
    }

    public ClassFile[] getClasses() {
        return classes.toArray(new ClassFile[0]);
    }


    /**
     * sets the offset for the tag
     */
    protected long tagOffset;
    
    /**
     * current synthesized token sets
     */
    private Map<Integer, TokenSet> synthTokenSets = new HashMap<Integer, TokenSet>();

    /**
     * buffers the token-set and does the common job for synthesized functional units
     * @ensures sets tagOffset, otherwise error will occur
     */
    protected void execSynthTokenSet(int tsid, int currentTag){
	if (tracer.active())
            tracer.println("<execSynthTokenSet tsid="+tsid+">");

	// Each token of the set is buffered with the current tag, and each constant with its own tag
	// plus the current tag; a missing set is reported through Output.
	TokenSet tokenSet = synthTokenSets.get(tsid);

	if (tokenSet != null) {		
	    // send tokens
	    for (TokenSet.Token token : tokenSet.getTokens()) {
		bufferToken(token.getFunctionalUnit(), token.getTokenWithTag(currentTag));
	    }

	    // send constants
	    for (TokenSet.Constant constant : tokenSet.getConstants()) {
			bufferConstant(constant.getTag() + currentTag,
		       constant.getFunctionalUnit(), constant.getPort(),
		       constant.getValue());
	    }
	} else {
	    Output.newNoTokenDataForThisSynthesizedFunctionalUnitException(tsid);
	}

	// tagOffset is taken from the set on every call, as the ensures note requires.
	this.tagOffset=tokenSet.getTagOffset();
	if (tracer.active())
            tracer.println("</execSyntheticTokenSet to="+this.tagOffset+">");
    }

    /**
     * adds one token set for one residing synthesized functional unit
     */
    public void addSynthTokenSet(int tsid, TokenSet tokenSet) {
	// put replaces any set already stored under the same id.
	synthTokenSets.put(tsid, tokenSet);

	if (tracer.active())
            tracer.println("<addSyntheticTokenSet tsid="+tsid+" ts="+tokenSet+" />");
    }

    /**
     * removes one token set of the residing synthesized functional unit
     */
    public void removeSynthTokenSet(int tsid) {
	synthTokenSets.remove(Integer.valueOf(tsid));

	if (tracer.active())
            tracer.println("<removeSyntheticTokenSet tsid="+tsid+" />");
    }

    /**
     * update memory access statistic variable
     */
    private void updateMemAccStatistic(int op) {
	// Reads and writes are counted per operation; two-word accesses count 2 and INVOKEINTERFACE
	// counts 5 for its constant pool and method lookups.
	switch (op) {
	case READLOCALS:
	case CLASSSIZE:
	case READPARAMS:
	case LDC_QUICK:
	case LDC:
	case INVOKENONVIRTUAL_QUICK:
	case GETSTATIC_QUICK:
	case INCREAD:
	case CLONESIZE:
	    incNumRead();
	    break;

	case PUTSTATIC_QUICK:
	case PUTSTATIC2_QUICK:
	    incNumWrite();
	    break;

	case LDC2:
	case LDC2_QUICK:
	case GETSTATIC2_QUICK:
	    incNumRead(2);
	    break;

	case INVOKEINTERFACE:
	    incNumRead(5);

	    break;
	}
    }

    public Integer getClassIndexOfLastCall(MethodCallID id) {
        // Returns null when no INVOKEVIRTUAL_QUICK was recorded at that call site.
        return methodCalls.get(id);
    }

	@Override
    public List<Field> getStates() throws IllegalArgumentException, IllegalAccessException {
	List<Field> states = new ArrayList<Field>();

	// Interface fields are implicitly static, so get(null) reads them; only those holding Integer
	// values are collected as states, from both constant interfaces.
	for (Field i : TokenGenerator_const.class.getDeclaredFields()) {
	    if (i.get(null) instanceof Integer)
        	states.add(i);
	}

	for (Field i : CodeMemory_const.class.getDeclaredFields()) {
	    if (i.get(null) instanceof Integer)
        	states.add(i);
	}

	return states;
    }

}
