/*
 * Checked exception DbgPortSyvavo uses to report unknown-host and I/O failures.
 */
package syvavo;

public class RebootException extends Exception {

	public RebootException(String string) {
	super(string);
	} 
private static final long serialVersionUID = 1L;

}
