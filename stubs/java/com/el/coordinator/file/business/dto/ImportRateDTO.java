package com.el.coordinator.file.business.dto;

import lombok.Builder;
import lombok.Data;

/**
 * Stand-in for the maker's ImportRateDTO (no registry serves it): progress of an import or export.
 */
@Data
@Builder
public class ImportRateDTO {

  private String tmplCode;

  private Long total;

  private Long count;

  private Boolean finish;
}
