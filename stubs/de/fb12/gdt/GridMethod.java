/*
 * Stand-in for the de.fb12.gdt.GridMethod annotation of a grid service development tool, which
 * is not served: marks a method as an operation of a grid service.
 */
package de.fb12.gdt;

public @interface GridMethod {
}
