/*
 * Stores a name and a location for script content and reads that content on demand. A path
 * beginning with "resource::" names a classpath resource, taken as the text after the first "::"
 * and before any further "::". Any other path is opened as a filesystem file.
 * getContentAsByteArray, getContentSize and searchForPattern each split the path the same way and
 * open their own stream per call, so nothing is cached between calls.
 */
package com.branovia.automation.tasks.entities;

import com.branovia.model.BaseEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

import org.apache.commons.io.IOUtils;

@Entity
@Table(name = "AUTOMATION_SCRIPT_FILE")
@SequenceGenerator(name = "AUTOMATION_SCRIPT_FILE_SEQ", allocationSize = 500)
public class AutomationScriptFile extends BaseEntity {

    @Id
    @GeneratedValue(generator = "AUTOMATION_SCRIPT_FILE_SEQ", strategy = GenerationType.SEQUENCE)
    private Long id;

    @Column(name="NAME")
    private String name;

    @Column(name="PATH")
    private String path;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AutomationScriptFile setName(String name) {
        this.name = name;
        return this;
    }

    public String getPath() {
        return path;
    }

    public AutomationScriptFile setPath(String path) {
        this.path = path;
        return this;
    }

    public byte[] getContentAsByteArray() throws IOException {
        if(path.startsWith("resource::")) {
            try (InputStream resourceAsStream = this.getClass().getClassLoader().getResourceAsStream(path.split("::")[1])) {
                // getResourceAsStream returns null instead of throwing when the resource is
                // missing, so that case is turned into an IOException here; try-with-resources
                // closes the stream on both outcomes.
                if(resourceAsStream == null) {
                    throw new IOException(path + " was not found.");
                }
                return IOUtils.toByteArray(resourceAsStream);
            }
        }else{
            try (FileInputStream input = new FileInputStream(getPath())) {
                return IOUtils.toByteArray(input);
            }
        }
    }

    public long getContentSize() throws IOException {
        if(path.startsWith("resource::")) {
            URL resource = this.getClass().getClassLoader().getResource(path.split("::")[1]);
            if(resource == null) {
                throw new IOException(path + " was not found.");
            }
            // getContentLength returns an int and gives -1 when the length is unknown; that value
            // is widened to long and returned as is.
            return resource.openConnection().getContentLength();
        }else{
            return Files.size(Paths.get(getPath()));
        }
    }

    public void deleteContentFile() {
        // The boolean result of File.delete is dropped, so the caller is not told whether the
        // delete worked.
        new File(getPath()).delete();
    }

    // Knuth-Morris-Pratt search; returns the number of bytes read up to the end of the first match, or -1
    public int searchForPattern(byte[] pattern) throws IOException {
        // borders[k] holds the length of the longest proper prefix of the first k pattern bytes
        // that is also their suffix, with borders[0] = -1 as a sentinel; for pattern "ABAB" the
        // table is [-1, 0, 0, 1, 2].
        int[] borders = new int[pattern.length + 1];
        int i = 0;
        int j = -1;
        borders[i] = j;
        while (i < pattern.length) {
            while (j >= 0 && pattern[i] != pattern[j])
                j = borders[j];
            borders[++i] = ++j;
        }
        // bytesRead counts every byte consumed, so the result is the offset just past the first
        // match; scanning "XABAB" for "ABAB" returns 5. A missing resource returns -1, just like
        // reaching end of stream without a match.
        int bytesRead = 0;
        j = 0;
        i = 0;
        InputStream stream = null;
        try {
            if(path.startsWith("resource::")) {
                stream = this.getClass().getClassLoader().getResourceAsStream((path.split("::")[1]));
            }else{
                stream = new FileInputStream(getPath());
            }

            if(stream == null) {
                return -1;
            }
            while (true) {
                if((i = stream.read()) == -1) {
                    return -1;
                }
                bytesRead++;
                // read() returns 0..255, so it is cast to byte before being compared with the
                // signed pattern bytes. On a mismatch, j falls back through the border table and
                // no input is reread.
                while (j >= 0 && (byte)i != pattern[j])
                    j = borders[j];

                j++;
                if (j == pattern.length)
                    return bytesRead;
            }
        }finally {
            if(stream != null)
                stream.close();
        }
    }
}
