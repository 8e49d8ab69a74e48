/*
 * Contract for validating a process definition, starting from its root BPMObject.
 */
package net.brirozo.bpm.definition;

public interface Checker {
     public void check(BPMObject root) ;
}
