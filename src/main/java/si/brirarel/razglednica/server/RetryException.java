/*
 * Checked exception that carries only a message.
 */
package si.brirarel.razglednica.server;

public class RetryException extends Exception {
	
	private final static long serialVersionUID = 1L;
	
	public RetryException(String msg) {
		super(msg);
	}
	
}
