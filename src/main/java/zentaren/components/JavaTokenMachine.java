package zentaren.components;

import java.util.ArrayList;

import zentaren.communication.Core;
import zentaren.java.ClassReadingException;

/**
 * The token machine for Java bytecode: decodes the bytecode into tokens for the functional units
 */
public class JavaTokenMachine extends JavaTokenMachineStub {

	public JavaTokenMachine(Core c, int chipSize, int priority, String name, ArrayList<String> classpaths, String cname)
			throws ClassNotFoundException, ClassReadingException {
		super(c, chipSize, priority, name, classpaths, cname);
	}

	public static int getGenericityType(byte opcode) {
		throw new UnsupportedOperationException("JavaTokenMachine.getGenericityType comes with issue [folding]");
	}

	@Override
	protected void decodeBytecode() throws Stopped {
		throw new UnsupportedOperationException("JavaTokenMachine.decodeBytecode comes with issue [run]");
	}

	@Override
	protected void decodeNativeInvoke(int nativeIndex) {
		throw new UnsupportedOperationException("JavaTokenMachine.decodeNativeInvoke comes with issue [run]");
	}
}
