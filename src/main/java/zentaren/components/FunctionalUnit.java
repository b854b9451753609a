/*
 * Declares what the simulator needs from a functional unit: its ports and priority, token and
 * operand handling, per-tick stepping, statistics and energy data, and the four variants it can be
 * swapped for.
 */
package zentaren.components;

import java.lang.reflect.Field;
import java.util.List;

import zentaren.communication.Port;
import zentaren.communication.Token;
import zentaren.energy.Energyconfiguration;
import zentaren.statistics.Statistic;

public interface FunctionalUnit extends Component {
    
    int getPriority();
    
    Port[] getInPorts();
    
    Port[] getOutPorts();
    
    Port[] getPorts();
    
    void setToken( Token newToken );
    
    void scanInputPorts();
    
    int determineOperandNumber();
    
    int determineFinishTime();
    
    void sendResult();
    
    long getCurrentTag();
    
    boolean isConnectedTo( BusStructure bus );
    
    Statistic getStatistics();
    
    Energyconfiguration getEnergyConfiguration();
    
    void setConfigfile( FunctionalUnit fu );
    
    List<Field> getStates() throws IllegalArgumentException, IllegalAccessException;
    
    double getEnergyConsumptionOnTick();
    
    int getCurrentOperation();
    
    SimpleFU.State getState();
    
    boolean isActive();
    
    boolean nextTick( long ticks );
    
    FunctionalUnit getHigherLatencyVersion();
    
    FunctionalUnit getSmallerLatencyVersion();
    
    FunctionalUnit getHigherThroughputVersion();
    
    FunctionalUnit getSmallerThroughputVersion();
    
    /**
     * Marks units whose results wait in internal stages, with isEmpty reporting whether any
     * remain. FALU_pipe implements it by checking that all of its pipelines are empty.
     */
    public interface Pipelined {
        boolean isEmpty();
    }
}
