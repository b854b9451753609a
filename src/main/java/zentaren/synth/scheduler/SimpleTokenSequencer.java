/*
 * Builds the synthesis token sequence. It first adds a PROCESS token for the SFU at the current
 * tag offset. It then makes four passes over all data-graph nodes in sorted order: L-readers, then
 * A-readers, then L-writers, then A-writers. It ends with a STOP token.
 */
package zentaren.synth.scheduler;

import java.util.Arrays;
import java.util.Comparator;

import zentaren.components.NewSFU;
import zentaren.synth.Interval;
import zentaren.synth.SynthData;
import zentaren.synth.model.datum.Datum;

public class SimpleTokenSequencer extends TokenSequencer{

	private class DatumComparator implements Comparator<Datum>{
		Schedule s;
		public DatumComparator(Schedule s){
			this.s=s;
		}
		
		@Override
		public int compare(Datum d1, Datum d2) {
			Interval s1=s.slot(d1.schednode());
			Interval s2=s.slot(d2.schednode());
			
			if (s1==null){
				if (s2==null) return d1.compareTo(d2);
				else return -1;
			}
			else{
				if (s2==null) return 1;
				else return s1.lbound.compareTo(s2.lbound);
			}
		}	
	}
	
	Schedule s;
	public SimpleTokenSequencer(Schedule s){
		this.s=s;
	}
	
	@Override
	public void generateTokenSequence(SynthData syn) {
		// SFU result reservation token
        syn.tokenset().add(syn.sfu(), syn.tokenset().getTagOffset(),NewSFU.PROCESS);
        // L-R token streams
        Object[] nodes = syn.dg().nodes().toArray();
        // Sorting fixes the order in which tokens are emitted in every pass.
        Arrays.sort(nodes);
        for (int i=0;i<nodes.length;i++){
            ((Datum)nodes[i]).gen_lreader(syn);
        }

        // Leading AR streams
        for (int i=0;i<nodes.length;i++){
            ((Datum)nodes[i]).gen_areader(syn);
        }
        // Leading LW streams
        for (int i=0;i<nodes.length;i++){
            ((Datum)nodes[i]).gen_lwriter(syn);
        }

        for (int i=0;i<nodes.length;i++){
            ((Datum)nodes[i]).gen_awriter(syn);
        }
        syn.tokenset().add(syn.sfu(), syn.tokenset().incTagOffset(),NewSFU.STOP);
	}

}
