package com.ixtetra.qbackup.config.dto;

/**
 * A B2 request that carries the account id. B2Client fills it in from the current authorization
 * before each call.
 */
public interface AccountIdHolder {
    /**
     * In the shown requests this replaces whatever id the constructor was given.
     */
    void setAccountId(String accountId);
}
