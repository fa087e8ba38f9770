package com.el.stub.host;

import java.io.Serializable;
import java.time.LocalDate;

import lombok.Data;

/**
 * Part of the host stand-in: a user record, imported and exported by the user templates.
 */
@Data
public class User implements Serializable {

  private String name;

  private Integer age;

  private LocalDate birthday;
}
