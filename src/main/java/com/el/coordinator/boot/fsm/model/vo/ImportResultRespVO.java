/*
 * Import answer: a sync flag, then either counts and per-row failure messages for a run done at
 * once, or the record id of a background run.
 */
package com.el.coordinator.boot.fsm.model.vo;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * 导入结果
 */
@Data
@Builder
public class ImportResultRespVO {

  private Boolean sync;

  private SyncResult syncResult;

  private AsyncResult asyncResult;

  @Data
  @Builder
  public static class SyncResult {

    private Integer total;

    private Integer numSuccess;

    /**
     * One message per rejected row, each naming its sheet row.
     */
    private List<String> failRecords;
  }

  @Data
  @Builder
  public static class AsyncResult {

    private Long importId;
  }
}
