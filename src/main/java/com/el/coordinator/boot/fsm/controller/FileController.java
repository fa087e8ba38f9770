/*
 * Serves the file store over HTTP: uploading one file, reading metadata for one or many file
 * codes, showing an image or its thumbnail, streaming a download, and deleting one or many files.
 * Each handler forwards to FileService. Only the image and download handlers add behaviour here:
 * they turn any service exception into an empty 400 response, and the image handler also sets a
 * JPEG content type and a week-long public cache header. A file code is the key that every
 * endpoint after upload takes.
 */
package com.el.coordinator.boot.fsm.controller;

import cn.hutool.extra.servlet.ServletUtil;

import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.core.common.api.ApiResult;
import com.github.xiaoymin.knife4j.annotations.ApiOperationSupport;
import com.github.xiaoymin.knife4j.annotations.ApiSupport;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.time.Duration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * @Description: <b>文件统一服务</b>
 */
@Api(tags = "文件服务")
@ApiSupport(author = "chen yu", order = 1)
@RestController
@RequestMapping(value = "/com/file/v1", produces = "application/json")
public class FileController {

  private static final Logger log = LoggerFactory.getLogger(FileController.class);

  @Autowired
  private FileService fileService;


  @ApiOperation(value = "上传单文件")
  @ApiOperationSupport(order = 1)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "file", value = "要上传的文件", required = true),
          @ApiImplicitParam(name = "_child", value = "子文件标识", paramType = "form")
      }
  )
  @PostMapping("/upload")
  public ApiResult<FileObjRespVO<?>> upload(HttpServletRequest request, MultipartFile file) {
    // Hutool collects all request parameters into a map, so form fields such as the _child flag
    // reach the service next to the file rather than as separate arguments.
    return fileService.upload(file, ServletUtil.getParams(request));
  }


  /**
   * 根据文件标识，查询单个文件信息
   */
  @ApiOperation(value = "查询单个文件信息")
  @ApiOperationSupport(order = 2)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true)
      }
  )
  @GetMapping("/{fileCode}")
  public ApiResult<FileObjRespVO<?>> get(@PathVariable String fileCode) {
    return fileService.get(fileCode);
  }

  /**
   * 根据文件标识，查询多个文件信息
   */
  @ApiOperation(value = "查询多个文件信息")
  @ApiOperationSupport(order = 2)
  @ApiImplicitParams(
      {
          // allowMultiple only tells the API docs that the body is an array of strings; binding
          // comes from the JSON body below.
          @ApiImplicitParam(name = "fileCodes", value = "文件唯一标识", required = true, dataTypeClass = String.class, allowMultiple = true)
      }
  )
  @PostMapping("/query")
  public ApiResult<List<FileObjRespVO<?>>> query(@RequestBody List<String> fileCodes) {
    // Codes arrive as a JSON array in the POST body; order and duplicates pass through to the
    // service unchanged.
    return fileService.query(fileCodes);
  }


  /**
   * 预览图片
   */
  @ApiOperation(value = "显示图片")
  @ApiOperationSupport(order = 3)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true),
          @ApiImplicitParam(name = "thumbnail", value = "是否预览缩略图", defaultValue = "true")
      }
  )
  @GetMapping("/{fileCode}/show")
  public HttpEntity<Resource> show(@PathVariable String fileCode,
      Boolean thumbnail, HttpServletResponse response) {
    // Set unconditionally and before the service call, so the JPEG type applies whatever format
    // the stored file has.
    response.setContentType(MediaType.IMAGE_JPEG_VALUE);
    HttpEntity<Resource> httpEntity = null;
    try {
      // An omitted or true thumbnail value selects the "imgThumbnail" variant, as documented; only
      // an explicit false requests the original image.
      httpEntity = fileService.preview(fileCode, (thumbnail == null || thumbnail ? "imgThumbnail" : null));
    } catch (Exception e) {
      // Any exception from the service becomes an empty 400 and returns before the cache header is
      // added.
      log.error("预览图片异常：", e);
      return ResponseEntity.badRequest().build();
    }
    // Seven days is 604800 seconds, so the header reads max-age=604800, public, letting browsers
    // and shared caches reuse a successful preview.
    CacheControl cacheControl = CacheControl.maxAge(Duration.ofDays(7)).cachePublic();
    response.setHeader(HttpHeaders.CACHE_CONTROL, cacheControl.getHeaderValue());
    return httpEntity;
  }

  /**
   * 根据文件标识，进行文件下载
   */
  @ApiOperation(value = "下载文件")
  @ApiOperationSupport(order = 4)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true)
      }
  )
  @GetMapping(value = "/{fileCode}/download", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
  public HttpEntity<StreamingResponseBody> download(@PathVariable String fileCode) {
    try {
      // Passing null picks no variant, so the stored file itself is sent; only exceptions thrown
      // while the service builds the entity are caught, since the stream body is written after
      // this returns.
      return fileService.download(fileCode, null);
    } catch (Exception e) {
      log.error("下载文件异常：", e);
      return ResponseEntity.badRequest().build();
    }
  }

  /**
   * 根据文件标识，进行文件删除
   */
  @ApiOperation(value = "删除文件")
  @ApiOperationSupport(order = 5)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "fileCode", value = "文件唯一标识", required = true)
      }
  )
  @DeleteMapping("/{fileCode}")
  public ApiResult<String> delete(@PathVariable String fileCode) {
    return fileService.delete(fileCode);
  }

  /**
   * 批量删除文件
   */
  @ApiOperation(value = "批量删除文件")
  @ApiOperationSupport(order = 5)
  @ApiImplicitParams(
      {
          @ApiImplicitParam(name = "fileCodes", value = "文件唯一标识", required = true, dataTypeClass = String.class, allowMultiple = true),
      }
  )
  @DeleteMapping("/delete")
  public ApiResult<List<String>> deleteByIdBatch(@RequestBody List<String> fileCodes) {
    // A DELETE to /delete matches this literal mapping rather than /{fileCode}, as Spring prefers
    // the more specific pattern; codes come in the body as a JSON array.
    return fileService.delete(fileCodes);
  }
}
