/*
 * Stand-in for com.zendesk.service.ErrorResponse (Zendesk Support SDK, not served). The requests
 * are kept on this device, so no call fails with one here.
 */
package com.zendesk.service;

public interface ErrorResponse {
    String getReason();
}
