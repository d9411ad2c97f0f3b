/*
 * GWT text column whose cell text comes from a Guava Function applied to each row object; the
 * function is stored unchecked and called on each getValue.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.google.gwt.user.cellview.client.TextColumn;

public class FunctionTextColumn<T> extends TextColumn<T> {

    private Function<T,String> function;

    public FunctionTextColumn(Function<T, String> function) {
        this.function = function;
    }

    @Override
    public String getValue(T object) {
        return function.apply(object);
    }
}
