/*
 * Machine kinds with display labels from toString: VM, Standalone, AWS and Azure. AZURE is the
 * only constant whose query-field name, Azure, is not upper case.
 */
package com.branovia.model.shared;

import com.branovia.queryengine.annotations.EnumValueQueryField;

public enum MachineType {
    @EnumValueQueryField(name = "VM") VM {
		@Override
		public String toString() {
			return "VM";
		}
	},
    @EnumValueQueryField(name = "STANDALONE") STANDALONE {
		@Override
		public String toString() {
			return "Standalone";
		}
	},
	@EnumValueQueryField(name = "AWS") AWS {
		@Override
		public String toString() {

			return "AWS";
		}
	},
	@EnumValueQueryField(name = "Azure") AZURE {
		@Override
		public String toString() {

			return "Azure";
		}
	}



}
