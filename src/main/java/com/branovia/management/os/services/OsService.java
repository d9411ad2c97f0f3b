/*
 * Declares lookups of Os entities: every one, or those matching given names passed as a collection
 * or varargs.
 */
package com.branovia.management.os.services;

import com.branovia.management.os.entities.Os;
import com.branovia.os.OsName;

import java.util.Collection;
import java.util.List;

public interface OsService {

	List<Os> read();
	Collection<Os> read(Collection<OsName> osNames);
	Collection<Os> read(OsName... osNames);


}
