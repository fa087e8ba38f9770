/*
 * Client for the file server's template and job-record endpoints, plus two pieces of in-process
 * state. saveRecord creates a record; the record is then updated with its total and final result,
 * and read back as progress or as its stored file code. While a job runs, its progress can be kept
 * in rateCache by record id and read without a server call. LIMITER counts running jobs per
 * template code, shared by all instances, and updateLimiter admits or releases them under one
 * lock.
 */
package com.el.coordinator.boot.fsm.support;

import cn.hutool.core.convert.Convert;
import cn.hutool.json.JSONUtil;

import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * 文件服务器上的模板与导入导出记录；进行中的进度与各模板的并发数保存在本进程
 */
@Component
public class FsmTmplSupport {
    /**
     * A plain HashMap serves because the synchronized updateLimiter is its only user; counts start
     * at zero for an unseen code.
     */
    private static final Map<String, Integer> LIMITER = new HashMap<>();
    /**
     * A concurrent map, so a put from one thread and a get from another need no locking.
     */
    private final Map<Long, ImportRateDTO> rateCache = new ConcurrentHashMap<>();
    @Autowired
    @Qualifier("fsmRestTemplate")
    private RestTemplate restTemplate;

    /**
     * Adds or releases step for the code. An add that would push the count past limit is refused
     * and changes nothing; a release never goes below zero. With limit "2", two adds give 1 and 2,
     * a third is refused, a release gives 1, and the next add succeeds. limit is parsed only when
     * adding, so a non-numeric limit throws NumberFormatException only then.
     */
    public static synchronized boolean updateLimiter(String code, String limit, int step, boolean add) {
        int count = LIMITER.getOrDefault(code, 0);
        if (add && count + step > Integer.parseInt(limit)) {
            return false;
        }
        // Clamping at zero keeps an extra release from letting later adds go over the limit.
        LIMITER.put(code, add ? count + step : Math.max(count - step, 0));
        return true;
    }

    public TmplDTO getTmplByCode(String code) {
        return call(HttpMethod.GET, "/tmpls/{code}", null, new ParameterizedTypeReference<ApiResult<TmplDTO>>() {}, code).getData();
    }

    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        try {
            // Buffers the whole template file, then serves it again as an attachment under the
            // server's Content-Disposition, which carries the file name.
            ResponseEntity<byte[]> tmpl = restTemplate.getForEntity("/tmpls/{code}/file", byte[].class, code);
            return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .header(HttpHeaders.CONTENT_DISPOSITION, tmpl.getHeaders().getFirst(HttpHeaders.CONTENT_DISPOSITION))
                    .body(new InputStreamResource(new ByteArrayInputStream(tmpl.getBody())));
        }
        catch (HttpClientErrorException.NotFound e) {
            // A 404 from the server becomes a 404 here; other HTTP errors propagate as exceptions.
            return ResponseEntity.notFound().build();
        }
    }

    /**
     * Creates a record and returns its id. Only tmplCode is always sent; user, query and file are
     * added only when not null.
     */
    public Long saveRecord(String code, MultipartFile dataFile, String user, Map<String, Object> queryParam) {
        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("tmplCode", code);
        if (user != null) {
            form.add("user", user);
        }
        if (queryParam != null) {
            // Sent as one JSON string, so nested values fit into a single form field.
            form.add("queryParam", JSONUtil.toJsonStr(queryParam));
        }
        if (dataFile != null) {
            form.add("file", dataFile.getResource());
        }
        return call(HttpMethod.POST, "/records", form, new ParameterizedTypeReference<ApiResult<Long>>() {}).getData();
    }

    public void updateImportNum(Long id, Long total) {
        // The total goes as a query parameter with an empty body.
        restTemplate.put("/records/{id}/total?total={total}", null, id, total);
    }

    public void updateImportResult(Long id, ImportResultDTO resultDTO) {
        // resultDTO is the request body.
        restTemplate.put("/records/{id}/result", resultDTO, id);
    }

    public ImportRateDTO getImportRate(Long id) {
        Map<String, Object> record = getRecord(id);
        if (record == null) {
            // The server has no record with this id.
            return null;
        }
        // A missing numSuc counts as 0, while a missing total stays null. The job counts as
        // finished once success holds any value, true or false; rate is not filled here.
        return ImportRateDTO.builder().tmplCode((String) record.get("tmplCode")).total(Convert.toLong(record.get("total")))
                .count(Convert.toLong(record.get("numSuc"), 0L)).finish(record.get("success") != null).build();
    }

    public String getRecordFileCode(Long id) {
        Map<String, Object> record = getRecord(id);
        // Null for an unknown record or one without a file code.
        return record == null ? null : (String) record.get("fileCode");
    }

    public List<Long> getUnFinished() {
        // Ids the server still holds as unfinished.
        return call(HttpMethod.GET, "/records/unfinished", null, new ParameterizedTypeReference<ApiResult<List<Long>>>() {}).getData();
    }

    public ImportRateDTO getImportRateFromCache(Long id) {
        // Null when nothing was stored for the id or it has been removed.
        return rateCache.get(id);
    }

    public void storeImportRate(Long id, ImportRateDTO rateDTO) {
        rateCache.put(id, rateDTO);
    }

    public void removeImportRate(Long id) {
        // Without this call an entry stays for the life of the bean.
        rateCache.remove(id);
    }

    private Map<String, Object> getRecord(Long id) {
        // Record fields come back as a plain map, read by key above.
        return call(HttpMethod.GET, "/records/{id}", null, new ParameterizedTypeReference<ApiResult<Map<String, Object>>>() {}, id).getData();
    }

    private <T> ApiResult<T> call(HttpMethod method, String url, Object body, ParameterizedTypeReference<ApiResult<T>> type, Object... vars) {
        // A null body sends no request entity, and the URI variables fill the url in order. Only
        // the ApiResult body is returned, so HTTP error statuses surface as RestTemplate
        // exceptions.
        return restTemplate.exchange(url, method, body == null ? null : new HttpEntity<>(body), type, vars).getBody();
    }
}
