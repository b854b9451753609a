package zentaren.synth.scheduler;

import java.util.Arrays;

import zentaren.components.NewSFU;
import zentaren.synth.SynthData;
import zentaren.synth.model.datum.Datum;

/**
 * Emits tokens in eight passes: LR, AR, LW, AW. In each pass, unscheduled data come first in
 * natural order, then scheduled nodes by ascending slot.
 */
public class SimpleScheduleBasedTokenSequencer extends TokenSequencer{

	private Schedule schedule;
	
	/**
	 * Just a very simple constructor that sets the member variables
	 * ScheduleBased TokenSequencer
	 * @param schedule
	 */
	public SimpleScheduleBasedTokenSequencer(Schedule schedule){
		this.schedule=schedule;
	}
	
	@Override
	public void generateTokenSequence(SynthData syn) {
		// SFU result reservation token
        syn.tokenset().add(syn.sfu(), syn.tokenset().getTagOffset(),NewSFU.PROCESS);
        
        // Sorted so that the unscheduled passes follow Datum natural order.
        Object[] nodes = syn.dg().nodes().toArray();
		Arrays.sort(nodes);

		// Flags are cleared so that marks left from an earlier run do not suppress tokens.
		for(int i = 0; i < nodes.length; i++){
			((Datum)nodes[i]).resetTokenCreated();
		}
		
		Object[] slotkeys = schedule.getTimeslotKeys().toArray();
		// Keys are sorted because the HashMap key order is not ascending.
		Arrays.sort(slotkeys);

		//Generate the Tokens in order of certain priorities
		//1. Leading LR tokens of non-scheduled nodes
		for(int i = 0; i < nodes.length; i++){
			Datum datum = (Datum)nodes[i];
			
			// A null result means the Datum has no node in the schedule.
			if(schedule.nodes(datum) == null){
				datum.gen_lreader(syn);
				datum.setLReadingTokenCreated(true);
			}
		}
		
		//2. LR tokens of scheduled nodes
		for(int i = 0; i < slotkeys.length; i++){
			Object[] nodeset = schedule.getTimeslot((Integer)slotkeys[i]).toArray();
			Arrays.sort(nodeset);
			
			for(Object node : nodeset){
				SchedNode n = (SchedNode)node;
				
				// A node spanning several slots appears in each one. The flag limits it to one
				// token set, emitted at its earliest slot.
				if(!n.node().isLReadingTokenCreated()){
					n.node().gen_lreader(syn);
					n.node().setLReadingTokenCreated(true);
				}
			}
		}
		
		//3. Leading AR tokens of non-scheduled nodes
		for(int i = 0; i < nodes.length; i++){
			Datum datum = (Datum)nodes[i];
			
			//Generate the A-Type-Datum and the APathDatum specific sequences
			if(schedule.nodes(datum) == null){
				datum.gen_areader(syn);
				datum.setAReadingTokenCreated(true);
			}
		}
		
		//4. AR tokens of scheduled nodes
		for(int i = 0; i < slotkeys.length; i++){
			Object[] nodeset = schedule.getTimeslot((Integer)slotkeys[i]).toArray();
			Arrays.sort(nodeset);
			
			for(Object node : nodeset){
				SchedNode n = (SchedNode)node;
				
				//Generate the A-Type-Datum and the APathDatum specific sequences
				if(!n.node().isAReadingTokenCreated() && n.node().isAType()){
					// AR tokens only for A-type data.
					n.node().gen_areader(syn);
					n.node().setAReadingTokenCreated(true);
				}
			}
		}
		
		//5. Leading LW tokens of non-scheduled nodes
		for(int i = 0; i < nodes.length; i++){
			Datum datum = (Datum)nodes[i];
			
			if(schedule.nodes(datum) == null){
				datum.gen_lwriter(syn);
				datum.setWritingTokenCreated(true);
			}
		}
		
		//6. LW tokens of scheduled nodes
		for(Object key : slotkeys){
			Object[] nodeset = schedule.getTimeslot((Integer)key).toArray();
			Arrays.sort(nodeset);
			
			for(Object node : nodeset){
				SchedNode n = (SchedNode)node;
				
				if(!n.node().isWritingTokenCreated()){
					// Passes 6 and 8 share the writing flag, so a node that is both L-type and
					// A-type gets only its LW token.
					if(n.node().isLType()){
						n.node().gen_lwriter(syn);
						n.node().setWritingTokenCreated(true);
					}
				}
			}
		}
		
		//7. Leading AW tokens of non-scheduled nodes
		for(int i = 0; i < nodes.length; i++){
			Datum datum = (Datum)nodes[i];
		
			if(schedule.nodes(datum) == null){
				datum.gen_awriter(syn);
				datum.setWritingTokenCreated(true);
			}
		}
		
		//8. AW tokens of scheduled nodes
		for(Object key : slotkeys){
			Object[] nodeset = schedule.getTimeslot((Integer)key).toArray();
			Arrays.sort(nodeset);
			
			for(Object node : nodeset){
				SchedNode n = (SchedNode)node;
				
				if(!n.node().isWritingTokenCreated()){
					if(n.node().isAType()){
						n.node().gen_awriter(syn);
						n.node().setWritingTokenCreated(true);
					}
				}
			}
		}
		
		// PROCESS used the current tag offset, while STOP takes the incremented one.
		syn.tokenset().add(syn.sfu(), syn.tokenset().incTagOffset(),NewSFU.STOP);
	}

}
