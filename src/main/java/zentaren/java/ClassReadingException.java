/*
 * Checked exception for class loading failures; toString returns the given text, or the default
 * form when no text was given.
 */
package zentaren.java;

public class ClassReadingException extends Exception {

	private static final long serialVersionUID = -3114913162131134464L;
	
	String output = null;
	
	public ClassReadingException(String text) {
		output = text;
	}
	
	public ClassReadingException() {
	}
	
	public String toString() {
		if(output == null) return super.toString();
		return output;
	}

}
