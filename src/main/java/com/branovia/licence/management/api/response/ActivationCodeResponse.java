/*
 * Lombok data holder of four fields whose setters return the instance, so calls can be chained.
 */
package com.branovia.licence.management.api.response;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ActivationCodeResponse {
    private boolean isEnoughPermissions;
    private String type;
    private boolean orderMatch;
    private boolean result;
}
