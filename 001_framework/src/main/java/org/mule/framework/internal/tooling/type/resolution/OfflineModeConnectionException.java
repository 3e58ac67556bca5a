/*
 * ConnectionException marking that resolution ran in offline type resolution mode; every instance
 * carries the fixed message below.
 */
package org.mule.framework.internal.tooling.type.resolution;

import org.mule.runtime.api.connection.ConnectionException;

public class OfflineModeConnectionException extends ConnectionException {

    private static final long serialVersionUID = 1L;
    public static final String OFFLINE_CONNECTION_EXCEPTION_MESSAGE = "Offline Type Resolution mode";

    public OfflineModeConnectionException() {
        super(OFFLINE_CONNECTION_EXCEPTION_MESSAGE);
    }

}
