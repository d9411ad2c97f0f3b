/*
 * Read-only tag lookups through TagRepository, each marked @PermitAll and run in a read-only
 * transaction.
 */
package com.branovia.core.tags.services;

import com.branovia.core.localization.services.Messages;
import com.branovia.core.tags.repositories.TagRepository;
import com.branovia.model.Tag;
import com.branovia.model.shared.TagSource;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.PermitAll;

import org.apache.commons.lang.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TagReaderServiceImpl implements TagReaderService{
	
	@Autowired
	private TagRepository repository;

	@PermitAll
	@Transactional(readOnly=true)
	public Set<Tag> readByIds(Long... ids) {
		Set<Tag> result = new HashSet<>();
		// ArrayUtils.isNotEmpty is false for both a null and an empty array, so either returns an
		// empty set without a query.
		if ( ArrayUtils.isNotEmpty(ids) ){
			result = repository.findByIdsIn(Arrays.asList(ids));
			// Any id with no tag makes the sizes differ and raises IllegalArgumentException.
			// Repeated ids do too: (5, 5) yields one tag against an expected 2.
			verifyResultSize(result, ids.length);
		}
		return result;
	}
	
	@Override
	@PermitAll
	@Transactional(readOnly=true)
	public Tag readById(Long id) {
		// An unknown id gives null rather than an exception, so callers must check the result.
		return repository.findById(id).orElse(null);
	}

	@Override
	@PermitAll
	@Transactional(readOnly=true)
	public Set<Tag> readAll() {
		return repository.findAllByOrderByCreationDateDesc();
	}
	
	@PermitAll
	@Transactional(readOnly=true)
	public List<Tag> readBySource(TagSource source) {
		return repository.findAllBySourceOrderByCreationDateDesc(source);
	}

	private void verifyResultSize(Set<Tag> result, int expectedSize) {
		if ( expectedSize != result.size() ){
			throw new IllegalArgumentException(Messages.message("logs_TagService_not_existing_tags"));
		}
	}
}
