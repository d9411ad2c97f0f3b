/*
 * Returns a query string together with a flag telling whether it was rewritten, and only rewrites
 * it when the injected properties report the product type JetPatch.
 */
package com.branovia.utils;

import com.branovia.properties.BranoviaProperties;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PolicyAndToolsQueryByProductType {
	@Autowired
	private BranoviaProperties branoviaProperties;

	public static class Result {
		public final String query;
		/**
		 * True only when the JetPatch branch ran, even if the rewritten text matches the input.
		 */
		public final boolean changeNeeded;

		public Result(String query, boolean changeNeeded) {
			this.query = query;
			this.changeNeeded = changeNeeded;
		}
	}

	// For JetPatch, restricts the query so that the searchDef field equals "vlink"
	public Result changeQuery(String orig, String searchDef) {
		if (!"JetPatch".equals(branoviaProperties.getProductType())) {
			return new Result(orig, false);
		}
		int managementToolNameInd = orig.indexOf(searchDef);
		if (managementToolNameInd < 0) {
			// Field absent: any non-empty original query becomes the second $and operand; an empty
			// one leaves a single-operand $and.
			orig = "{\"$and\":[{\"" + searchDef + "\":{\"$eq\":\"vlink\"}}"
				+ (orig.isEmpty() ? "" : "," + orig) + "]}";
		} else {
			int endInd = orig.indexOf('}', managementToolNameInd);
			// Field present: text from the field name to its first closing brace is replaced, so
			// {"x":{"$ne":"a"}} with field x becomes {"x":{"$eq":"vlink"}}.
			orig = orig.substring(0, managementToolNameInd) + searchDef + "\":{\"$eq\":\"vlink\"" + orig.substring(endInd);
		}
		return new Result(orig, true);
	}
}
