/*
 * End-to-end tests of the file endpoints. Each test uploads a generated 64x48 PNG through the
 * host, then checks info, batch query, thumbnail display, download and delete against the stub
 * file server. Every upload gets its own code, so no test shares files with another.
 */
package com.el.coordinator.boot.fsm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

class FileJobsTest extends FsmTestBase {
  private static final String FILES = "/com/file/v1/";

  /**
   * Built once and reused, so each size and content check compares against the same bytes.
   */
  private static final byte[] PNG = png();

  /**
   * Draws an oval on a 64x48 RGB image; the width tells the original from the thumbnail.
   */
  private static byte[] png() {
    BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
    image.getGraphics().fillOval(8, 8, 40, 30);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "png", out);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    return out.toByteArray();
  }

  private String upload() {
    JsonNode result = postFile(FILES + "upload", PNG, "pic.png", "imgThumbnail");
    // Fails the test at once if the upload is refused, so later asserts deal only with stored
    // files.
    assertTrue(result.get("success").asBoolean());
    return result.at("/data/fileCode").asText();
  }

  private BufferedImage show(String query) throws IOException {
    return ImageIO.read(new ByteArrayInputStream(rest.getForObject(FILES + query, byte[].class)));
  }

  @Test
  void uploadedImageShowsItsThumbnailByDefaultAndItsOriginalOnRequest() throws IOException {
    String code = upload();
    // Default and thumbnail=true both give the 16-pixel thumbnail; thumbnail=false gives the
    // 64-pixel original.
    assertEquals(16, show(code + "/show").getWidth());
    assertEquals(16, show(code + "/show?thumbnail=true").getWidth());
    assertEquals(64, show(code + "/show?thumbnail=false").getWidth());
  }

  @Test
  void infoOfOneAndOfSeveralFiles() {
    String code = upload();
    JsonNode info = call(HttpMethod.GET, FILES + code, null).get("data");
    assertEquals("pic.png", info.get("originalName").asText());
    assertEquals("image/png", info.get("mimeType").asText());
    assertEquals(PNG.length, info.get("fileSize").asInt());
    // The unknown code is dropped, leaving one entry.
    JsonNode list = call(HttpMethod.POST, FILES + "query", List.of(code, "unknown")).get("data");
    assertEquals(1, list.size());
    assertEquals(code, list.get(0).get("fileCode").asText());
  }

  @Test
  void downloadGivesTheFileUnderItsOriginalName() {
    ResponseEntity<byte[]> download = rest.getForEntity(FILES + upload() + "/download", byte[].class);
    assertArrayEquals(PNG, download.getBody());
    // The name comes from the Content-Disposition that download sets.
    assertEquals("pic.png", download.getHeaders().getContentDisposition().getFilename());
  }

  @Test
  void deleteOneAndSeveralFiles() {
    String first = upload();
    String second = upload();
    // A single delete answers with the deleted code, after which lookup fails.
    assertEquals(first, call(HttpMethod.DELETE, FILES + first, null).get("data").asText());
    assertFalse(call(HttpMethod.GET, FILES + first, null).get("success").asBoolean());
    // first is already gone, so only second is reported.
    JsonNode deleted = call(HttpMethod.DELETE, FILES + "delete", List.of(second, first)).get("data");
    assertEquals(1, deleted.size());
    assertEquals(second, deleted.get(0).asText());
  }

  @Test
  void unknownFileCodeIsRefused() {
    JsonNode info = call(HttpMethod.GET, FILES + "unknown", null);
    assertFalse(info.get("success").asBoolean());
    assertEquals("文件不存在", info.get("msg").asText());
    // show and download of an unknown code both answer 400.
    assertEquals(400, rest.getForEntity(FILES + "unknown/show", byte[].class).getStatusCodeValue());
    assertEquals(400, rest.getForEntity(FILES + "unknown/download", byte[].class).getStatusCodeValue());
  }
}
