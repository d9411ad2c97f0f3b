package com.branovia.core.agents;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A tool's package (VAI) as tests upload it or leave it in the packages folder. */
public final class VaiPackages {

    private VaiPackages() {
    }

    /**
     * Its package info (the id's unique name, tool, version and the further id fields given, such as the OS family), UI
     * config and icon, then the payload files given as name and text pairs.
     */
    public static byte[] vai(String uniqueName, String tool, String version, String idFields, String... payload) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "__PackageInfo/Package.info", "metaData { id { uniqueName: \"" + uniqueName + "\" payloadName: \"" + tool
                    + "\" payloadVersion: \"" + version + "\" virtualVersion: \"" + version + ".1\" arch: \"x86_64\" " + idFields + " } }");
            entry(zip, "ui/customConfig.json", "{\"variables\":[]}");
            entry(zip, "ui/icon.png", "icon");
            for (int i = 0; i < payload.length; i += 2) {
                entry(zip, "payload/" + payload[i], payload[i + 1]);
            }
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
