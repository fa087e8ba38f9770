/*
 * Contract for files kept on the file server. It covers upload from a request or a local file,
 * lookup of one or several codes, preview, download, and delete of one or several.
 */
package com.el.coordinator.boot.fsm.service;

import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.core.common.api.ApiResult;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * 文件服务，文件存放在文件服务器
 */
public interface FileService {

    ApiResult<FileObjRespVO<?>> upload(MultipartFile file, Map<String, String[]> params);

    /**
     * Raw-typed overload for uploading a local file.
     */
    ApiResult<FileObjRespVO> upload(File file);

    ApiResult<FileObjRespVO<?>> get(String fileCode);

    ApiResult<List<FileObjRespVO<?>>> query(List<String> fileCodes);

    /**
     * child is passed unchanged into the server's content request.
     */
    HttpEntity<Resource> preview(String fileCode, String child);

    HttpEntity<StreamingResponseBody> download(String fileCode, String child);

    ApiResult<String> delete(String fileCode);

    /**
     * Answers with the codes that were actually deleted.
     */
    ApiResult<List<String>> delete(List<String> fileCodes);
}
