/*
 * Implements the file service by forwarding each call over the fsm RestTemplate to the file
 * server's /files endpoints. Both public uploads build a multipart form and share one private
 * upload, which posts the form and maps the reply to a response VO. Single lookup, batch query and
 * the download's file name all go through find, which yields the server's data part or null.
 * Preview buffers the whole content before answering, while download streams it straight through
 * to the client.
 */
package com.el.coordinator.boot.fsm.service.impl;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.convert.FileConvert;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StreamUtils;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

@Service
public class FileServiceImpl implements FileService {
    /**
     * Relative to the RestTemplate root; {code} and {child} are filled in order from the trailing
     * arguments of each call.
     */
    private static final String CONTENT_URL = "/files/{code}/content?child={child}";
    /**
     * The RestTemplate from FsmAutoConfiguration, rooted at the file server, so only paths are
     * written here.
     */
    @Autowired
    @Qualifier("fsmRestTemplate")
    private RestTemplate restTemplate;

    @Override
    public ApiResult<FileObjRespVO<?>> upload(MultipartFile file, Map<String, String[]> params) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Every request parameter is copied with all its values, so the server receives the same
        // extra fields the caller sent; an empty map adds none.
        params.forEach((name, values) -> form.addAll(name, Arrays.asList(values)));
        // getResource wraps the upload so the form writer sends it as a file part under its
        // original file name.
        form.add("file", file.getResource());
        return upload(form);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ApiResult<FileObjRespVO> upload(File file) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("file", new FileSystemResource(file));
        // The raw cast bridges the wildcard result to the raw FileObjRespVO this overload
        // declares; the same object is returned.
        return (ApiResult) upload(form);
    }

    private ApiResult<FileObjRespVO<?>> upload(MultiValueMap<String, Object> form) {
        // Posts the form to /files; the server answers with the stored file's code, name, type and
        // size inside an ApiResult.
        ApiResult<UploadFileParam> result = restTemplate.exchange("/files", HttpMethod.POST, new HttpEntity<>(form),
                new ParameterizedTypeReference<ApiResult<UploadFileParam>>() {}).getBody();
        // On success the upload data is converted to the response VO; on failure only the server's
        // message is passed on.
        return result.isSuccess() ? ApiResult.ok(FileConvert.INSTANCE.uploadFileParam2VO(result.getData())) : ApiResult.fail(result.getMsg());
    }

    @Override
    public ApiResult<FileObjRespVO<?>> get(String fileCode) {
        // A null from find becomes a failed result carrying the not-found message.
        FileObjDTO fileObjDTO = find(fileCode);
        return fileObjDTO == null ? ApiResult.fail("文件不存在") : ApiResult.ok(FileConvert.INSTANCE.dto2VO(fileObjDTO));
    }

    @Override
    public ApiResult<List<FileObjRespVO<?>>> query(List<String> fileCodes) {
        // One request per code. Codes giving null are dropped, so the list may be shorter than the
        // input but keeps its order: [known, unknown] yields one entry.
        return ApiResult.ok(fileCodes.stream().map(this::find).filter(Objects::nonNull).map(FileConvert.INSTANCE::dto2VO).collect(Collectors.toList()));
    }

    @Override
    public HttpEntity<Resource> preview(String fileCode, String child) {
        // Reads the whole content into a byte array, then copies the server's Content-Type so the
        // client can display it.
        ResponseEntity<byte[]> content = restTemplate.getForEntity(CONTENT_URL, byte[].class, fileCode, child);
        return ResponseEntity.ok().contentType(content.getHeaders().getContentType()).body(new ByteArrayResource(content.getBody()));
    }

    @Override
    public HttpEntity<StreamingResponseBody> download(String fileCode, String child) {
        // Looked up first, both to get the original name and to fail before any streaming starts;
        // the tests expect HTTP 400 for an unknown code.
        FileObjDTO fileObjDTO = find(fileCode);
        if (fileObjDTO == null) {
            throw new BusinessException("文件不存在");
        }
        // The lambda runs when Spring writes the body, after this method returns, so the content
        // request happens then and its bytes are copied straight to the client.
        StreamingResponseBody body = out -> restTemplate.execute(CONTENT_URL, HttpMethod.GET, null,
                response -> StreamUtils.copy(response.getBody(), out), fileCode, child);
        // Always an octet-stream attachment named after the original file; the UTF-8 form of the
        // filename keeps non-ASCII names intact.
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(fileObjDTO.getOriginalName(), StandardCharsets.UTF_8).build().toString())
                .body(body);
    }

    @Override
    public ApiResult<String> delete(String fileCode) {
        // Returns the server's ApiResult as is, message included when deletion fails.
        return restTemplate.exchange("/files/{code}", HttpMethod.DELETE, null, new ParameterizedTypeReference<ApiResult<String>>() {}, fileCode).getBody();
    }

    @Override
    public ApiResult<List<String>> delete(List<String> fileCodes) {
        // Deletes one code at a time and keeps those whose delete succeeded. After first is
        // deleted, deleting [second, first] returns [second].
        return ApiResult.ok(fileCodes.stream().filter(fileCode -> delete(fileCode).isSuccess()).collect(Collectors.toList()));
    }

    private FileObjDTO find(String fileCode) {
        // Unwraps the data part of GET /files/{code}; callers treat a null as a missing file.
        return restTemplate.exchange("/files/{code}", HttpMethod.GET, null, new ParameterizedTypeReference<ApiResult<FileObjDTO>>() {}, fileCode).getBody().getData();
    }
}
