/*
 * Value pairing an integer order with a string, with chaining setters and equality over both
 * fields.
 */
package com.branovia.core.agents.dtos;

import java.util.Objects;

public class TextEntry{
    private int order;
    private String value;

    public TextEntry setValue(String value){
        this.value = value;
        return this;
    }

    public TextEntry setOrder(int order){
        this.order = order;
        return this;
    }

    public String getValue() {
        return value;
    }

    public int getOrder(){
        return order;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TextEntry))
            return false;
        TextEntry te = (TextEntry) o;
        // Entries are equal only when both order and value match, and two null values count as
        // equal.
        return  this.getOrder() == te.getOrder() && Objects.equals(this.getValue(),te.getValue());
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so entries stay consistent in hash
        // sets.
        return Objects.hash(this.order,this.value);
    }

}
