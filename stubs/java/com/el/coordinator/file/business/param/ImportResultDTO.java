package com.el.coordinator.file.business.param;

import lombok.Builder;
import lombok.Data;

/**
 * Stand-in for the maker's ImportResultDTO (no registry serves it): the result of an import or
 * export, stored on its record.
 */
@Data
@Builder
public class ImportResultDTO {

  private Boolean success;

  private Long numSuc;

  private String failMsg;

  private String fileCode;
}
