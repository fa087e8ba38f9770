package com.el.coordinator.core.common.exception;

/**
 * Stand-in for the maker's BusinessException (no registry serves it): a business error whose
 * message may be shown to the caller.
 */
public class BusinessException extends RuntimeException {

  public BusinessException(String message) {
    super(message);
  }

  public BusinessException(String message, Throwable cause) {
    super(message, cause);
  }
}
