// Stand-in for Google Play services (a service of the phone): the result codes the other stand-ins answer.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
