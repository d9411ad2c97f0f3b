package com.branovia.utils;

/**
 * Relation of this to that. INCLUDED and INCLUDING are mirror images.
 */
public enum IntersectionResult {

INCLUDED,  	// this is included in that
INCLUDING,  // this contains that
INTERSECT,
NOT_INTERSECT,
EQUAL

}
