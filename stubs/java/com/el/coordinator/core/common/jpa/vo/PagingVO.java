package com.el.coordinator.core.common.jpa.vo;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Stand-in for the maker's PagingVO (no registry serves it): one page of records and the total.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PagingVO<T> {

  private long total;

  private List<T> records;
}
