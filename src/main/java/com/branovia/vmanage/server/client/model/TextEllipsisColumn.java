/*
 * Renders each row's text inside a div whose CSS classes shorten long strings, with a title
 * attribute for the tooltip. The cell text comes from valueFunction. The tooltip comes from
 * toolTipFunction, or from valueFunction when no tooltip function was given. Both strings are
 * HTML-escaped before they reach the markup.
 */
package com.branovia.vmanage.server.client.model;

import com.google.common.base.Function;
import com.google.gwt.cell.client.Cell;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.cellview.client.TextColumn;

/**
 * {@link com.google.gwt.user.cellview.client.Column} that uses {@link #valueFunction} function for getting column value
 * and {@link #toolTipFunction} function for getting cell tooltip (falls back to {@link #valueFunction} if not set)
 * 
 */
public class TextEllipsisColumn<T> extends TextColumn<T> {

    private Function<T, String> valueFunction;

    private Function<T, String> toolTipFunction;

    public TextEllipsisColumn(Function<T, String> valueFunction) {
        // A null tooltip function is allowed here; getTitle then reuses valueFunction.
        this(valueFunction, null);
    }
    
    public TextEllipsisColumn(Function<T, String> valueFunction, Function<T, String> toolTipFunction) {
        this.valueFunction = valueFunction;
        this.toolTipFunction = toolTipFunction;
    }

    @Override
    public void render(Cell.Context context, T object, SafeHtmlBuilder sb) {
        // The title is pasted into raw HTML, so it must already be escaped, which getTitle does.
        sb.appendHtmlConstant("<div class=\"cut_long_strings column_width\" title=\"" + getTitle(object) + "\">");
        sb.appendEscaped(getValue(object));
        sb.appendHtmlConstant("</div>");

    }

    @Override
    public String getValue(T object) {
        return valueFunction.apply(object);
    }
    
    /**
     * Escaping turns quotes and angle brackets into entities, so tooltip text cannot close the
     * attribute or add tags.
     */
    protected String getTitle(T object) {
        SafeHtmlBuilder sb = new SafeHtmlBuilder();
        String title = toolTipFunction != null ? toolTipFunction.apply(object) : valueFunction.apply(object);
        sb.appendEscaped(title);
        return sb.toSafeHtml().asString();
    }
}
