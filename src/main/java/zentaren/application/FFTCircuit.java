/*
 * Sets up a fixed set of functional units on the core. The token machine class is named by the
 * first word of the TOKEN_MACHINE configuration value and is created by reflection. Next come the
 * operand and method stacks, object heap, local variable memory, address and jump units, integer
 * and float ALUs, and a parallel bus. After the bus connections are set, the token machine is
 * fetched back from the core, initialized and given its first token. This order matters: the token
 * machine must be allocated before it is initialized or given its first token, and the bus is
 * connected only once all units exist.
 */
package zentaren.application;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;

import zentaren.communication.ChipSizeToSmallException;
import zentaren.communication.Core;
import zentaren.communication.Token;
import zentaren.components.AddressUnit;
import zentaren.components.FALU;
import zentaren.components.IALU;
import zentaren.components.JavaTokenMachine;
import zentaren.components.JumpUnit;
import zentaren.components.LocalVarMemory;
import zentaren.components.ObjectHeap;
import zentaren.components.ParallelBus;
import zentaren.components.StackMemory;
import zentaren.components.TokenGenerator_const;
import zentaren.components.TokenMachine;
import zentaren.java.ClassReadingException;

/**
 * Special circuit calculating FFT using the FPU
 *
 */
public class FFTCircuit extends Circuit {

    public FFTCircuit(Core c, String className, ArrayList<String> classpaths) throws ClassNotFoundException, ClassReadingException, ChipSizeToSmallException {
	super(c, className, classpaths);

	// Prints the class name and each classpath to standard error before the build starts.
	System.err.println("CLASSNAME: " + className);
        for(Iterator<String> it = classpaths.iterator(); it.hasNext();) {
            System.err.println(it.next().toString());
        }

        //
        // Create token machine
        //
	String[] tokenMachineArguments = ((String) c.cf().getv("TOKEN_MACHINE")).split("\\s+");
	try {
	    try {
		// These six arguments go to the first public constructor that reflection returns, so the
		// class has to have a constructor taking them in this order.
		Object[] args = {c, 400, 20, "tokenmachine", classpaths, className};

        System.out.println("using tokenmachine class '"+tokenMachineArguments[0]+"'");
		c.alc().allocateTokenMachine((JavaTokenMachine) Class.forName(tokenMachineArguments[0]).getConstructors()[0].newInstance(args));
	    }
	    catch(IllegalAccessException ie) {
		// Access and instantiation failures are rethrown as ClassNotFoundException, keeping the
		// original as the cause.
		throw new ClassNotFoundException("tokenmachine class '"+tokenMachineArguments[0]+"' not found or not accessible!", ie);
	    }
	    catch(InstantiationException ie) {
		throw new ClassNotFoundException("tokenmachine class '"+tokenMachineArguments[0]+"' not found or not accessible!", ie);
	    }
	    catch(InvocationTargetException ie) {
		// If the token machine's constructor itself throws, the process exits with status 1.
		System.out.println("instantiation of '"+tokenMachineArguments[0]+"' failed! ("+ie+")");
		ie.printStackTrace();
		System.exit(1);
	    }
	    // A unit that does not fit raises ChipSizeToSmallException, which the catch below passes
	    // on unchanged.
	    c.alc().allocateOperandStack(new StackMemory(c, 200, 15, "operandstack"));
	    c.alc().allocateMethodStack(new StackMemory(c, 200, 5, "methodstack"));
	    c.alc().allocateObjectHeap(new ObjectHeap(c, 200, 15, "objectheap"));
	    c.alc().allocateLocalVarMemory(new LocalVarMemory(c, 200, 10, "localvarmemory"));
	    c.alc().allocateAddressUnit(new AddressUnit(c, 100, 5, "addressunit"));
	    c.alc().allocateJumpUnit(new JumpUnit(c, 100, 5, "jumpunit"));
	    c.alc().allocateALU(new IALU(c, 100, 10, "ialu"));
	    c.alc().allocateALU(new FALU(c, 100, 10, "falu"));
	    c.alc().allocateNewBusStructure(new ParallelBus(32));
	    // Called only after every unit and the bus have been allocated.
	    c.busman().setInitialConnections();
	    c.fuman().getTokenMachine().initialize();
	}
	catch(ChipSizeToSmallException cstse) {
	    // a circuit that does not fit on the chip is not built
	    throw cstse;
	}

        //
        // Fulfill functional unit dependencies
        //
	TokenMachine machine = c.fuman().getTokenMachine();
	// Gives the machine a first DECODE_NEXT token so that it starts by decoding.
	machine.setToken(new Token(256L, TokenGenerator_const.DECODE_NEXT));
    }

}
