/*
 * Holds the timer scheduler's storage settings (two database strings and a driver delegate class
 * name) as a lazily created singleton, persisted as XML through XStream in timer.config under the
 * engine home. getTimerConfig first installs a default instance, then init replaces it with the
 * parsed file and starts TimerManager; save writes the current singleton back to the same file.
 */
package net.brirozo.bpm.engine.timer;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import net.brirozo.bpm.engine.exception.BPMException;
import net.brirozo.bpm.util.EngineConfig;

public class TimerConfig {
	String database1;
	String database2;
	String driverDelegateClass;
	
	private static TimerConfig timerConfig;
	
	public static TimerConfig getTimerConfig()
	{
		if(timerConfig == null)
		{
			timerConfig = new TimerConfig();
			// init may swap the static field for the parsed object, so the value returned below is
			// the file's content whenever parsing succeeded.
			init();
		}
		return timerConfig;
	}
	
	public static void init()
	{
		try{
			
			File f = new File(getConfigFileName());
			// An absent file is created empty, so the first run reads nothing and keeps the
			// default instance.
			if(!f.exists())
				f.createNewFile();
			FileReader fileReader = new FileReader(getConfigFileName());
			BufferedReader reader = new BufferedReader(fileReader);
			String str = reader.readLine();
			String xmlstring = "";
			while (str != null)
			{
				// Lines are joined without separators, e.g. "<timer_config>" and
				// "<database1>a</database1>" become one string.
				xmlstring += str;
				str = reader.readLine();
			}
			reader.close();
			XStream xstream = initXStream();	 
			// An empty file returns before TimerManager.Init, so the timer manager starts only
			// after a successful parse.
			if(xmlstring.trim().equals(""))
				return ;
			timerConfig = (TimerConfig)xstream.fromXML(xmlstring);
			TimerManager.Init();
		}catch(Exception e)
		{
			// Any failure is only printed, and timerConfig keeps whatever value it held before the
			// call.
			e.printStackTrace();
		}
		
	}
	
	private static XStream initXStream()
	{
		XStream xstream = new XStream();	 
		// The root element timer_config maps to this class; its fields appear as child elements
		// named after them.
		xstream.alias("timer_config", TimerConfig.class);
		return xstream;
	}
	
	private static String getConfigFileName() throws BPMException {
		return EngineConfig.getEngineHome()+"/timer.config";
	}
	
	public static void save()throws BPMException
	{
		try{
			FileOutputStream out = new FileOutputStream(getConfigFileName());
			XStream xstream = initXStream();
			String xml = xstream.toXML(timerConfig);
			// getBytes uses the platform default charset.
			out.write(xml.getBytes());
			out.close();
		}catch(IOException e)
		{
			e.printStackTrace();
		}
	}

	public String getDatabase1() {
		return database1;
	}

	public String getDatabase2() {
		return database2;
	}

	public void setDatabase1(String value) {
		this.database1 = value;
	}

	public void setDatabase2(String value) {
		this.database2 = value;
	}

	public String getDriverDelegateClass() {
		return driverDelegateClass;
	}

	public void setDriverDelegateClass(String driverDelegateClass) {
		this.driverDelegateClass = driverDelegateClass;
	}
}
