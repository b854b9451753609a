/*
 * Unchecked exception with a message, thrown when scheduling fails, such as when no free memory
 * access slot is found.
 */
package zentaren.synth.scheduler;

public class SchedulerException extends RuntimeException{
    private static final long serialVersionUID = 1023270218497714640L;

    public SchedulerException(String message){
        super(message);
    }
}
