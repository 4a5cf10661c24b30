package com.lorbera.icr.util;

/**
 * Process-wide static state, shared by every caller without locking.
 */
public final class GlobalVariables {

	/** Keeps track of whether the Dictaphone is on or not. */
	public static boolean isDictaphoneOn = false;

	public static boolean boolTest = false;

	/** The number of dictaphone files to merge. */
	public static int numberOfDictaphoneFilesToMerge = 0;
	
}
