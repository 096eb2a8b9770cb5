/*
 * Command-line entry point that reboots the one given host through DbgPortSyvavo.
 */
package syvavo;

public class RebootController {

	public static void main(String[] args) {
		if(args.length!=1){
			usage();
			return;
		}
		String host = args[0];
		
ISyvavo syvavo;
		try {
			syvavo = new DbgPortSyvavo();
			syvavo.reboot(host);
			
		} catch (Exception e1) {
			// Failures are printed, not rethrown, so main returns normally either way.
			System.out.println("reboot failed reason: "+e1.getMessage()+" \n");
		}
	}

	
	
	private static void usage() {
System.out.println("call with ip address of controller to restart\n");
	}
	
	
	
}
