// Stand-in for org.globus.replica.rls.RLSString2 of the Globus Replica Location Service client,
// which is not served: a pair of strings, here an (LFN, PFN) mapping.
package org.globus.replica.rls;

public class RLSString2 {

	public String s1;

	public String s2;

	public RLSString2(String s1, String s2) {
		this.s1 = s1;
		this.s2 = s2;
	}
}
