package zentaren.components;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.Core;
import zentaren.communication.DataPacket;
import zentaren.communication.Port;
import zentaren.communication.Token;
import zentaren.communication.output.Output;

/**
 * Three-stage pipelined ObjectHeap. A token loaded into register 0 reaches register 2 two shifts
 * later, and determineResult executes it there. Burst tokens hold the unit until their transfer is
 * done.
 */
public class ObjectHeap_pipe extends ObjectHeap implements FunctionalUnit.Pipelined{
    /**
     * The register arrays are sized from this, but determineResult hard-codes index 2 as the last
     * stage, so both must change together.
     */
    final int PIPELINE_STEPS = 3;
    Token pipeline_token[];
    /**
     * Each stage keeps its token's two operands, so tokens loaded later cannot overwrite values
     * still in flight.
     */
    int pipeline_operands[][];
    private Core c;
    boolean burst = false;

    public ObjectHeap_pipe(Core c, int chipSize, int priority, String name) {
        super(c, chipSize, priority, name);
        this.c = c;
        pipeline_token = new Token[PIPELINE_STEPS];
        pipeline_operands = new int[PIPELINE_STEPS][2];
    }

    // Operand for the next instruction
    @Override
    public int determineOperandNumber() {

        // switch to BUSY unless a burst is running
        if (state != State.BURST){
            state = State.BUSY;
        }

        return 0;
    }
    @Override
    public void sendResult(){}

    @Override
    public boolean nextTick(long tick) {

        // determine outport containing result
        Port outport = getFreeOutport();
        IOFacility iof = IOManager.get().getf("stdio");

        // Without a free outport the tick does nothing: no shift, no load, no execution. The
        // pipeline stalls and nothing is lost.
        if(outport != null) {

                // In BURST nothing shifts. The burst token stays in register 2 and determineResult
                // runs again each tick, moving one value per call.
                if (state == State.BURST) {
                    iof.println("\t\t is in BurstMode send or recieve Data");

                        determineResult(outport);
                        // Example: BGET on a length-4 array sets burstcount 4. The first call
                        // sends the length and element 0 (address 1). Three more calls bring
                        // address to 4, and the unit goes IDLE.
                        if (burstcount == address) {
                            state = State.IDLE;
                        }
                    return false;
                } else {

                    // Pipeline registers werden geshifted:
                    for (int i = PIPELINE_STEPS - 2; i >= 0; i--) {
                        pipeline_token[i + 1] = pipeline_token[i];
                        pipeline_operands[i + 1][0] = pipeline_operands[i][0];
                        pipeline_operands[i + 1][1] = pipeline_operands[i][1];
                    }
                    // Standardmäßig wird null in das erste Reg eingelesen
                    pipeline_token[0] = null;

                    // Wenn nötig, wird ins erste Reg geladen:
                    if (state == State.BUSY) {
                        pipeline_token[0] = tokenList.getFirst();
                        pipeline_operands[0][0] = operands[0];
                        pipeline_operands[0][1] = operands[1];

                        // remove Token from List
                        tokenList.removeFirst();
                        /*
                            Burst
                         */
                        if (pipeline_token[0].getOperation() == BPUT || pipeline_token[0].getOperation() == CPUT)
                        {
                            // BURST_WAIT is neither BUSY nor BURST. Later ticks keep shifting but
                            // load nothing on this path, which carries the put token to the last
                            // register.
                            state = State.BURST_WAIT;
                            iof.println("\t\t found a Burst token. stopping the pipeline");
                        }
                        else state = State.IDLE;
                    }

                    // Falls letztes Reg ein Token enthält wird ein Opcode ermittelt
                    Token token = pipeline_token[PIPELINE_STEPS - 1];
                    if (token != null) {

                        if ((token.getOperation() == BGET)
                                | (token.getOperation() == BPUT)
                                | (token.getOperation() == CGET)
                                | (token.getOperation() == CPUT)) {
                            iof.println("\t\t Start the Burstmode");
                            // -1 tells determineResult to run the burst setup on its first call
                            // for this token.
                            burstcount = -1; // init
                            state = State.BURST;

                        }
                        determineResult(outport);
                    }
                }
            }
            return false;
    }

