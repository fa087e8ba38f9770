/*
 * File details sent to callers: code, original name, MIME type and size.
 */
package com.el.coordinator.boot.fsm.model.vo;

import lombok.Data;

/**
 * 文件信息
 */
@Data
public class FileObjRespVO<T> {

  private String fileCode;

  private String originalName;

  private String mimeType;

  private Long fileSize;
}
