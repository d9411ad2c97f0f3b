/*
 * Declares the lookups, creation, saving and merging of ComputerPackage records by package name,
 * version, epoch and OsName, plus listing the packages tied to one PgComputer.
 */
package com.branovia.patchgovernance.services;

import com.branovia.os.OsName;
import com.branovia.patchgovernance.entities.ComputerPackage;
import com.branovia.patchgovernance.entities.PgComputer;

import java.util.Date;
import java.util.List;

/**
 * Interface methods are implicitly public and abstract, so the explicit public modifiers change
 * nothing.
 */
public interface ComputerPackageService {

	/**
	 * Arguments come as name, version, epoch, then osName, not in the order the method name gives.
	 */
	public ComputerPackage findOrCreateByNameOSAndVersionAndEpoch(String name, String version, String epoch, OsName osName, Date sourceTs);
	public List<ComputerPackage> readByNameAndOsNameWithPatches(String name, OsName osName);
	public ComputerPackage readByNameAndVersionAndOsName(String name, String version, OsName osName);
	public ComputerPackage save(ComputerPackage computerPackage);
	public List<ComputerPackage> readByNameInAndOsNameNull(List<String> names);
	/**
	 * Only the second overload takes removeDups.
	 */
	public ComputerPackage saveOrMerge(ComputerPackage computerPackage);
	/**
	 * Because removeDups is declared in an interface, final here does not bind implementing
	 * methods.
	 */
	public ComputerPackage saveOrMerge(ComputerPackage computerPackage, final boolean removeDups);
	public ComputerPackage updateAndMerge(ComputerPackage predecessor, String version);
	public List<ComputerPackage> getByComputer(PgComputer computer);
	/**
	 * osNames is varargs, so calling with none passes an empty array, not null.
	 */
	List<ComputerPackage> readByNameInAndOsNameInWithPatches(List<String> names, OsName... osNames);

}
