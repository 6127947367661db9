/*
 * Holds join-domain challenge bytes and the domain controller URL, both public.
 */
package com.obmelia.drmagent.v2;

public class GenerateJoinDomainChallengeResponse {

    public byte[] mChallenge;
    public String mDomainControllerURL;

}
