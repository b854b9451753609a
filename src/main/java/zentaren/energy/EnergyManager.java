/*
 * Accumulates a simulated energy total tick by tick. startup reads the shared settings, zeroes the
 * total and loads a configuration for each functional unit and parallel bus.
 * updateEnergyConsumption is then called once per tick; it sums each component's figure for its
 * current state and adds that sum to the running total read by getCurrentTotalConsumption and
 * printEnergy. When module_focus is set, both passes consider only the class whose fully qualified
 * name equals debugname, and default_zero makes every tick add zero.
 */
package zentaren.energy;

import zentaren.application.IOFacility;
import zentaren.application.IOManager;
import zentaren.communication.BusManager;
import zentaren.communication.FunctionalUnitManager;
import zentaren.components.BusStructure;
import zentaren.components.FunctionalUnit;
import zentaren.components.NewSFU;
import zentaren.components.SimpleFU;

public class EnergyManager {
	
	private ConfigurationInterface configI;
	private double Consumption;
	String debugname="";
	boolean  cgra_estimator, module_focus, default_zero;
	
	public EnergyManager(){
		this.Consumption = 0.0f;
		configI = new ConfigurationInterface();
	}
	
	/**
	 * Returns false when a considered component has no file; a file that exists but fails to parse
	 * is reported inside loadConfig and still counts as found. Components skipped by the focus do
	 * not affect the result.
	 */
	public boolean startup(FunctionalUnitManager fum, BusManager busman ){
	boolean check = true;
		configI.loadsettings(this);
		this.Consumption = 0;
		for(FunctionalUnit i : fum.getFunctionalUnits()){
			boolean enter_loop = true;
			if(module_focus){
				if(!i.getClass().getName().equals(debugname)){
					enter_loop = false;
				}
			}
			try {
				if(enter_loop){
					if(configI.checkforConfigFile(i)){
						configI.loadConfig(i);
					}else{
						check = false;
					}
				}
			} catch (IllegalArgumentException e) {
				System.out.print("IllegalArgumentExeption in startup Config");
				e.printStackTrace();
				check = false;
			} 
	    }
		for(BusStructure b : busman.getParallelBusStructures()){
			boolean enter_loop = true;
			if(module_focus){
				if(!b.getClass().getName().equals(debugname)){
					enter_loop = false;
				}
			}
			try {
				if(enter_loop){
					if(configI.checkforConfigFile(b)){
						configI.loadConfig(b);
					}else{
						check = false;
					}
				}
			} catch (IllegalArgumentException e) {
				System.out.print("IllegalArgumentExeption in startup Config");
				e.printStackTrace();
				check = false;
			} 
			
		}
		
		return check;//true, if all config found
	}

	/**
	 * With the class defaults and both modes on, an idle unit adds 0.3 + 0.05 = 0.35 and a sending
	 * unit adds 0.6 + 0.05 = 0.65. Inactive units add nothing. The returned tick sum is also added
	 * to the total.
	 */
	public double updateEnergyConsumption(FunctionalUnitManager fum, BusManager busman){
		double consumption_on_tick = 0.0;
		if(!default_zero){
			for(FunctionalUnit i : fum.getFunctionalUnits()){
				boolean enter_loop = true;
				if(module_focus){
					if(!i.getClass().getName().equals(debugname)){
						enter_loop = false;
					}
				}
				if(i.isActive()){
					//if nothing executed - get the NOPconsumption
					if(enter_loop ){
						switch(i.getState()){
							case IDLE: consumption_on_tick += i.getEnergyConfiguration().getNOPConsumption();break;
							case BUSY: consumption_on_tick += i.getEnergyConsumptionOnTick();break;
							case PENDING: consumption_on_tick += i.getEnergyConfiguration().getNOPConsumption();break;
							case SYNTH_BUSY: consumption_on_tick += i.getEnergyConsumptionOnTick();break;
							case BURST: 	consumption_on_tick += i.getEnergyConsumptionOnTick();break;	//if executing - get the consumption of the correspondent state
							case BURST_WAIT: 	consumption_on_tick += i.getEnergyConfiguration().getNOPConsumption();break;
							case SEND_DATA: consumption_on_tick += i.getEnergyConfiguration().getSendingConsumption(); break;
							default: consumption_on_tick +=0.0; System.out.print("ERROR : unknown state for energy estimation ");break;
						}
					}
				}
			}
			
			for(BusStructure bus : busman.getParallelBusStructures()){
				boolean enter_loop = true;
				if(module_focus){
					if(!bus.getClass().getName().equals(debugname)){
						enter_loop = false;
					}
				}
				if(enter_loop){
					//a busy bus with dynamic mode gets its static share from getEnergyConsumption below
					if(bus.getEnergyConfiguration().getStaticMode() && (bus.isFree() || !bus.getEnergyConfiguration().getDynamicMode())){
						consumption_on_tick += bus.getEnergyConfiguration().getStaticConsumption();
					}
					if(!bus.isFree()){// in cycles when send fw was active
						if(bus.getEnergyConfiguration().getDynamicMode()){
							// The key is the number of connected units, not of active ones; a
							// count with no entry prints a warning and adds only the static share,
							// if static mode is on.
							consumption_on_tick += bus.getEnergyConfiguration().getEnergyConsumption(bus.getConnectedFUs().size());
						}
					}
				}
			}
			
		}//if not in default zero
		this.Consumption += consumption_on_tick;
		
		return consumption_on_tick;
	}
	
	public double getCurrentTotalConsumption(){
		return this.Consumption;
	}
	
	/**
	 * Clears only the total; both managers are ignored and the loaded configurations stay.
	 */
	public void reset(FunctionalUnitManager fuman, BusManager busman){
		this.Consumption = 0;
	}
	
	void setModuleFocus(boolean arg){
		module_focus = arg;
	}
	
	void setModuleToFocusOn(String arg) {
		debugname = arg;	
	}
	
	void setCGRAEstimator(boolean arg){
		cgra_estimator = arg;		
	}
	
	void setDefault_zero(boolean arg){
		default_zero = arg;		
	}
	public boolean getDefault_zero(){
		return default_zero;
	}
	/**
	 * default_zero is read from the settings only in startup, so a call made before startup still
	 * loads the configuration while the flag keeps its false default.
	 */
	public void newhwstartup(NewSFU sfu, int i){
		sfu.getcgra().setAvailable_pes(i);
		if(!default_zero){
			configI.loadConfigNewSFU(sfu);

		}

	}	
	
	public void printEnergy(){
		IOFacility energy;
		energy = IOManager.get().acquiref("energy", "stdout", "stdin");

		SimpleFU.printTableHeader(energy, "Energy");

		energy.println("Energy consumption: "+this.Consumption);
	}
}
