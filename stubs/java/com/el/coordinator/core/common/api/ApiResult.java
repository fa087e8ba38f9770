package com.el.coordinator.core.common.api;

import lombok.Data;

/**
 * Stand-in for the maker's ApiResult (no registry serves it): the JSON answer with a code, a
 * success flag, a message and the data; only the members this project calls.
 */
@Data
public class ApiResult<T> {

  private int code;

  private boolean success;

  private String msg;

  private T data;

  public static <T> ApiResult<T> ok(T data) {
    ApiResult<T> result = new ApiResult<>();
    result.setCode(200);
    result.setSuccess(true);
    result.setMsg("操作成功");
    result.setData(data);
    return result;
  }

  public static <T> ApiResult<T> fail(String msg) {
    ApiResult<T> result = new ApiResult<>();
    result.setCode(500);
    result.setMsg(msg);
    return result;
  }
}
