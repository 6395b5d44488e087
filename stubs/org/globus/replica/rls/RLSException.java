// Stand-in for org.globus.replica.rls.RLSException of the Globus Replica Location Service client,
// which is not served: an error of the catalogue with its return code (codes listed in RLSClient).
package org.globus.replica.rls;

public class RLSException extends Exception {

	private int rc;

	public RLSException(int rc, String message) {
		super(message + " (rc " + rc + ")");
		this.rc = rc;
	}

	public RLSException(int rc, String message, Throwable cause) {
		super(message + " (rc " + rc + ")", cause);
		this.rc = rc;
	}

	public int GetRC() {
		return rc;
	}
}
