package com.el.stub.host;

import java.io.Serializable;

import lombok.Data;

/**
 * Part of the host stand-in: the query of the user export.
 */
@Data
public class UserQuery implements Serializable {

  private String name;
}
