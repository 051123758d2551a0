/* Stand-in for AATKit's automatic (CMP-based) detailed consent. */
package com.intentsoftware.addapptr;

public class ConsentAutomatic {
}
