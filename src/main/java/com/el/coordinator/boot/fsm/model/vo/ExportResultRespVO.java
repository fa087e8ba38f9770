/*
 * Export answer: whether it ran synchronously, plus the record id.
 */
package com.el.coordinator.boot.fsm.model.vo;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 导出结果
 */
@Data
@AllArgsConstructor
public class ExportResultRespVO {

  private Boolean sync;

  private Long importId;
}
