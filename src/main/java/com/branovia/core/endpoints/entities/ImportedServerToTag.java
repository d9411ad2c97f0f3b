package com.branovia.core.endpoints.entities;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One server of an imported tags file: the server is matched by any of its non-blank fields.
 */
@Data
@Accessors(chain = true)
public class ImportedServerToTag {
	private String name;
	private String hostName;
	private String ip;
}
