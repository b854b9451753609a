package zentaren.application;

import java.util.ArrayList;

import zentaren.communication.Core;
import zentaren.java.ClassReadingException;

/**
 * Base class for a special scheduled circuit.
 *
 */
public abstract class Circuit {
    /**
     * Does nothing itself; subclasses call it first and then build their units on the given core.
     */
    public Circuit(Core c, String class_name, ArrayList<String> classpaths) throws ClassNotFoundException, ClassReadingException {
    }
}
