package zentaren.application;

/**
 * Implemented by components whose current state can be examined through ins_state.
 */
public interface Inspectable {

	public void ins_state(); // inspect the state

}
