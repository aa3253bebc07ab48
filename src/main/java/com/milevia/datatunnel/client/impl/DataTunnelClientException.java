/*
 * Checked exception that the producer contracts declare. It offers the standard constructors for a
 * message, a cause, both, or neither.
 */
package com.milevia.datatunnel.client.impl;

public class DataTunnelClientException extends Exception {

    static final long serialVersionUID = -1l;

    public DataTunnelClientException() {
    }

    public DataTunnelClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataTunnelClientException(String message) {
        super(message);
    }

    public DataTunnelClientException(Throwable cause) {
        super(cause);
    }

}
