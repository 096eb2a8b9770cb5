/*
 * Reboots a controller by opening a TCP connection to port 4000 at the given address and writing
 * the text command dbg.reset ended by CRLF.
 */
package syvavo;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

public class DbgPortSyvavo implements ISyvavo {

	public void reboot(String address) throws Exception {
		Socket sock = null;
		try {
			sock = new Socket(address,4000);
			sock.getOutputStream().write("dbg.reset\r\n".getBytes());
		} catch (UnknownHostException e) {
			// Both failure kinds become RebootException naming the host.
			throw(new RebootException("unknown host "+address+" \n"));
		} catch(IOException ioe){
			throw(new RebootException("IO problem communicating with host "+address+" \n"));
		} finally{
			if(sock!=null)
				sock.close();
		}
	}

}
