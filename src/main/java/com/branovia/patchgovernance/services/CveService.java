/*
 * Contract for a paged search that returns strings matching a JsonQuery, with a flag for
 * uniqueness.
 */
package com.branovia.patchgovernance.services;

import com.branovia.dtos.PageDto;
import com.branovia.queryengine.entities.JsonQuery;

public interface CveService {

	PageDto<String> search(JsonQuery q, Integer page, boolean isUnique);

}
