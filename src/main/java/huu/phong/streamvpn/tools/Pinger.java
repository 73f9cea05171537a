/*
 * Tests whether a host answers by running the system ping binary with three packets and the given
 * -W timeout, and treats exit code 0 as reachable.
 */
package huu.phong.streamvpn.tools;

import java.util.Locale;

public class Pinger {
	
	public static Pinger instance;
	public Runtime runtime;
	
	public static Pinger getInstance()
	{
		if(instance == null) {
			instance = new Pinger();
		}
		
		return instance;
	}
	
	public Pinger() {
		runtime = Runtime.getRuntime();
	}
	
	public boolean ping(String ip, int timeout)
	{
		try
		{
			String command = String.format(Locale.ENGLISH, "/system/bin/ping -c 3 -W %d %s", timeout, ip);
			
			// Blocks until ping exits; a failure to launch or an interrupted wait is caught and
			// returns false.
			Process pingProcess = runtime.exec(command);
			int exitCode = pingProcess.waitFor();
			pingProcess.destroy();
			
			return exitCode == 0;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
