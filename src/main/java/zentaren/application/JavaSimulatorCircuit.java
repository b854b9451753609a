package zentaren.application;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

import zentaren.communication.ChipSizeToSmallException;
import zentaren.communication.Core;
import zentaren.communication.Token;
import zentaren.components.FALU;
import zentaren.components.IALU;
import zentaren.components.IOUnit;
import zentaren.components.JavaTokenMachine;
import zentaren.components.JumpUnit;
import zentaren.components.LocalVarMemory;
import zentaren.components.ObjectHeap;
import zentaren.components.ParallelBus;
import zentaren.components.StackMemory;
import zentaren.components.ThreadContextMemory;
import zentaren.components.TokenGenerator_const;
import zentaren.java.ClassReadingException;

/**
 * Represents the hardware
 */
public class JavaSimulatorCircuit extends Circuit {
	
	/** 
	 * constructor
	 */
	public JavaSimulatorCircuit(Core c, String className, ArrayList<String> classpaths) throws ClassNotFoundException, ClassReadingException, ChipSizeToSmallException {
		super(c, className, classpaths);
		// Only the first whitespace-separated word, the token machine class name, is used.
		String[] tokenMachineArguments = ((String)c.cf().getv("TOKEN_MACHINE")).split("\\s+");
		
		try {
		try {
			// Constructor arguments in the order the token machine class must accept them.
			Object[] args = {c, 400, 20, "tokenmachine", classpaths, className};
			IOManager.get().acquiref("folding", "stdout", "stdin").println("using tokenmachine class '"+tokenMachineArguments[0]+"'");
			// The order of getConstructors() is unspecified, so the class should have exactly one
			// public constructor. A class that is not a JavaTokenMachine, or arguments that do not
			// match, raise unchecked exceptions that are not caught here.
			c.alc().allocateTokenMachine((JavaTokenMachine)Class.forName(tokenMachineArguments[0]).getConstructors()[0].newInstance(args));
		} catch (IllegalAccessException ie) {
			// if the tokenmachine can not be accessed, the circuit can not be built
			throw new ClassNotFoundException("tokenmachine class '"+tokenMachineArguments[0]+"' not found or not accessible!", ie);
		} catch (InstantiationException ie) {
			// Abstract classes end up here, reported the same way as inaccessible ones.
			throw new ClassNotFoundException("tokenmachine class '"+tokenMachineArguments[0]+"' not found or not accessible!", ie);
		} catch (InvocationTargetException ie) {
			// The constructor itself threw. Building cannot continue, so the process exits with
			// status 1 instead of rethrowing.
			System.out.println("instantiation of '"+tokenMachineArguments[0]+"' failed! ("+ie+")");
			ie.printStackTrace();
			System.exit(1);
		}
                //! Instantiate the operand stack. Set its identifying string.
                c.alc().allocateOperandStack (new StackMemory(c, 200, 15,"operandstack"));
                //! Instantiate the Method Stack. Set its identifying string.
                c.alc().allocateMethodStack (new StackMemory(c, 200, 5,"methodstack"));
                //! Instantiate the Object Heap. Set its identifying string.
		c.alc().allocateObjectHeap (new ObjectHeap(c, 200, 15,"objectheap"));
                //! Instantiate the Variable Store. Set its identifying string.
		c.alc().allocateLocalVarMemory (new LocalVarMemory(c, 200, 10,"localvarmemory"));
                //! Instantiate the JumpUnit. Set its identifying string.
		c.alc().allocateJumpUnit(new JumpUnit(c, 100, 5,"jumpunit"));
                //! Instantiate the Thread Context Memory. Set its identifying string.
		c.alc().allocateThreadContextMemory(new ThreadContextMemory(c, 200, 15,"threadcontextmemory"));
                //! Instantiate the IO Unit. Set its identifying string.
		c.alc().allocateIOUnit(new IOUnit(c, 100, 5,"iounit"));
                //! Instantiate the IALU. Set its identifying string.
		c.alc().allocateALU(new IALU(c, 100, 10,"ialu"));
                //! Instantiate the FALU. Set its identifying string.
		c.alc().allocateALU(new FALU(c, 100, 10,"falu"));
		
		
                //! Instantiate the buses between components.
		c.alc().allocateNewBusStructure (new ParallelBus(32));
		// All six buses must be allocated before setInitialConnections runs.
		c.alc().allocateNewBusStructure (new ParallelBus(32));
		c.alc().allocateNewBusStructure (new ParallelBus(32));
		c.alc().allocateNewBusStructure (new ParallelBus(32));
                c.alc().allocateNewBusStructure (new ParallelBus(32));
		c.alc().allocateNewBusStructure (new ParallelBus(32));
                //! Set initial connections on the Bus.
		c.busman().setInitialConnections();
		
		// Initialized only after all units and bus connections exist.
		c.fuman().getTokenMachine().initialize();
		} catch (ChipSizeToSmallException cstse) {
			// a circuit that does not fit on the chip is not built
			throw cstse;
		}
		
		
                //! Create a new Token.
		JavaTokenMachine machine = c.fuman().getTokenMachine();
		// The first token is placed only after the token machine has been initialized.
		machine.setToken (new Token(256L, TokenGenerator_const.DECODE_NEXT));
	}
}
