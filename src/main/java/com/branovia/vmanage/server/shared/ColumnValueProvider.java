package com.branovia.vmanage.server.shared;

import java.io.Serializable;

/**
 * interface which describes getter for single and multiple column value
 * 
 *
 */
public interface  ColumnValueProvider extends Serializable{
	
	public String getColumnValue (String key);
	
	public String getColumnToolTip (String key);
	
	/**
	 * Returns every value for keys with several per row, where getColumnValue gives one string.
	 */
	public String[] getColumnValues (String key);
}
