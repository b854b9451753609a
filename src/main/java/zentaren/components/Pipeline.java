package zentaren.components;

import zentaren.communication.DataPacket;

/**
 * Implements a pipeline with a given number of elements to delay
 * StackOperations according to the modelled datapath.
 * 
 *
 */
public class Pipeline 
{
	int steps;
	DataPacket[] pipelineH;
	DataPacket[] pipelineL;
	
	public Pipeline(int steps) {
		this.steps = steps;
		pipelineH = new DataPacket[steps];
		pipelineL = new DataPacket[steps];
		
		for(int i=0; i<steps; i++) {
			pipelineL[i] = null;
			pipelineH[i] = null;
		}
	}
	
	/*
	 * shifts all elements in the pipeline one step further
	 * @param dataL data entering the lower 32 bit part
	 * @param dataH data entering the upper 32 bit part
	 * 
	 * @return true if shifting all elements by one step was successful
	 */
	public boolean shift(DataPacket dataL, DataPacket dataH) {
		// Advances only when both halves of the output slot are empty. Otherwise nothing moves and
		// the new data is not taken, so the caller must retry after removeData.
		if ( pipelineL[steps-1] == null && pipelineH[steps-1] == null ) {
			for(int i=steps-2; i>=0; i--) {
				pipelineL[i+1] = pipelineL[i];
				pipelineH[i+1] = pipelineH[i];
			}
			
			pipelineL[0] = dataL;
			pipelineH[0] = dataH;
			
			return true;
		} else {
			return false;
		}
	}
	
	public void removeData() {
		// Clears one half per call, low half first. A slot holding both halves needs two calls
		// before shift can succeed.
		if (pipelineL[steps-1] != null) {
			pipelineL[steps-1] = null;
		}
		else {
			pipelineH[steps-1] = null;
		}
	}
	
	public DataPacket getData(boolean bits64to33) {
		if (bits64to33) {
			return pipelineH[steps-1];
		}
		else {
			return pipelineL[steps-1];
		}
	}
	
	public boolean isEmpty() {
		for(int i=0; i<steps; i++) {
			if (pipelineH[i] != null || pipelineL[i] != null) {
				return false;
			}
		}
		return true;
	}

}