    @Override
    public boolean isEmpty() {
        for(int i=0; i<PIPELINE_STEPS; i++) {
            // A token frozen in the last register during a burst keeps this false.
            if (pipeline_token[i] != null) return false;
        }
        return true;
    }

    @Override
    public void determineResult(Port outport) {

        int data;
        int i;
        // get token from pipeline
        Token token = pipeline_token[2];

        // pipeline operaions
        switch(token.getOperation()) {
            // Resetting address makes the following INCREAD, INCWRITE and FASTWRITE work relative
            // to the new base.
            case WRITEBASE: base = pipeline_operands[2][0]; address=0;  break;

            /* classes */
            case NEW:// determine memory position
                // NEW puts a header word at base-1 and the fields after it. Example: free 10,
                // operand 3 gives base 11, memory[10]=3, free 14, and 11 is returned.
                base = free + 1;
                free = free + pipeline_operands[2][1] +1; // increment stack max pos


                memory[base-1] = pipeline_operands[2][1]; // save the classindex
                lastdimbase = base-1;
                dimentries = pipeline_operands[2][1];

                outputData = new DataPacket(token.incTag(),base,  token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);

                break;
            // READ falls through to FASTREAD on purpose. FASTREAD alone reuses whatever address is
            // current.
            case READ: address = pipeline_operands[2][0];


            case FASTREAD:
                outputData = new DataPacket(token.incTag(), memory[base + address], token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;

            case INCREAD: // read+
                // Pre-increment: after WRITEBASE, the first INCREAD reads base+1.
                address++;
                data = memory[base + address];

                outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;



            case WRITE: // no outqueuing
                address = pipeline_operands[2][0];
                memory[base + address] = pipeline_operands[2][1];
                break;

            /* mehrdim arrays */
            case MULTIARRAY_INIT: // count the dimensions
                classindex = pipeline_operands[2][0];
                dims = new int[pipeline_operands[2][1]];
                // SETDIM fills dims from the last index down, so sizes must arrive last dimension
                // first, one SETDIM per dimension, before MULTIARRAY.
                curdim = pipeline_operands[2][1]-1;



                break;
            case MULTIARRAY:
                // Here base is the length word and base+1 is the returned reference. Example: free
                // 20, dims[0]=2 gives memory[20]=2, elements 21..22 zeroed, free 23, and 21
                // returned.
                base = free;
                outputData = new DataPacket(token.incTag(), base+1, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);

                free += dims[0]+1; // increment free
                memory[base] = dims[0];       // save the entryamount into memory




                for(i=base+1; i<free; i++){
                    memory[i] = 0;
                };                            // add 0
                lastdimbase = base;
                dimentries = dims[0];
                overhead = 1;




                // code bloc for all Arrays depending on the Main array
                int autodims;
                // For these two class indexes the last dimension is built below with two words per
                // element. Every other array builds all its dimensions in this loop.
                if(classindex*-1 == 7 || classindex*-1 == 11) autodims = dims.length-1; else autodims = dims.length; // decides whether only the main array or also the last dimension is filled separately
                for(int dimindex = 1; dimindex < autodims; dimindex++){ // one pass per dimension
                    thisdimbase = free;// sets the base for the next dimension

                    for(i=0; i<dimentries+overhead; i++){
                        // i walks the previous level, which holds one length word per sub-array.
                        // Example dims {2,3}: i runs 0..2, and i=1,2 fill memory[21]=24 and
                        // memory[22]=28, each pointing at a 3-slot block with its length word
                        // before it. free goes 23 to 31.
                        if(i%(dims[dimindex-1]+1) != 0 ) {
                            memory[free] = dims[dimindex];
                            memory [lastdimbase+i] = free+1;
                            free = free + dims[dimindex]+1; // +1 because we need to save the length of the next stack array
                        }
                    }
                    lastdimbase = thisdimbase; // set the base of the old dimension to the base of the next dimension
                    dimentries *= dims[dimindex]; // multiplies the entry count by the size of this dimension
                    overhead *= dims[dimindex-1];

                }
                ;

                if(classindex*-1 == 7 || classindex*-1 == 11) { // generates the last dimensions of a ascending array;
                    for (i = 0; i < dimentries + overhead; i++) {
                        if (i % (dims[dims.length - 2] + 1) != 0) {
                            memory[free] = dims[dims.length - 1];
                            memory[lastdimbase + i] = free+1;
                            // Two words per element, matching the NEWARRAY layout.
                            free += dims[dims.length - 1] * 2 + 1;
                        }
                    }
                };

                break;


            case INCWRITE: // aset
                address = address+1;// now uses the address, as subindex

                memory[base+address] = pipeline_operands[2][1];
                break;


            case SETDIM: // set the next dimation value
                // A SETDIM beyond the declared dimension count indexes -1 and throws.
                dims[curdim--] = pipeline_operands[2][1];
                break;


            case MULTIARRAY_FILL_OBJECTS: // fills all arrays that are directly after the opcode 10 with the index which it sets. (ascending Array generation);

                for(i=0; i<dimentries+overhead; i++){
                    if (i % (dims[dims.length - 1] + 1) != 0) {
                        memory[free] = classindex;
                        memory[lastdimbase + i] = free;
                        free += pipeline_operands[2][1];
                    }
                }
                break;

            case ARRAYLENGTH: // astemplate
                base = pipeline_operands[2][1]; //[1] set the address;
                // A negative reference counts as null. Otherwise the length is read from the
                // header word at base-1.
                if(pipeline_operands[2][1] >= 0) { // normal function
                    outputData = new DataPacket(token.incTag(), memory[base - 1], token.getTargetFunctionalUnit(), token.getPort());// put in the first dimension size
                    outport.queueOutput(outputData);
                }
                else{ // null reference
                    Output.newNullPointerException(base, 0, c.fuman().getTokenMachine().getCurrentClassName(), c.fuman().getTokenMachine().getCurrentMethodName());
                };


                break;

            case MULTIARRAY_FILL:
                for(i=1; i<dimentries+overhead; i++){ // needs to start at 1 because of th original array at [0]
                    if (i % (dims[dims.length - 1] + 1) != 0) { // skips the length words of the sub-arrays
                        memory[free] =  pipeline_operands[2][0];
                        memory[lastdimbase+i] = free;
                        free += pipeline_operands[2][1]; // writes the value entryalements for each values
                    }
                }
                break;
            case READ_WIDE: //aloadws


                // Wide elements take two words each, so index i lives at base+2i. Only the first
                // of the pair is read.
                address = pipeline_operands[2][0]*2;
                outputData = new DataPacket(token.incTag(), memory[base+address], token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);

                break;

            case WRITE_WIDE: //set wide
                address = pipeline_operands[2][0]*2;
                // The bound is the stored length times two, matching the scaled address.
                if(address < memory[base-1]*2 && address >= 0){ // bounds check
                    memory[base + address] = pipeline_operands[2][1];
                }
                else{ // out of bounds
                    Output.newArrayIndexOutOfBoundsException(base, memory[base-1]*2, address, c.fuman().getTokenMachine().getCurrentClassName(), c.fuman().getTokenMachine().getCurrentMethodName());
                };

                break;
                /* arrays */
            case NEWARRAY: //array creation
                base = free + 1;
                // Two words per element plus a length word. Example: free 30, length 4 gives base
                // 31, memory[30]=4, 31..38 zeroed, free 39.
                free = free + (2*pipeline_operands[2][1]) +1; // increment stack max pos+1

                memory[base-1] = pipeline_operands[2][1]; // save the length of the array at position base-1
                for(i = base; i<free; i++){
                    memory[i] = 0; // add 2 * 0
                }
                outputData = new DataPacket(token.incTag() ,base, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);

                break;

            case ARRAYSTORE: // write
                address = pipeline_operands[2][0];

                if(address < memory[base - 1] && address >= 0) { // bounds check
                    memory[base + address] = pipeline_operands[2][1];
                }
                else
                {
                    Output.newArrayIndexOutOfBoundsException(base, memory[base-1], address, c.fuman().getTokenMachine().getCurrentClassName(), c.fuman().getTokenMachine().getCurrentMethodName());
                };

                break;
            case ARRAYLOAD:
                address = pipeline_operands[2][0];

                if(address < 0 || address >= memory[base-1]) {
                    Output.newArrayIndexOutOfBoundsException(base, memory[base - 1], address, c.fuman().getTokenMachine().getCurrentClassName(), c.fuman().getTokenMachine().getCurrentMethodName());
                }
                data = memory[base + address];
                outputData = new DataPacket(token.incTag(), data, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;
            case FASTWRITE: //write+
                // Writes at the current address without changing it.
                memory[base + address] = pipeline_operands[2][1];
                break;
            /* allocate memory */
            case ALLOC:// allocates all the entries from the Page size int the function store
                // Unlike NEW and NEWARRAY, ALLOC keeps no header word. The returned base is the
                // first usable word.
                base = free;
                address = 0;
                free = free + pipeline_operands[2][1]; // increment the next free address

                outputData = new DataPacket(token.incTag(),base, token.getTargetFunctionalUnit(), token.getPort());
                outport.queueOutput(outputData);
                break;

            /* Get instructions */
            case BGET: /* bget */
            case CGET:{ /* cget */



                // The first call sends the array length as an extra first packet. CGET doubles the
                // count because wide arrays hold two words per element.
                if (burstcount == -1){
                    state = State.BURST;
                    // first instruction of burst opencode
                    System.out.println("burstmode to init");
                    base = pipeline_operands[2][0]+0; // get the address of the page size from the dimension
                    System.out.println("found a base: " + base);
                    // get the size of the Array ------------------- (starts allways at address base-1!)
                    burstcount = memory[base-1];
                    if(token.getOperation() == CGET){ burstcount = burstcount*2;};  // multiplies by 2 if the array is wide
                    address = 0;


                    System.out.println("Tokentag: " + token.getTag() + " burstinit: lese ab Adresse: " + base + " " + burstcount + " Werte");

                    // sends the length of the array as first Packet
                    System.out.println("Tokentag: " + token.getTag() + " Send length of the Array: " + memory[base-1] + " to Port: " + token.getPort());
                    outputData = new DataPacket(token.incTag(),memory[base-1] , token.getTargetFunctionalUnit(), token.getPort());
                    outport.queueOutput(outputData);

                }
                // With a full buffer, address does not move, so the same element is sent again on
                // a later tick.
                if(!outport.bufferFull()) { // needs to check if new packets are send. if the commuinaction is busy it will stall the pipeline

                    System.out.println("Tokentag: " + token.getTag() + " Read at address " + (base + address) + " Value: " + memory[base + address]);
                    outputData = new DataPacket(token.incTag(), memory[base + address], token.getTargetFunctionalUnit(), token.getPort());
                    outport.queueOutput(outputData);
                    address++;
               }

                break;}

            /* Put instructions */

            case BPUT: /* bput */
            case CPUT: {/* cput */

                if (burstcount == -1){  // init
                    state = State.BURST;
                    burstcount = memory[pipeline_operands[2][0]-1];
                    if(token.getOperation() == CPUT){ burstcount = burstcount*2;};  // multiplies by 2 if the array is wide
                    base = pipeline_operands[2][0]+0;
                    // For a put, the first value comes from the token's operand. Later values
                    // arrive on inports[1].
                    memory[base]= pipeline_operands[2][1]; // write the first value
                    address = 1;
                    System.out.println("Tokentag: " + token.getTag() + " burstinit: schreibe ab Adresse: " + base + " " + burstcount + " Werte");
                    // The setup tick writes only that one value.
                    break;
                }

                        Port port = inports[1];

                        // Only a head packet whose tag matches the token is taken. Otherwise the
                        // tick passes and address stays.
                        if(port.bufferEntries() > 0 && port.getBufferEntry(0).getTag() == token.getTag()) {

                            System.out.println("Tokentag: " + token.getTag() + " Burstwrite: Index: " + address + " Value: " + port.getBufferEntry(0).getData());
                            memory[base + address] = port.getBufferEntry(0).getData(); // write the next received value to base+address
                            port.deleteDataPacket();
                            address++;
                        }



                break;
                }
            default: break;

        }
    }

    @Override
    public SimpleFU getHigherLatencyVersion() {
        return null;
    }

    @Override
    public SimpleFU getSmallerLatencyVersion() {
        return null;
    }

    @Override
    public SimpleFU getHigherThroughputVersion() {
        return null;
    }

    @Override
    public SimpleFU getSmallerThroughputVersion() {
        // The slower variant is a plain ObjectHeap with fixed chip size 200 and priority 15.
        return new ObjectHeap(c, 200, 15, "objectheap");
    }
}
