/*
 * Holds one component's energy figures: a static share, a sending figure, a NOP figure and a table
 * of dynamic figures keyed by state or slave count. The static and dynamic switches decide which
 * parts the combined getters add; both default to off, so those getters return 0.0 until modes are
 * set.
 */
package zentaren.energy;

import java.util.HashMap;

public class Energyconfiguration {

	boolean valid_static;
	boolean valid_dynamic;
	boolean default_zero_mode;
	double staticconsumption = 0.05;
	double sending = 0.6;
	double nop = 0.3;
	
	HashMap<Integer, Double> dynamicenergy = new HashMap<>();
	
	/**
	 * A missing key prints a message and adds nothing dynamic.
	 */
	public double getEnergyConsumption(Integer state){
		double ec = 0.0;
		if(valid_static)
			ec += staticconsumption;
		
		if(valid_dynamic){
			if(dynamicenergy.containsKey(state)){
				ec += dynamicenergy.get(state);
			}else{
				System.out.println("A Problem with the Configuration file occured - No such state found : " + state);
			}
		}
		
		return ec;
	}
	
	public void setStaticMode(boolean arg){
		valid_static = arg;
	}
	public boolean getStaticMode(){
		return valid_static;
	}
	
	public double getStaticConsumption(){
		return staticconsumption;
	}
	
	public void setStaticConsumption(double arg){
		staticconsumption = arg;
	}
	
	public double getSendingConsumption(){
		double ec = 0.0;
		
		if(valid_static)
			ec = staticconsumption;
		
		if(valid_dynamic)
			ec += sending;
		
		return ec;
	}
	public void setSendingConsumption(double arg){
		sending = arg;
	}
	public double getSendingValue(){
		return sending;
	}
	
	public double getNOPConsumption(){
		double tmp = 0.0;
		if(valid_dynamic)
			tmp = nop;
		if(valid_static)
			tmp += staticconsumption;	
		
		return tmp;
	}
	public void setNOPConsumption(double arg){
		nop = arg;
	}
	
	public void setDynamicMode(boolean arg){
		valid_dynamic = arg;
	}
	
	public boolean getDynamicMode(){
		return valid_dynamic;
	}
	
	/**
	 * A raw lookup that ignores the modes; 999999.0 marks a missing key, and the save methods
	 * write it through unchanged.
	 */
	public double getDynamicConsumption(int arg){
		if(dynamicenergy.containsKey(arg)  ){
			return dynamicenergy.get(arg);
		}else{
			return 999999.0;
		}
		
	}
	
	public void setDefaultZeroMode(boolean arg){
		this.default_zero_mode = arg;
	}
	public boolean getZeroMode(){
		return default_zero_mode;
	}
	
	public void setConfiguration(int key, double d) {
		dynamicenergy.put(key, d);
	}

	/**
	 * Returns the live map, so changes made through it alter this configuration.
	 */
	public HashMap<Integer, Double> getTable(){
		return dynamicenergy;
	}
	
}
