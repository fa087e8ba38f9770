/*
 * Holds the file details the file server sends back after an upload.
 */
package com.el.coordinator.boot.fsm.common;

import lombok.Data;

/**
 * 上传文件的参数
 */
@Data
public class UploadFileParam {

  private String fileCode;

  private String originalName;

  private String mimeType;

  private Long fileSize;
}
