/*
 * Reboot abstraction, so tests can swap in a fake that only records calls.
 */
package syvavo;

public interface ISyvavo {
public void reboot(String address) throws Exception ;
}
