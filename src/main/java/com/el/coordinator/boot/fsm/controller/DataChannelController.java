/*
 * Exposes template-driven data import and export over HTTP: a client downloads a template by code,
 * posts a data file or a query against that code, then polls progress or fetches the exported file
 * by record id. Every handler hands its path and body values unchanged to DataChannelService and
 * returns the service's result as is, keeping no state and doing no checks of its own. The methods
 * are independent, so nothing here enforces calling them in that order.
 */
package com.el.coordinator.boot.fsm.controller;

import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.core.common.api.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Api(tags = "数据导入导出服务")
@ApiSupport(author = "chen yu", order = 2)
@RestController
@RequestMapping(value = "/com/import", produces = "application/json")
public class DataChannelController {

  /**
   * Field-injected by Spring and used by every handler, so a test that builds this controller
   * directly must set it itself.
   */
  @Autowired
  private DataChannelService dataChannelService;

  /**
   * 进行模板的下载
   */
  @GetMapping(value = "/{tmplCode}/tmpl", produces = "application/octet-stream")
  @ApiOperation(value = "下载模板文件")
  @ApiOperationSupport(order = 1)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true, paramType = "path"),
      }
  )
  public ResponseEntity<InputStreamResource> downloadTmpl(@PathVariable String tmplCode) {
    // Method-level produces overrides the class-level JSON default, so this handler answers with a
    // binary stream; status and headers come entirely from the ResponseEntity the service builds.
    return dataChannelService.downloadByCode(tmplCode);
  }

  /**
   * 根据模板，进行导入数据
   */
  @PostMapping("/{tmplCode}/data")
  @ApiOperation(value = "根据模板导入数据")
  @ApiOperationSupport(order = 2)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true, paramType = "path"),
          @ApiImplicitParam(name = "file", value = "数据文件", required = true)
      }
  )
  public ApiResult<ImportResultRespVO> importData(@PathVariable String tmplCode,
                                                  MultipartFile file) {
    // With no binding annotation, Spring fills the file from the multipart part named after the
    // parameter, as the API docs list it.
    return dataChannelService.importData(tmplCode, file);
  }

  /**
   * 根据模板，进行导出数据
   */
  @PostMapping("/{tmplCode}/export")
  @ApiOperation(value = "根据模板导出数据")
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "tmplCode", value = "模板编号", required = true, paramType = "path"),
          @ApiImplicitParam(name = "queryParam", value = "查询参数", paramType = "body", dataType = "map")
      }
  )
  public ApiResult<ExportResultRespVO> exportData(@PathVariable String tmplCode,
                                                  @RequestBody(required = false) Map<String, Object> queryParam) {
    // The body is optional, so a POST with no body hands the service a null map, not an empty one.
    return dataChannelService.exportData(tmplCode, queryParam);
  }

  /**
   * 下载导出的数据文件
   */
  @GetMapping(value = "/export/{recordId}/file", produces = "application/octet-stream")
  @ApiOperation(value = "下载导出的数据文件")
  @ApiOperationSupport(order = 4)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "recordId", value = "模板编号", required = true),
      }
  )
  public HttpEntity<StreamingResponseBody> downloadExportFile(@PathVariable Long recordId,
                                                              HttpServletResponse response) {
    // StreamingResponseBody is written after this method returns, so errors raised while streaming
    // do not surface here.
    return dataChannelService.downloadExportFile(recordId);
  }


  /**
   * 查询 导出/导入 的进度情况
   */
  @GetMapping("/{recordId}/rate")
  @ApiOperation(value = "查询导入（或导出）进度")
  @ApiOperationSupport(order = 5)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "recordId", value = "记录标识", required = true),
      }
  )
  public ApiResult<ImportRateRespVO> getRate(@PathVariable Long recordId) {
    // Import and export runs share this one progress endpoint, looked up by record id alone with
    // no template code.
    return dataChannelService.getRate(recordId);
  }

}
