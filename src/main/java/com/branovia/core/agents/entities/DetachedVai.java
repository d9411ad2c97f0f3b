/*
 * Pairs a Vai with an icon byte array through chaining setters, and both stay null until they are
 * set.
 */
package com.branovia.core.agents.entities;

public class DetachedVai {

    private Vai vai;
    private byte[] icon;

    public Vai getVai() {
        return vai;
    }

    public DetachedVai setVai(Vai vai) {
        this.vai = vai;
        return this;
    }

    public byte[] getIcon() {
        return icon;
    }

    public DetachedVai setIcon(byte[] icon) {
        this.icon = icon;
        return this;
    }
}
