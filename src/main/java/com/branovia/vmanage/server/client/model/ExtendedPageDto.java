/*
 * Adds a hard limit to PageDto. setHardLimit returns this for chaining, and GWTPageConverter fills
 * it with its own cap.
 */
package com.branovia.vmanage.server.client.model;

import com.branovia.dtos.PageDto;

public class ExtendedPageDto<T> extends PageDto<T> {

    private int hardLimit;

    public ExtendedPageDto<T> setHardLimit(int hardLimit) {
        this.hardLimit = hardLimit;
        return this;
    }

    public int getHardLimit() {
        return this.hardLimit;
    }
}
