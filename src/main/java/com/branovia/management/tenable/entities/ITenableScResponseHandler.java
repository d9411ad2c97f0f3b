package com.branovia.management.tenable.entities;

import com.branovia.model.shared.exceptions.BranoviaException;

public interface ITenableScResponseHandler {
    /**
     *
     * @param body the response body of the request
     * @return true to execute callback after successful execution, false to disregard
     * @throws BranoviaException if handling the response fails
     */
    boolean onSuccess(String body) throws BranoviaException;

    /**
     * on unsuccessful request execution
     * @throws BranoviaException if handling the failure fails
     */
    void onError() throws BranoviaException;
}
