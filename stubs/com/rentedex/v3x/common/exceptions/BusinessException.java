/* Stand-in for the V3X platform class com.rentedex.v3x.common.exceptions.BusinessException: only the members the engine calls. */
package com.rentedex.v3x.common.exceptions;

/**
 * Checked exception the platform's business services (e.g. the organisation manager) throw.
 */
public class BusinessException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
