// Stand-in for org.globus.replica.rls.RLSAttribute of the Globus Replica Location Service client,
// which is not served: a named attribute value of an LFN (objtype 0) or PFN (objtype 1), either a
// double (valtype 1) or a string (valtype 3).
package org.globus.replica.rls;

public class RLSAttribute {

	public static final int DOUBLE = 1;

	public static final int STRING = 3;

	String name;

	int objtype;

	int valtype;

	private double dval;

	private String sval;

	public RLSAttribute(String name, int objtype, double val) {
		this.name = name;
		this.objtype = objtype;
		valtype = DOUBLE;
		dval = val;
	}

	public RLSAttribute(String name, int objtype, String val) {
		this.name = name;
		this.objtype = objtype;
		valtype = STRING;
		sval = val;
	}

	public double GetDoubleVal() {
		return dval;
	}

	public String GetStrVal() {
		return sval;
	}

	/** The value as kept in the catalogue file. */
	String text() {
		return valtype == DOUBLE ? Double.toString(dval) : sval;
	}
}
