package com.obmelia.drmagent.v2;

/**
 * One joined domain, as the native layer reports it. Plain holder with public fields that the
 * native layer fills.
 */
public class RetrieveJoinedDomainsResponse {

    /**
     * The native layer fills these fields, so their names and types are part of that interface.
     */
    public String mAccountID;
    public String mServiceID;
    public int mRevision;

}
