package com.el.stub.host;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Stand-in for a host business service (not this project's code): a Spring Boot app on port 8080
 * with the starter on its class path, handing in UserImport and UserExport for the file server
 * stand-in's user_import and user_export templates. The central file server is set by
 * fsm.server-addr.
 */
@SpringBootApplication
public class HostApp {

  public static void main(String[] args) {
    SpringApplication.run(HostApp.class, args);
  }
}
