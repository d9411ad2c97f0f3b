/*
 * A VlinkCommand that also carries a vLink detection directory string.
 */
package com.branovia.es.data;

public class UpdateVlinkGlobalConfigVlinkCommand extends VlinkCommand {

        private static final long serialVersionUID = -5810816326337015933L;

        private String vlinkDetectionDirectory;

        public String getVlinkDetectionDirectory() {
                return vlinkDetectionDirectory;
        }

        public void setVlinkDetectionDirectory(String vlinkDetectionDirectory) {
                this.vlinkDetectionDirectory = vlinkDetectionDirectory;
        }

}
