/*
 * End-to-end tests of the import and export endpoints, run over HTTP against a stub file server
 * and a stub host. Imports post generated sheets whose first two rows are labels and field names.
 * Every tenth data row from index 1 has a blank name, so per-row failures can be checked.
 * Background jobs are followed by polling /rate until finished, then the stored record until it
 * holds a result. Other tests cover template download, size limits, the limiter, leftover security
 * context on pool threads, and closing unfinished records when a host starts.
 */
package com.el.coordinator.boot.fsm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.excel.EasyExcelFactory;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.stub.fileserver.FileServerApp;
import com.el.stub.host.HostApp;
import com.el.stub.host.User;
import com.el.stub.host.UserImport;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

class DataChannelJobsTest extends FsmTestBase {
  /**
   * Base path of the host's import and export endpoints.
   */
  private static final String IMPORT = "/com/import/";

  /**
   * First header row of generated sheets.
   */
  private static final List<String> LABELS = List.of("姓名", "年龄", "生日");

  /**
   * Second header row: bean field names in column order.
   */
  private static final List<String> FIELDS = List.of("name", "age", "birthday");

  @Autowired
  private UserImport userImport;

  /**
   * Builds an xlsx in memory with two header rows and count data rows, then posts it to the
   * template's data endpoint. Row i has name+i, age 20+i and birthday 2000-01-0(i%9+1), and rows
   * with i%10 == 1 get a blank name. With count 3 the blank row is i=1, sheet row 4 (two header
   * rows, then one-based).
   */
  private JsonNode importUsers(String tmplCode, int count, String name) {
    List<List<Object>> rows = new ArrayList<>(List.of(new ArrayList<>(LABELS), new ArrayList<>(FIELDS)));
    for (int i = 0; i < count; i++) {
      rows.add(List.of(i % 10 == 1 ? "" : name + i, 20 + i, "2000-01-0" + (i % 9 + 1)));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    EasyExcelFactory.write(out).sheet("用户").doWrite(rows);
    return postFile(IMPORT + tmplCode + "/data", out.toByteArray(), "users.xlsx", null);
  }

  /**
   * Starts the user_export export filtered by name.
   */
  private JsonNode export(String name) {
    return call(HttpMethod.POST, IMPORT + "user_export/export", Map.of("name", name));
  }

  private JsonNode rate(long id) {
    return call(HttpMethod.GET, IMPORT + id + "/rate", null);
  }

  /** Follows a job through /rate and then to its stored result. */
  private void awaitEnd(long id) throws InterruptedException {
    await(() -> rate(id).at("/data/finish").asBoolean());
    // The record must also hold success, so the checks that follow read a closed record.
    await(() -> record(id).has("success"));
  }

  @Test
  void templateDownloadForKnownAndUnknownCode() {
    // Known template: the file name comes from the server's Content-Disposition, and its first two
    // rows are the labels and the field names.
    ResponseEntity<byte[]> tmpl = rest.getForEntity(IMPORT + "user_import/tmpl", byte[].class);
    assertEquals("用户导入.xlsx", tmpl.getHeaders().getContentDisposition().getFilename());
    List<Map<Integer, String>> rows = readSheet(tmpl.getBody());
    assertEquals(List.of(LABELS, FIELDS), List.of(new ArrayList<>(rows.get(0).values()), new ArrayList<>(rows.get(1).values())));
    // An unknown code answers 404.
    assertEquals(404, rest.getForEntity(IMPORT + "unknown/tmpl", byte[].class).getStatusCodeValue());
  }

  @Test
  void syncImportReportsBadRowsByRowNumberAndKeepsTheGoodOnes() {
    // Three rows are answered at once, while the 25 rows of the next test go to the background.
    JsonNode result = importUsers("user_import", 3, "同步").get("data");
    assertTrue(result.get("sync").asBoolean());
    // Rows i=0 and i=2 pass; i=1 has a blank name at sheet row 4.
    assertEquals(2, result.at("/syncResult/numSuccess").asInt());
    assertEquals("第4行：姓名不能为空", result.at("/syncResult/failRecords/0").asText());
    // Row i=2 gives age 22 and birthday 2000-01-03 (2%9+1), read back from the stub host's stored
    // users.
    User kept = userImport.getUsers().stream().filter(user -> "同步2".equals(user.getName())).findFirst().orElseThrow();
    assertEquals(22, kept.getAge());
    assertEquals(LocalDate.of(2000, 1, 3), kept.getBirthday());
  }

  @Test
  void asyncImportIsFollowedThroughRateToItsStoredResult() throws InterruptedException {
    // Blank names at i=1, 11 and 21, that is sheet rows 4, 14 and 24.
    JsonNode result = importUsers("user_import", 25, "异步").get("data");
    assertFalse(result.get("sync").asBoolean());
    long id = result.at("/asyncResult/importId").asLong();
    awaitEnd(id);
    JsonNode rate = rate(id).get("data");
    assertEquals(25, rate.get("total").asInt());
    // 25 - 3 = 22 successes, and 22/25 gives 88%.
    assertEquals(22, rate.get("count").asInt());
    assertEquals("88%", rate.get("rate").asText());
    // Failures are stored joined in row order.
    assertEquals("第4行：姓名不能为空；第14行：姓名不能为空；第24行：姓名不能为空", record(id).get("failMsg").asText());
  }

  @Test
  void importErrorAnswers() {
    // Zero rows is refused as empty; 101 exceeds the template's per-request limit of 100; an
    // unknown template code has no service.
    assertEquals("导入失败，导入数据为空", importUsers("user_import", 0, "空").get("msg").asText());
    assertEquals("导入失败，每次最多允许导入100条", importUsers("user_import", 101, "多").get("msg").asText());
    assertEquals("数据服务不存在或未启用", importUsers("unknown", 1, "无").get("msg").asText());
  }

  @Test
  void importWithoutPerRequestLimit() {
    // Changes the stub server's template object in place, so finally must restore 100 for the
    // other tests.
    TmplDTO tmpl = FILE_SERVER.getBean(FileServerApp.class).tmpl("user_import").getData();
    tmpl.setDataLimitPer(null);
    try {
      // With no per-request limit the import still runs: 3 rows, 2 successes.
      assertEquals(2, importUsers("user_import", 3, "无限").at("/data/syncResult/numSuccess").asInt());
    } finally {
      tmpl.setDataLimitPer(100);
    }
  }

  @Test
  void syncExportFileHoldsTheHeaderRowsThenTheUsers() throws IOException {
    // One matching user; the export answers at once.
    importUsers("user_import", 1, "导出");
    JsonNode result = export("导出").get("data");
    assertTrue(result.get("sync").asBoolean());
    // A synchronous export still names its record, which is used to fetch the file.
    byte[] file = rest.getForObject(IMPORT + "export/" + result.get("importId").asLong() + "/file", byte[].class);
    List<Map<Integer, String>> rows = readSheet(file);
    // Two header rows plus the one user.
    assertEquals(3, rows.size());
    // Cells come back as text: age 20 and the birthday as written.
    assertEquals(List.of("导出0", "20", "2000-01-01"), new ArrayList<>(rows.get(2).values()));
    try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(file))) {
      // The freeze split starts at row 2, below both header rows.
      assertEquals(2, workbook.getSheetAt(0).getPaneInformation().getHorizontalSplitTopRow());
    }
  }

  @Test
  void asyncExportIsFollowedThroughRateToItsFile() throws InterruptedException {
    // Two imports of 8 rows; the blank name at i=1 in each leaves 7 + 7 = 14 matching users.
    importUsers("user_import", 8, "大批");
    importUsers("user_import", 8, "大批");
    JsonNode result = export("大批").get("data");
    assertFalse(result.get("sync").asBoolean());
    long id = result.get("importId").asLong();
    awaitEnd(id);
    assertEquals("100%", rate(id).at("/data/rate").asText());
    List<Map<Integer, String>> rows = readSheet(rest.getForObject(IMPORT + "export/" + id + "/file", byte[].class));
    // Two header rows plus 14 users.
    assertEquals(2 + 14, rows.size());
  }

  @Test
  void asyncExportLeavesNoUserOnThePoolThreads(@Autowired DataChannelService service,
      @Autowired @Qualifier("yst_el_taskExecutor") ThreadPoolTaskExecutor executor) throws Exception {
    importUsers("user_import", 8, "登录");
    importUsers("user_import", 8, "登录");
    // The user is set only around the service call; clearContext runs even if the call fails.
    SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken("tester", null));
    long id;
    try {
      id = service.exportData("user_export", Map.of("name", "登录")).getData().getImportId();
    } finally {
      SecurityContextHolder.clearContext();
    }
    awaitEnd(id);
    // Tasks blocked at one barrier pass only when all are running at once, so each runs on its own
    // thread and every core thread gets checked.
    CyclicBarrier barrier = new CyclicBarrier(executor.getCorePoolSize());
    List<Future<Authentication>> users = new ArrayList<>();
    for (int i = 0; i < executor.getCorePoolSize(); i++) {
      users.add(executor.submit(() -> {
        barrier.await(10, TimeUnit.SECONDS);
        return SecurityContextHolder.getContext().getAuthentication();
      }));
    }
    for (Future<Authentication> user : users) {
      // Null on every thread shows the export left no user behind on the pool.
      assertNull(user.get());
    }
  }

  @Test
  void exportErrorAnswersAndUnknownRecord() {
    // No matching user yields a message. For an unknown record id, /rate yields a message and the
    // file endpoint answers 400.
    assertEquals("导出失败，没有符合条件的数据", export("无此人").get("msg").asText());
    assertEquals("导入记录不存在", rate(999999).get("msg").asText());
    assertEquals(400, rest.getForEntity(IMPORT + "export/999999/file", byte[].class).getStatusCodeValue());
  }

  @Test
  void limiterRefusesBeyondTheLimitAndReleases() {
    // LIMITER is static, so this code name is used by this test alone.
    assertTrue(FsmTmplSupport.updateLimiter("limited", "2", 1, true));
    assertTrue(FsmTmplSupport.updateLimiter("limited", "2", 1, true));
    assertFalse(FsmTmplSupport.updateLimiter("limited", "2", 1, true));
    assertTrue(FsmTmplSupport.updateLimiter("limited", "2", 1, false));
    assertTrue(FsmTmplSupport.updateLimiter("limited", "2", 1, true));
  }

  @Test
  void recordLeftUnfinishedIsClosedAsFailedOnStart(@Autowired FsmTmplSupport fsmTmplSupport) throws InterruptedException {
    // Saved directly, so no job ever runs for it and it stays unfinished.
    long id = fsmTmplSupport.saveRecord("user_import", null, "tester", null);
    // A second host on a random port, pointed at the same file server, closes the record while
    // starting.
    try (ConfigurableApplicationContext ignored = new SpringApplicationBuilder(HostApp.class)
        .run("--server.port=0", "--fsm.server-addr=" + SERVER_ADDR)) {
      await(() -> record(id).has("success"));
    }
    // Closed with success false and the abnormal-stop message.
    assertFalse(record(id).get("success").asBoolean());
    assertEquals("系统异常停止", record(id).get("failMsg").asText());
  }
}
