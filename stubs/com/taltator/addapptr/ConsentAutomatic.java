/* Stand-in for AATKit's automatic (CMP-based) detailed consent. */
package com.taltator.addapptr;

public class ConsentAutomatic {
}
