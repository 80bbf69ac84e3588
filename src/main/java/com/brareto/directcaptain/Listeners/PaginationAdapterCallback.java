/*
 * Callback contract with one method, asking the implementer to retry loading a page.
 */
package com.brareto.directcaptain.Listeners;

public interface PaginationAdapterCallback {

    void retryPageLoad();
}
