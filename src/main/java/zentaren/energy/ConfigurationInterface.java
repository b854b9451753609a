/*
 * Moves energy figures between components and Java properties files in the relative directory
 * energy_configurations/. Each component class has one file, named by its fully qualified class
 * name, and a shared energyconfiguration_settings file holds the global switches. The load methods
 * parse a component file into that component's Energyconfiguration and copy the mode flags from
 * the settings file, while loadsettings copies the settings into an EnergyManager. The save
 * methods write the current figures back under the same keys the loaders read. Every load and save
 * method catches its own errors and only prints a message, so a load that fails partway keeps
 * whatever it set before the failure.
 */
package zentaren.energy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Properties;

import zentaren.components.BusStructure;
import zentaren.components.FunctionalUnit;
import zentaren.components.NewSFU;
import zentaren.synth.model.I;

public class ConfigurationInterface {
	/**
	 * Relative to the working directory; file names are appended directly, so the trailing slash
	 * is needed.
	 */
	String path = "energy_configurations/";

	/**
	 * Boolean.parseBoolean gives false for a missing key, and a missing module_to_focus_on sets
	 * the focus name to null, which equals no class name. If the file cannot be opened, the
	 * manager keeps its current values.
	 */
	public void loadsettings(EnergyManager energym){
		
		Properties prop = new Properties();
		try (InputStream input = new FileInputStream(path+"energyconfiguration_settings")) {

			// load a properties file
			prop.load(input);

			energym.setModuleToFocusOn(prop.getProperty("module_to_focus_on"));
			energym.setModuleFocus(Boolean.parseBoolean(prop.getProperty("module_focus")));
			energym.setCGRAEstimator(Boolean.parseBoolean(prop.getProperty("cgra_estimator")));
			energym.setDefault_zero(Boolean.parseBoolean(prop.getProperty("default_zero_mode")));
			
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundExeption in load Config");
		} catch (IOException e) {
			System.out.println("IOExeption in load Config");
		} catch (NumberFormatException e) {
			System.out.println("NumberFormatExeption in load Config");
		} catch (IllegalArgumentException e) {
			System.out.println("IllegalArgumentExeption in load Config");
		} 
		
	}
	/**
	 * Key 0 holds the notactive figure and keys 1 to 17 hold the figure per number of slaves,
	 * which EnergyManager looks up by the count of connected units. A missing key makes
	 * Double.parseDouble(null) throw NullPointerException, reported below as a missing key;
	 * figures set before that key stay stored, and the mode flags are not set.
	 */
	public void loadConfig(BusStructure bus){
		
		Properties prop = new Properties();
		try (InputStream input = new FileInputStream(path+bus.getClass().getName())) {
			// load a properties file
			prop.load(input);
			bus.getEnergyConfiguration().setStaticConsumption(Double.parseDouble(prop.getProperty("staticenergy")));
			bus.getEnergyConfiguration().setConfiguration(1, Double.parseDouble(prop.getProperty("active_1_slave"))); 
			bus.getEnergyConfiguration().setConfiguration(2, Double.parseDouble(prop.getProperty("active_2_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(3, Double.parseDouble(prop.getProperty("active_3_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(4, Double.parseDouble(prop.getProperty("active_4_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(5, Double.parseDouble(prop.getProperty("active_5_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(6, Double.parseDouble(prop.getProperty("active_6_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(7, Double.parseDouble(prop.getProperty("active_7_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(8, Double.parseDouble(prop.getProperty("active_8_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(9, Double.parseDouble(prop.getProperty("active_9_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(10, Double.parseDouble(prop.getProperty("active_10_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(11, Double.parseDouble(prop.getProperty("active_11_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(12, Double.parseDouble(prop.getProperty("active_12_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(13, Double.parseDouble(prop.getProperty("active_13_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(14, Double.parseDouble(prop.getProperty("active_14_slaves")));
			bus.getEnergyConfiguration().setConfiguration(15, Double.parseDouble(prop.getProperty("active_15_slaves")));
			bus.getEnergyConfiguration().setConfiguration(16, Double.parseDouble(prop.getProperty("active_16_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(17, Double.parseDouble(prop.getProperty("active_17_slaves"))); 
			bus.getEnergyConfiguration().setConfiguration(0, Double.parseDouble(prop.getProperty("notactive")));
			
			// The settings are merged into the same Properties object, so a key present in both
			// files takes the settings value; only the three mode keys are read after this.
			try (InputStream settings = new FileInputStream(path+"energyconfiguration_settings")) {
				prop.load(settings);
			}

			bus.getEnergyConfiguration().setDefaultZeroMode(Boolean.parseBoolean(prop.getProperty("default_zero_mode")));		
			bus.getEnergyConfiguration().setDynamicMode(Boolean.parseBoolean(prop.getProperty("dynamic_consumption")));		
			bus.getEnergyConfiguration().setStaticMode(Boolean.parseBoolean(prop.getProperty("static_consumption")));		
			
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundExeption in load Config");
		} catch (IOException e) {
			System.out.println("IOExeption in load Config");
		} catch (NumberFormatException e) {
			// NumberFormatException extends IllegalArgumentException, so this handler has to stay
			// ahead of the IllegalArgumentException one.
			System.out.println("NumberFormatExeption in load Config");
			System.out.println("nfe in " + bus.getName());
		} catch (NullPointerException e) {
			System.out.println("Missing key in load Config " + path+bus.getClass().getName());
		} catch (IllegalArgumentException e) {
			System.out.println("IllegalArgumentExeption in load Config");
		} 
		
	}
	
	/**
	 * Both files are opened before anything is set, so if either is missing no value changes. The
	 * mode flags are applied first, then sending, NOP and staticenergy, then one dynamic figure
	 * per state field.
	 */
	public void loadConfig( FunctionalUnit fu){
		Properties prop = new Properties();
		Properties prop2 = new Properties();
		
		try (InputStream input = new FileInputStream(path+fu.getClass().getName());
				InputStream input2 = new FileInputStream(path+"energyconfiguration_settings")) {
			// load a properties file
			prop.load(input);
			prop2.load(input2);
			
			fu.getEnergyConfiguration().setDefaultZeroMode(Boolean.parseBoolean(prop2.getProperty("default_zero_mode")));
			fu.getEnergyConfiguration().setDynamicMode(Boolean.parseBoolean(prop2.getProperty("dynamic_consumption")));		
			fu.getEnergyConfiguration().setStaticMode(Boolean.parseBoolean(prop2.getProperty("static_consumption")));		
			fu.getEnergyConfiguration().setSendingConsumption( Double.parseDouble(prop.getProperty("sending")));
			fu.getEnergyConfiguration().setNOPConsumption( Double.parseDouble(prop.getProperty("NOP")));
			fu.getEnergyConfiguration().setStaticConsumption( Double.parseDouble(prop.getProperty("staticenergy")));
				for(Field i : fu.getStates()){
					
					// Each reflected field's static Integer value is the table key and its name is
					// the property key; for example, a field RUN holding 4 stores the RUN property
					// under key 4. An inaccessible field raises IllegalAccessException, caught
					// below.
					fu.getEnergyConfiguration().setConfiguration((Integer) i.get(null), Double.parseDouble(prop.getProperty(i.getName())));
				}
			
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundExeption in load Config " + path+fu.getClass().getName());
		} catch (IOException e) {
			System.out.println("IOExeption in load Config");
		} catch (NumberFormatException e) {
			System.out.println("NumberFormatExeption in load Config");
			System.out.println("nfe in " + fu.getName());
		} catch (NullPointerException e) {
			System.out.println("Missing key in load Config " + path+fu.getClass().getName());
		} catch (IllegalArgumentException e) {
			System.out.println("IllegalArgumentExeption in load Config");
		} catch (IllegalAccessException e) {
			System.out.println("IllegalAccessExeption in load Config");
		}
		
	}

	public void loadConfigNewSFU( NewSFU fu){
		Properties prop = new Properties();
		Properties prop2 = new Properties();
		
		try (InputStream input = new FileInputStream(path+fu.getClass().getName());
				InputStream input2 = new FileInputStream(path+"energyconfiguration_settings")) {
			// load a properties file
			prop.load(input);
			prop2.load(input2);
			
			fu.getEnergyConfiguration().setDefaultZeroMode(Boolean.parseBoolean(prop2.getProperty("default_zero_mode")));
			fu.getEnergyConfiguration().setDynamicMode(Boolean.parseBoolean(prop2.getProperty("dynamic_consumption")));		
			fu.getEnergyConfiguration().setStaticMode(Boolean.parseBoolean(prop2.getProperty("static_consumption")));		
			fu.getEnergyConfiguration().setSendingConsumption( Double.parseDouble(prop.getProperty("sending")));
			fu.getEnergyConfiguration().setStaticConsumption( Double.parseDouble(prop.getProperty("staticenergy")));
			fu.getEnergyConfiguration().setNOPConsumption( Double.parseDouble(prop.getProperty("NOP")));

			for(I i : fu.getStatesNewSFU()){
				
				fu.getEnergyConfiguration().setConfiguration(i.hashCode(), Double.parseDouble(prop.getProperty((""+i.name()))));
			}
			
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundExeption in load Config " + path+fu.getClass().getName());
		} catch (IOException e) {
			System.out.println("IOExeption in load Config");
		} catch (NumberFormatException e) {
			System.out.println("NumberFormatExeption in load Config");
		} catch (NullPointerException e) {
			System.out.println("Missing key in load Config " + path+fu.getClass().getName());
		} catch (IllegalArgumentException e) {
			System.out.println("IllegalArgumentExeption in load Config");
		} 
		
	}
	 
	/**
	 * True only for an existing path that is not a directory; EnergyManager.startup uses it to
	 * choose between loading and reporting a missing file.
	 */
	public boolean checkforConfigFile(FunctionalUnit fu){
		File f = new File(path+fu.getClass().getName());
		if(f.exists() && !f.isDirectory()) { 
			return true;
		}
		return false;
	}
	
	/**
	 * Same test as above, using the bus class name.
	 */
	public boolean checkforConfigFile(BusStructure bus){
		File f = new File(path+bus.getClass().getName());

		if(f.exists() && !f.isDirectory()) { 
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when store completes. FileOutputStream creates or truncates the file on
	 * opening, so an exception before store leaves it empty and returns false. Sending is written
	 * raw through getSendingValue, but NOP goes through getNOPConsumption, whose result depends on
	 * the modes: with the defaults and both modes on, it writes 0.3 + 0.05 = 0.35.
	 */
	public boolean saveConfigFile(FunctionalUnit fu){
		Properties prop = new Properties();

		String name = fu.getClass().getName();
		boolean ret = false;
		try (OutputStream output = new FileOutputStream(path+name)) {

			// set the properties value
			prop.setProperty("staticenergy", String.valueOf(fu.getEnergyConfiguration().getStaticConsumption()) ); 
			prop.setProperty("sending", String.valueOf(fu.getEnergyConfiguration().getSendingValue())); 
			prop.setProperty("NOP", String.valueOf(fu.getEnergyConfiguration().getNOPConsumption())); 
			
			for(Field i : fu.getStates()){
				// A state absent from the table comes back as 999999.0, which is not negative and
				// is written unchanged; only negative figures become 1.3.
				double blubb = fu.getEnergyConfiguration().getDynamicConsumption((Integer) i.get(null));
				if(blubb < 0.0){
					blubb = 1.3;
				}
				prop.setProperty((""+i.getName()), String.valueOf(blubb)); 
			}
			prop.store(output, "Energyconfigurationfile for class : " + name);
			ret = true;
			
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundExeption in save Config");
		} catch (IOException e) {
			System.out.println("IOExeption in save Config");
		} catch(IllegalArgumentException e){
			System.out.println("IllegalArgumentExceptionExeption in save Config");
		} catch(IllegalAccessException e){
			System.out.println("IllegalAccessExeption in save Config");
		}
		return ret;
	}
	
	public boolean saveConfigFileNewSFU(NewSFU fu){
		Properties prop = new Properties();

		String name = fu.getClass().getName();
		boolean ret = false;
		try (OutputStream output = new FileOutputStream(path+name)) {

			// set the properties value
			prop.setProperty("staticenergy", String.valueOf(fu.getEnergyConfiguration().getStaticConsumption()) ); 
			prop.setProperty("sending", String.valueOf(fu.getEnergyConfiguration().getSendingValue())); 
			prop.setProperty("NOP", String.valueOf(fu.getEnergyConfiguration().getNOPConsumption())); 

			
			for(I i : fu.getStatesNewSFU()){
				double blubb = fu.getEnergyConfiguration().getDynamicConsumption(i.hashCode());
				if(blubb < 0.0){
					blubb = 1.3;
				}
				prop.setProperty((""+i.name()), String.valueOf(blubb)); 
			}
			prop.store(output, "Energyconfigurationfile for class : " + name);
			ret = true;
			
		} catch (FileNotFoundException e) {
			System.out.println("FileNotFoundExeption in save Config");
		} catch (IOException e) {
			System.out.println("IOExeption in save Config");
		} catch(IllegalArgumentException e){
			System.out.println("IllegalargumentExceptionExeption in save Config");
		} 
		return ret;
	}
	
	/**
	 * Writes the keys loadConfig(BusStructure) reads: key 1 as active_1_slave and keys 2 to 17 as
	 * active_n_slaves, so the singular form must stay in step with the loader. Negative figures
	 * fall back to 0.3 for slave counts and 0.1 for notactive.
	 */
	public boolean saveConfigFile(BusStructure bus){
		
		Properties prop = new Properties();
		String name = bus.getClass().getName();
		boolean ret = false;
		try (OutputStream output = new FileOutputStream(path+name)) {

			// set the properties value
			prop.setProperty("staticenergy", String.valueOf(bus.getEnergyConfiguration().getStaticConsumption()) ); 
			double blubb = bus.getEnergyConfiguration().getDynamicConsumption(1);
			if(blubb < 0){
				blubb = 0.3;
			}
			prop.setProperty("active_1_slave", String.valueOf(blubb)); 
			for(int n = 2; n <= 17; n++){
				blubb = bus.getEnergyConfiguration().getDynamicConsumption(n);
				if(blubb < 0){
					blubb = 0.3;
				}
				prop.setProperty("active_"+n+"_slaves", String.valueOf(blubb)); 
			}
			blubb = bus.getEnergyConfiguration().getDynamicConsumption(0);
			if(blubb < 0){
				blubb = 0.1;
			}
			prop.setProperty("notactive", String.valueOf(blubb)); 
			prop.store(output, "Energyconfigurationfile for class : " + name);
			ret = true;
			
		} catch (FileNotFoundException e) {
			System.out.println("Exeption in save Config");
		} catch (IOException e) {
			System.out.println("Exeption in save Config");
		} catch(IllegalArgumentException e){
			System.out.println("Exeption in save Config");
		} 
		return ret;
		
	}
}
