/*
 * Stand-in for com.zendesk.service.ZendeskCallback (Zendesk Support SDK, not served): the result
 * callback of the support providers.
 */
package com.zendesk.service;

public abstract class ZendeskCallback<T> {
    public abstract void onSuccess(T result);

    public abstract void onError(ErrorResponse error);
}
