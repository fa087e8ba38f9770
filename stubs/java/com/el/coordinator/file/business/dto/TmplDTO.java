package com.el.coordinator.file.business.dto;

import java.util.List;

import lombok.Data;

/**
 * Stand-in for the maker's TmplDTO (no registry serves it): an import/export template as the
 * central file server describes it; attributes are the template's header rows.
 */
@Data
public class TmplDTO {

  private String code;

  private String name;

  private Boolean enabled;

  private Boolean export;

  private List<List<String>> attributes;

  private Integer concurrentLimit;

  private Integer dataLimitPer;

  private Integer asyncThreshold;

  private Integer headRow;

  private Integer fieldTypeRow;
}
