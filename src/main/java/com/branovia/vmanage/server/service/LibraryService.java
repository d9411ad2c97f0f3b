/*
 * Returns the DAO's full library list inside a read-only transaction, unchanged and without any
 * permission filtering.
 */
package com.branovia.vmanage.server.service;

import com.branovia.dao.LibraryDao;
import com.branovia.model.Library;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class LibraryService {
	
	@Autowired
	private LibraryDao libraryDao;

	@Transactional(readOnly = true)
	public List<Library> getAll() {
		return libraryDao.getAll();
	}
}
