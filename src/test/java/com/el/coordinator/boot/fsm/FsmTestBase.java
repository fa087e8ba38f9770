package com.el.coordinator.boot.fsm;

import com.alibaba.excel.EasyExcelFactory;
import com.el.stub.fileserver.FileServerApp;
import com.el.stub.host.HostApp;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Runs the host stand-in with the starter against the file server stand-in, both on free ports.
 */
@SpringBootTest(classes = HostApp.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
abstract class FsmTestBase {
  /**
   * Port 0 lets the OS pick a free port. Being static, this context is shared by every subclass in
   * the same JVM, and nothing here closes it.
   */
  static final ConfigurableApplicationContext FILE_SERVER = new SpringApplicationBuilder(FileServerApp.class).run("--server.port=0");

  /**
   * The cast holds for a servlet web app. The port is read after startup, so it is the one
   * actually bound rather than 0.
   */
  static final String SERVER_ADDR = "http://localhost:" + ((WebServerApplicationContext) FILE_SERVER).getWebServer().getPort();

  private static final ObjectMapper MAPPER = new ObjectMapper();

  @Autowired
  TestRestTemplate rest;

  @DynamicPropertySource
  static void serverAddr(DynamicPropertyRegistry registry) {
    // The supplier is read when the host context starts. That happens after class initialization,
    // so SERVER_ADDR already holds the real port.
    registry.add("fsm.server-addr", () -> SERVER_ADDR);
  }

  JsonNode call(HttpMethod method, String url, Object body) {
    try {
      // A null body sends no request entity. The response body is parsed as JSON, and any failure,
      // from the exchange or the parse, is rethrown unchecked.
      return MAPPER.readTree(rest.exchange(url, method, body == null ? null : new HttpEntity<>(body), String.class).getBody());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  JsonNode postFile(String url, byte[] content, String filename, String child) {
    MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
    // Overriding getFilename gives the part a filename in its Content-Disposition, so it is sent
    // as a file part. A bare ByteArrayResource reports no filename.
    form.add("file", new ByteArrayResource(content) {
      @Override
      public String getFilename() {
        return filename;
      }
    });
    // A null child sends no _child field at all.
    if (child != null) {
      form.add("_child", child);
    }
    return call(HttpMethod.POST, url, form);
  }

  /** The record as the file server stand-in keeps it. */
  JsonNode record(long id) {
    return MAPPER.valueToTree(new RestTemplate().getForObject(SERVER_ADDR + "/records/" + id, Map.class)).get("data");
  }

  static List<Map<Integer, String>> readSheet(byte[] xlsx) {
    // With headRowNumber(0) no row is treated as a header, so every row comes back, each keyed by
    // its zero-based column index.
    return EasyExcelFactory.read(new ByteArrayInputStream(xlsx)).sheet(0).headRowNumber(0).doReadSync();
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    // This polls at most 100 times, 100 ms apart, which is about 10 seconds plus the time spent
    // evaluating the condition.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    // The condition is checked once more after the loop, so a state reached during the last sleep
    // still passes.
    if (!condition.getAsBoolean()) {
      throw new AssertionError("timed out");
    }
  }
}
