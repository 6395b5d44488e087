/*
 * Stand-in for the de.fb12.gdt.GridService annotation of a grid service development tool, which
 * is not served: marks a class as a grid service and holds its deployment settings.
 */
package de.fb12.gdt;

public @interface GridService {

	String name();

	String namespace();

	String targetPackage();

	String serviceStyle();

	String resourceStyle();

	String operationProvider();

	boolean loadOnStartup();

	boolean hotLoadable();

	String securityDesc();
}
