/*
 * Holds the state the smart-card timer tasks write; the volatile flags make those writes visible
 * to other threads.
 */
package com.cynevio.api;

/**
 * Internal Java Class holding the state that the smart-card timer tasks set.
 * 
 */
class SmartCard {

	static volatile boolean help = Setup.help;

	volatile boolean timedOut = false;
	volatile boolean interruptFlag = false;
	int returnCode = 0;
	Thread cardThread;
}
