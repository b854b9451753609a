/*
 * Mutable bean that summarizes a CGRA by id, its chronological and configuration steps and an
 * sfuState string; each field keeps its default, 0 or null, until its setter is called.
 */
package zentaren.debugger.model;

import java.io.Serializable;

public class CGRASummary implements Serializable {

	private static final long serialVersionUID = -5184310813331137746L;

	private int id;

	private int chronologicalStep;

	private int configurationStep;

	private String sfuState;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getChronologicalStep() {
		return chronologicalStep;
	}

	public void setChronologicalStep(int chronologicalStep) {
		this.chronologicalStep = chronologicalStep;
	}

	public int getConfigurationStep() {
		return configurationStep;
	}

	public void setConfigurationStep(int configurationStep) {
		this.configurationStep = configurationStep;
	}

	public String getSfuState() {
		return sfuState;
	}

	public void setSfuState(String sfuState) {
		this.sfuState = sfuState;
	}

}
