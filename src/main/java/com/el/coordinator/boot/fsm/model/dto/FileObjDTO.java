/*
 * File details as the file server returns them from a lookup by code.
 */
package com.el.coordinator.boot.fsm.model.dto;

import lombok.Data;

/**
 * 文件服务器上的文件信息
 */
@Data
public class FileObjDTO {

  private String fileCode;

  private String originalName;

  private String mimeType;

  private Long fileSize;
}
