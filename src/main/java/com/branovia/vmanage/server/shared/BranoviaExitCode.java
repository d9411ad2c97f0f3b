package com.branovia.vmanage.server.shared;

public enum BranoviaExitCode {
	// general application error
	GENERAL_ERROR(1L),
	WRONG_POWERSHELL_VERSION(216L),
	SCRIPT_FAILURE(340L),
	
	
	// custom exit code for the patching script if updates list is
	// empty
	EMPTY_UPDATES(341L),
	
	// custom exit code in case if no new patch to apply
	// (some missing patches installed, but not all)
	NO_NEW_PATCHING(342L),
	
	// script completed successfully
	OK(0L);
	
	/**
	 * OK is 0 and every other code is nonzero; finding a constant by value means scanning
	 * values().
	 */
	private final long value;
	
	private BranoviaExitCode(long value){
		this.value = value;
	}
	
	public long getValue(){
		return this.value;
	}
}
