/*
 * Builds an OS DTO from an OS entity: its id, its name as the display name, and an icon URL. The
 * icon is looked up by walking the OS name's hierarchy until RestUtils returns a URL.
 */
package com.branovia.core.agents.controllers;

import com.branovia.core.agents.dtos.OsDto;
import com.branovia.management.os.entities.Os;
import com.branovia.os.OsName;
import com.branovia.rest.RestUtils;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OsConverter {

    @Autowired
    private RestUtils restUtils;

    public OsDto convert(Os os) {
        return new OsDto()
                .setId(os.getId())
                .setDisplayName(os.getName().toString())
                .setImageSrc(getIconUrl(os));
    }

    /**
     * Tries each name that getHierarchyToRoot yields, in the order it yields them, and stops at
     * the first non-null URL. If no name has an image, or the hierarchy is empty, the result is
     * null.
     */
    private String getIconUrl(Os os) {
        String url = null;
        Collection<OsName> hierarchyToRoot = os.getName().getHierarchyToRoot();
        for (OsName osName : hierarchyToRoot) {
            url = restUtils.getOsImageUrl(osName);
            if (url != null)
                break;
        }

        return url;
    }
}
