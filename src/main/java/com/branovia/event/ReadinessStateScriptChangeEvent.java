/*
 * Spring application event that carries a script tied to an EndpointServer: the script's name,
 * body and digest, plus a delay and a timeout counted in seconds. Every field is set through a
 * chained setter that returns this event, so a publisher can fill it in one expression, and each
 * field stays null until it is set.
 */
package com.branovia.event;

import com.branovia.model.EndpointServer;

import org.springframework.context.ApplicationEvent;

public class ReadinessStateScriptChangeEvent extends ApplicationEvent {
    private EndpointServer endpointServer;
    /**
     * This field is boxed, so an unset delay reads as null, not zero; code that unboxes it must
     * check for null first.
     */
    private Long delaySec;
    private String scriptName;
    private String scriptBody;
    private String scriptDigest;
    /**
     * As with delaySec, null here means the timeout was never set and is distinct from a timeout
     * of zero seconds.
     */
    private Long timeoutSec;

    public ReadinessStateScriptChangeEvent(Object source) {
        super(source);
    }

    public EndpointServer getEndpointServer() {
        return endpointServer;
    }

    public ReadinessStateScriptChangeEvent setEndpointServer(EndpointServer endpointServer) {
        this.endpointServer = endpointServer;
        return this;
    }

    public Long getDelaySec() {
        return delaySec;
    }

    public ReadinessStateScriptChangeEvent setDelaySec(Long delaySec) {
        this.delaySec = delaySec;
        return this;
    }

    public String getScriptName() {
        return scriptName;
    }

    public ReadinessStateScriptChangeEvent setScriptName(String scriptName) {
        this.scriptName = scriptName;
        return this;
    }

    public String getScriptBody() {
        return scriptBody;
    }

    public ReadinessStateScriptChangeEvent setScriptBody(String scriptBody) {
        this.scriptBody = scriptBody;
        return this;
    }

    public String getScriptDigest() {
        return scriptDigest;
    }

    public ReadinessStateScriptChangeEvent setScriptDigest(String scriptDigest) {
        this.scriptDigest = scriptDigest;
        return this;
    }

    public Long getTimeoutSec() {
        return timeoutSec;
    }

    public ReadinessStateScriptChangeEvent setTimeoutSec(Long timeoutSec) {
        this.timeoutSec = timeoutSec;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out scriptBody, so a logged event shows the script's name and digest but not its
        // text, which keeps the output short.
        return "ReadinessStateScriptChangeEvent{" +
                "endpointServer=" + endpointServer +
                ", delaySec=" + delaySec +
                ", scriptName=" + scriptName +
                ", scriptDigest=" + scriptDigest +
                ", timeoutSec=" + timeoutSec +
                '}';
    }
}
