/*
 * Contract for template-driven data exchange. It covers fetching a template file by code,
 * importing an uploaded sheet, starting an export from query values, fetching an export's file and
 * reading a job's progress by record id.
 */
package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import java.util.Map;

import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 数据导入导出服务
 */
public interface DataChannelService {

    ResponseEntity<InputStreamResource> downloadByCode(String code);

    ApiResult<ImportResultRespVO> importData(String code, MultipartFile dataFile);

    ApiResult<ExportResultRespVO> exportData(String code, Map<String, Object> queryParam);

    /**
     * The id is the importId returned by exportData.
     */
    HttpEntity<StreamingResponseBody> downloadExportFile(Long id);

    /**
     * Takes the record id of a background import or of an export.
     */
    ApiResult<ImportRateRespVO> getRate(Long id);
}
