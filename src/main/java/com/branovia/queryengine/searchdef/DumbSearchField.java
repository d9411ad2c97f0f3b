package com.branovia.queryengine.searchdef;

/**
 * acts as value of search field, but always == to other DumbSearchField instances 
 */
class DumbSearchField implements Comparable<DumbSearchField> {

	@Override
	public int compareTo(DumbSearchField o) {
		// Returns zero for every argument, including null, since o is never read.
		return 0;
	}
	
}
