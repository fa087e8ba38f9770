/*
 * Runs template-driven spreadsheet imports and exports. Each request looks up a template by code,
 * checks that it is enabled and that a matching import or export service exists, takes a slot from
 * a per-template concurrency limiter, and saves a record whose id then carries progress and
 * result. Imports parse the uploaded workbook into typed rows and pass them to the import service,
 * either inline or in batches on the shared task executor. Exports page through the export service
 * and write rows into a temporary workbook based on the template file, which is then uploaded.
 * Both flows call afterImport to store the outcome on the record and return the limiter slot,
 * while async runs keep progress in a cache that getRate reads.
 */
package com.el.coordinator.boot.fsm.service.impl;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.builder.ExcelWriterSheetBuilder;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.el.coordinator.boot.fsm.convert.TmplImportConvert;
import com.el.coordinator.boot.fsm.model.vo.ExportResultRespVO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.DataChannelService;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.service.FileUserService;
import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;
import com.el.coordinator.boot.fsm.support.DataExportServiceFactory;
import com.el.coordinator.boot.fsm.support.DataImportServiceFactory;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;
import com.el.coordinator.boot.fsm.support.handler.ExportSheetWriterHandler;
import com.el.coordinator.boot.fsm.util.excel.ExcelImportUtil;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.core.common.exception.BusinessException;
import com.el.coordinator.core.common.jpa.vo.PagingVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.el.coordinator.file.business.param.ImportResultDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateDeserializer;
import com.fasterxml.jackson.datatype.jsr310.deser.LocalDateTimeDeserializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateSerializer;
import com.fasterxml.jackson.datatype.jsr310.ser.LocalDateTimeSerializer;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.json.Jackson2ObjectMapperBuilder;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

/**
 * Spring bean behind DataChannelService. Apart from the injected collaborators, its only mutable
 * field is tempDir, which is set once during init.
 */
@Service
public class DataImportServiceImpl implements DataChannelService {
    private static final Logger log = LoggerFactory.getLogger(DataImportServiceImpl.class);
    @Autowired
    private FsmTmplSupport fsmTmplSupport;
    @Autowired
    private DataImportServiceFactory dataImportServiceFactory;
    @Autowired
    private DataExportServiceFactory dataExportServiceFactory;
    /**
     * Optional bean; when it is absent, records are saved with no current user.
     */
    @Autowired(required = false)
    private FileUserService fileUserService;
    @Autowired
    private FileService fileService;
    /**
     * Shared pool that runs the startup recovery task, async imports, async exports and the export
     * total update.
     */
    @Autowired
    @Qualifier("yst_el_taskExecutor")
    private ThreadPoolTaskExecutor taskExecutor;
    /**
     * Resolved by initTempDir at startup. Each export file gets its own subfolder below it.
     */
    private File tempDir = null;

    /**
     * Used for download file names and temp folder names. createExportFile adds a random suffix so
     * that folders created in the same millisecond still differ.
     */
    private static final DateTimeFormatter FORMATTER_MILLSECOND = DateTimeFormatter.ofPattern("yyyyMMddHHmmssSSS");
    private static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Converts query maps into typed params and export rows into maps. LocalDateTime and LocalDate
     * use the two patterns above, unknown properties are ignored so a query map may carry extra
     * keys, and empty beans do not fail.
     */
    private static final ObjectMapper OBJECT_MAPPER = new Jackson2ObjectMapperBuilder().serializerByType(LocalDateTime.class
                    , new LocalDateTimeSerializer(FORMATTER_DATETIME)).deserializerByType(LocalDateTime.class, new LocalDateTimeDeserializer(FORMATTER_DATETIME))
            .serializerByType(LocalDate.class, new LocalDateSerializer(FORMATTER_DATE)).deserializerByType(LocalDate.class, new LocalDateDeserializer(FORMATTER_DATE))
            .failOnUnknownProperties(false).failOnEmptyBeans(false).build();

    /**
     * Runs once after injection. The recovery work goes to the executor so startup does not wait
     * on it, while the temp folder is set up on the calling thread.
     */
    @PostConstruct
    private void init(){
        CompletableFuture.runAsync(() -> {
            // Each record still reported as unfinished is closed here as failed with a fixed
            // message, so it no longer appears to be running.
            List<Long> importIds = fsmTmplSupport.getUnFinished();
            if (CollUtil.isNotEmpty(importIds)) {
                for(Long id : importIds){
                    ImportRateDTO rateDTO = fsmTmplSupport.getImportRateFromCache(id);
                    ImportResultDTO resultDTO = ImportResultDTO.builder().success(false).failMsg("系统异常停止").build();
                    // A cached progress entry keeps the number of rows counted so far as the
                    // success number. Without one, numSuc stays unset.
                    if (rateDTO != null) {
                        resultDTO.setNumSuc(rateDTO.getCount());
                    }
                    fsmTmplSupport.updateImportResult(id, resultDTO);
                }
            }
        }, taskExecutor).exceptionally(throwable -> {
            // Recovery failures are only logged; they never stop bean startup.
            log.warn("处理未导入结束的失败", throwable);
            return null;
        });
        // Runs synchronously, so failing to create the folder throws out of init and fails bean
        // creation.
        initTempDir();
    }

    private void initTempDir() {
        // Uses the JVM temp directory. mkdirs is attempted only when the directory is missing.
        tempDir = new File(System.getProperty("java.io.tmpdir"));
        if (tempDir.exists()) {
            return;
        }
        else if (!tempDir.mkdirs()) {
            throw new IllegalArgumentException("创建临时文件夹失败：" + tempDir.getAbsolutePath());
        }
    }

    @Override
    public ResponseEntity<InputStreamResource> downloadByCode(String code) {
        return fsmTmplSupport.downloadByCode(code);
    }

    @Override
    public ApiResult<ImportResultRespVO> importData(String code, MultipartFile dataFile) {
        // A null template is handled by validateBeforeImport rather than here.
        TmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(code);
        // On success, validateBeforeImport has also reserved a limiter slot. Every later exit
        // therefore reaches afterImport, either directly or from the async completion, to release
        // it.
        String msg = validateBeforeImport(tmplDTO);
        if (msg != null) {
            return ApiResult.fail(msg);
        }
        // 记录导入导出信息
        Long importId = null;
        try {
            // The record is created before parsing so that any later failure can be stored against
            // its id.
            importId = saveRecord(tmplDTO, dataFile, null);
        }
        catch (Exception exception) {
            // importId is still null here, so afterImport only logs the message and frees the
            // limiter slot.
            afterImport(tmplDTO, null, null, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导入失败，文件服务器异常");
        }

        // 获取导入服务的元数据
        DataImportServiceFactory.ServiceMetaData dataImportService = dataImportServiceFactory.getDataImportService(code);
        // Stays null only if startImport throws, and that case returns before respVO is read.
        ImportResultRespVO respVO = null;
        try {
            respVO = startImport(importId, tmplDTO, dataFile, dataImportService);
        }
        catch (Exception exception){
            log.error("导入失败", exception);
            // The root-cause message is stored on the record. The caller sees the message text
            // only when it is a BusinessException; any other exception yields the generic prefix
            // alone.
            afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导入失败" + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
        }
        // For async imports, respVO only carries the importId, and the completion callback in
        // startImport writes the result later. For sync imports, a null success count becomes 0
        // and fail records are joined with "；".
        if (Boolean.TRUE.equals(respVO.getSync())) {
            // 同步导入
            afterImport(tmplDTO, importId, ObjectUtil.defaultIfNull(respVO.getSyncResult().getNumSuccess(), 0).longValue(), CollUtil.join(respVO.getSyncResult().getFailRecords(), "；"));
        }
        return ApiResult.ok(respVO);
    }

    @Override
    public ApiResult<ExportResultRespVO> exportData(String code, Map<String, Object> queryParam) {
        TmplDTO tmplDTO = fsmTmplSupport.getTmplByCode(code);
        // Uses the same validation as imports; validateBeforeImport branches on the template's
        // export flag.
        String msg = validateBeforeImport(tmplDTO);
        if (msg != null) {
            return ApiResult.fail(msg);
        }
        // 记录导入导出信息
        Long importId = null;
        try {
            // No upload here, so the record stores the query params instead of a file.
            importId = saveRecord(tmplDTO, null, queryParam);
        }
        catch (Exception exception) {
            afterImport(tmplDTO, null, null, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导出失败，文件服务器异常");
        }
        DataExportServiceFactory.ServiceMetaData dataExportService = dataExportServiceFactory.getDataExportService(code);
        boolean sync = false;
        try {
            // Returns true when the export ran inline. In that case exportSync has already
            // uploaded the file and stored the result before this returns.
            sync = startExport(importId, tmplDTO, queryParam, dataExportService);
        }
        catch (Exception exception){
            log.error("导出失败", exception);
            afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(exception).getMessage());
            return ApiResult.fail("导出失败" + (exception instanceof BusinessException ? "，" + exception.getMessage() : ""));
        }
        // The client uses importId to poll getRate or to fetch the file through
        // downloadExportFile.
        return ApiResult.ok(new ExportResultRespVO(sync, importId));
    }

    @Override
    public HttpEntity<StreamingResponseBody> downloadExportFile(Long id) {
        // A blank code means no result file is recorded for this id, which is answered with 400.
        String code = fsmTmplSupport.getRecordFileCode(id);
        if (StrUtil.isBlank(code)) {
            return ResponseEntity.badRequest().build();
        }
        return fileService.download(code, null);
    }

    @Override
    public ApiResult<ImportRateRespVO> getRate(Long id) {
        ImportRateDTO rateDTO = null;
        try {
            // The cache holds live progress for running async jobs. The persisted record is the
            // fallback once the cache entry has been removed or never existed.
            rateDTO = fsmTmplSupport.getImportRateFromCache(id);
            if (rateDTO == null) {
                rateDTO = fsmTmplSupport.getImportRate(id);
            }
        }
        catch (Exception exception) {
            log.error("查询导入进度失败", exception);
            return ApiResult.fail("查询导入进度失败");
        }
        if (rateDTO ==null) {
            return ApiResult.fail("导入记录不存在");
        }
        ImportRateRespVO respVo = TmplImportConvert.INSTANCE.dto2Vo(rateDTO);
        // The percentage is floored to a whole number. For example, count 37 and total 120 gives
        // 30.83, which is shown as "30%".
        respVo.setRate(BigDecimal.valueOf(rateDTO.getCount() * 1.0 / rateDTO.getTotal() * 100).setScale(0, RoundingMode.DOWN) + "%");
        return ApiResult.ok(respVo);
    }

    /**
     * The current user is attached only when a FileUserService bean exists.
     */
    private Long saveRecord(TmplDTO tmplDTO, MultipartFile dataFile, Map<String, Object> param) {
        if (fileUserService == null) {
            return fsmTmplSupport.saveRecord(tmplDTO.getCode(), dataFile, null, param);
        }
        return fsmTmplSupport.saveRecord(tmplDTO.getCode(), dataFile, fileUserService.currentUser(),  param);
    }

    private boolean updateLimiter(TmplDTO tmplDTO, boolean add) {
        // A null or -1 limit means unlimited, and no counter is touched in either direction.
        if (tmplDTO.getConcurrentLimit() == null || tmplDTO.getConcurrentLimit() == -1) {
            return true;
        }
        // Adds or removes one slot for this template code, depending on add. validateBeforeImport
        // treats a false result as the limit being full.
        return FsmTmplSupport.updateLimiter(tmplDTO.getCode(), tmplDTO.getConcurrentLimit().toString(), 1, add);

    }

    /**
     * Returns null when the template can be used, or otherwise a user-facing message. The limiter
     * check comes last so that a slot is taken only when every other check has passed; an earlier
     * rejection therefore never leaves a slot to release.
     */
    private String validateBeforeImport(TmplDTO tmplDTO) {
        // A null enabled flag counts as enabled; only an explicit FALSE rejects the template.
        if (tmplDTO == null || Boolean.FALSE.equals(tmplDTO.getEnabled())) {
            return "数据服务不存在或未启用";
        }
        if (CollUtil.isEmpty(tmplDTO.getAttributes())) {
            return "模板无效";
        }
        // A null export flag is treated as an import template.
        boolean export = Boolean.TRUE.equals(tmplDTO.getExport());
        // 校验是否有可用的导入或导出服务
        if (export) {
            if (!dataExportServiceFactory.isSupport(tmplDTO.getCode())) {
                return "未发现有效的数据导出服务";
            }
        }
        else {
            if (!dataImportServiceFactory.isSupport(tmplDTO.getCode())) {
                return "未发现有效的数据导入服务";
            }
        }
        if (!updateLimiter(tmplDTO, true)) {
            return "当前访问用户过多，请稍后再试";
        }
        return null;
    }

    /**
     * Variant used when there is no result file to upload.
     */
    private void afterImport(TmplDTO tmplDTO, Long importId, Long numSuc, String msg) {
        afterImport(tmplDTO, importId, numSuc, msg, null);
    }

    /**
     * success is true exactly when msg is blank. The file is uploaded first so its code is stored
     * with the result. The limiter is released on both branches, including when the record id is
     * null.
     */
    private void afterImport(TmplDTO tmplDTO, Long importId, Long numSuc, String msg, File file) {
        if (importId != null) {
            String fileCode = uploadImportFile(file);
            ImportResultDTO importResultDTO = ImportResultDTO.builder().success(StrUtil.isBlank(msg)).numSuc(numSuc).failMsg(msg).fileCode(fileCode).build();
            fsmTmplSupport.updateImportResult(importId, importResultDTO);
        }
        else {
            log.error("更新导入导出记录结果失败：{}", msg);
        }
        updateLimiter(tmplDTO, false);
    }

    /**
     * The file and its folder are deleted whether or not the upload succeeded. Removing the parent
     * works because createExportFile gives each file its own folder, and File.delete removes only
     * empty directories. A failed upload yields a null file code.
     */
    private String uploadImportFile(File file) {
        if (file != null) {
            ApiResult<FileObjRespVO> uploadResult = fileService.upload(file);
            // 删除导入导出临时文件
            file.delete();
            file.getParentFile().delete();
            if (uploadResult.isSuccess()) {
                return uploadResult.getData().getFileCode();
            }
            log.error("上传导入导出结果文件失败：{}", uploadResult);
        }

        return null;
    }

    /**
     * Reads every row at once. headRow marks where the header ends, and the row of attributes at
     * fieldTypeRow (1-based) gives the field names used to type each column. Any failure becomes a
     * BusinessException with a generic message, which importData shows to the caller.
     */
    private List<Object> analyseData(TmplDTO tmplDTO, MultipartFile dataFile, DataImportServiceFactory.ServiceMetaData dataImportService) {
        // 解析数据
        try {
            return ExcelImportUtil.instance(dataFile.getInputStream()).headRow(tmplDTO.getHeadRow())
                    .dataType(dataImportService.getDataType(), tmplDTO.getAttributes().get(tmplDTO.getFieldTypeRow() - 1)).readAllSync();
        }catch (Exception e) {
            log.error("解析导入数据失败", e);
            throw new BusinessException("解析导入数据失败");
        }
    }


    private boolean startExport(Long importId, TmplDTO tmplDTO, Map<String, Object> queryParam, DataExportServiceFactory.ServiceMetaData dataExportService) {
        DataExport<Serializable, Serializable> exportService = dataExportService.getDataExport();
        Serializable param = convertParam(queryParam, dataExportService.getParamType());
        // Page 1 is fetched here to learn the total and to reject empty or oversized exports
        // early. write2Excel then reuses this page and continues from page 2.
        PagingVO<Serializable> queryResult = exportService.execute(param, 1, obtainPageSize(dataExportService.getDataExport()));
        if (queryResult == null || queryResult.getTotal() == 0) {
            throw new BusinessException("没有符合条件的数据");
        }
        Integer limit = tmplDTO.getDataLimitPer();
        // A null or -1 limit allows any total. For example, a limit of 5000 with a total of 6000
        // is rejected before any file is created.
        if (limit != null && limit != -1 && queryResult.getTotal() > limit) {
            throw new BusinessException("每次最多允许导出" + limit + "条");
        }
        // The total is stored on the record without waiting for the call to finish.
        CompletableFuture.runAsync(() -> fsmTmplSupport.updateImportNum(importId, queryResult.getTotal()), taskExecutor);
        File file = createExportFile(tmplDTO, exportService.exportFileName());
        // Runs inline unless the threshold is set and exceeded. For example, with threshold 1000,
        // a total of 800 runs sync and 1500 runs async; a null or -1 threshold always runs sync.
        boolean sync = tmplDTO.getAsyncThreshold() == null || tmplDTO.getAsyncThreshold() == -1 || queryResult.getTotal() <= tmplDTO.getAsyncThreshold();
        // autoCloseStream makes EasyExcel close the output stream when the writer finishes. The
        // handler receives the template so the sheet can be adjusted from it.
        ExcelWriterBuilder writeBuilder = EasyExcelFactory.write(file).autoCloseStream(true).registerWriteHandler(new ExportSheetWriterHandler(tmplDTO));
        loadTmpl(tmplDTO.getCode(), writeBuilder);
        if (sync) {
            exportSync(importId, writeBuilder, file, tmplDTO, queryResult, param, exportService);
            return true;
        }
        else {
            exportAsync(importId, writeBuilder, file, tmplDTO, queryResult, param, exportService);
            return false;
        }
    }

    /**
     * Uses the template's stored file as the base workbook. A missing body aborts the export, but
     * an IOException is only logged, and the export continues without the template.
     */
    private void loadTmpl(String tmplCode, ExcelWriterBuilder writeBuilder) {
        ResponseEntity<InputStreamResource> tmplResp = fsmTmplSupport.downloadByCode(tmplCode);
        InputStreamResource tmplResource = tmplResp.getBody();
        if (tmplResource == null) {
            throw new BusinessException("未查询到模板文件");
        }
        try {
            writeBuilder.withTemplate(tmplResource.getInputStream());
        } catch (IOException e) {
            log.warn("加载导出模板失败");
        }
    }

    private void exportAsync(Long importId, ExcelWriterBuilder writeBuilder, File file, TmplDTO tmplDTO, PagingVO<Serializable> pageData, Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        // The security context is per thread, so the caller's authentication is captured here and
        // set again on the pool thread. Export services that read the current user then see the
        // same user as the request. It is cleared when the export ends, so later tasks on that
        // thread do not run as this user.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        CompletableFuture.supplyAsync(() ->{
            if (authentication != null) {
                SecurityContextHolder.getContext().setAuthentication(authentication);
            }
            try {
                return write2Excel(false, importId, writeBuilder, tmplDTO, pageData, queryParam, dataExport);
            }
            finally {
                SecurityContextHolder.clearContext();
            }
        }, taskExecutor).whenComplete((ret, throwable) -> {
            // The cached progress is removed before the result is stored, so getRate falls back to
            // the record from then on.
            fsmTmplSupport.removeImportRate(importId);
            if (throwable == null) {
                afterImport(tmplDTO, importId, ret, null, file);
            }
            else {
                // On failure, the temp folder is deleted here, because afterImport is called
                // without a file and will not clean it up.
                FileUtil.del(file.getParentFile());
                afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(throwable).getMessage());
                log.error("导出数据时出现异常：", throwable);
            }
        });
    }

    /**
     * Accepts 1 to 1000 from the export service and otherwise uses 500. write2Excel also relies on
     * this value to detect the last page.
     */
    private int obtainPageSize(DataExport<Serializable, Serializable> dataExportService) {
        Integer pageSize = dataExportService.pageSize();
        if (pageSize == null || pageSize < 1 || pageSize > 1000) {
            return 500;
        }
        return pageSize;
    }

    /**
     * Accepts 1 to 1000 from the import service and otherwise uses 10.
     */
    private int obtainStepSize(DataImport<Serializable> dataImport) {
        Integer stepSize = dataImport.stepSize();
        if (stepSize == null || stepSize < 1 || stepSize > 1000) {
            return 10;
        }
        return stepSize;
    }

    /**
     * Sets an Excel content type and an attachment header named after the current timestamp, for
     * example a name made of the yyyyMMddHHmmssSSS timestamp followed by ".xlsx".
     */
    private void wrapResponseForDownload(HttpServletResponse resp) {
        resp.setContentType("application/vnd.ms-excel");
        resp.setCharacterEncoding(StandardCharsets.UTF_8.name());
        String fileName = LocalDateTime.now().format(FORMATTER_MILLSECOND) + ".xlsx";
        resp.setHeader("Content-disposition", "attachment;filename*=utf-8''" + fileName);
    }

    /**
     * Resets the response to inline JSON in place of the attachment headers.
     */
    private void eraseHeaderForDownload(HttpServletResponse resp) {
        resp.setHeader("Content-disposition", "inline");
        resp.setContentType("application/json");
    }

    /**
     * On a runtime error, the temp folder is removed and the error is rethrown, so exportData
     * records the failure. On success, afterImport uploads the file and stores the row count.
     */
    private void exportSync(Long importId, ExcelWriterBuilder writeBuilder, File file, TmplDTO tmplDTO, PagingVO<Serializable> pageData, Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        Long num;
        try {
            num = write2Excel(true, importId, writeBuilder, tmplDTO, pageData, queryParam, dataExport);
        }
        catch (RuntimeException exception) {
            FileUtil.del(file.getParentFile());
            throw exception;
        }
        afterImport(tmplDTO, importId, num, null, file);
    }

    /**
     * Writes the current page, adds its size to count and fetches the next page. A page shorter
     * than pageSize ends the loop. For example, with pageSize 500 and total 1200, the pages are
     * 500, 500 and 200, and the short third page returns 1200. For a total of exactly 1000, page 3
     * comes back empty and the while condition ends the loop instead.
     */
    private Long write2Excel(boolean sync, Long importId, ExcelWriterBuilder writeBuilder, TmplDTO tmplDTO, PagingVO<Serializable> pageData, Serializable queryParam, DataExport<Serializable, Serializable> dataExport) {
        // The column order in the sheet follows the field names on the fieldTypeRow row of
        // attributes.
        List<String> attributes = tmplDTO.getAttributes().get(tmplDTO.getFieldTypeRow() - 1);
        ExcelWriter writer = writeBuilder.build();
        WriteSheet sheet = new ExcelWriterSheetBuilder(writer).build();
        // Starts at 2 because startExport already fetched page 1.
        int page = 2;
        int pageSize = obtainPageSize(dataExport);
        Long count = 0L;
        try {
            while (CollUtil.isNotEmpty(pageData.getRecords())) {
                int size = pageData.getRecords().size();
                count += size;
                List<List<String>> dataList = convertExportData(pageData.getRecords(), attributes);
                writer.write(dataList, sheet);
                boolean finish = size < pageSize;
                if (!sync) {
                    // Progress is cached only for async runs, since a sync caller receives the
                    // result directly.
                    fsmTmplSupport.storeImportRate(importId, ImportRateDTO.builder().finish(finish).total(pageData.getTotal()).count(count).tmplCode(tmplDTO.getCode()).build());
                }
                if (finish){
                    return count;
                }
                pageData = dataExport.execute(queryParam, page, pageSize);
                page++;
            }
        }
        finally {
            // finish is called even when a page throws, so EasyExcel flushes and closes the file
            // before the caller cleans up.
            writer.finish();
        }
        return count;
    }

    /**
     * Each record is turned into a map by OBJECT_MAPPER, then into a list of cell strings in the
     * order of fields.
     */
    private List<List<String>> convertExportData(List<Serializable> dataList, List<String> fields) {
        return OBJECT_MAPPER.convertValue(dataList, new TypeReference<List<Map<String, Object>>>(){}).stream()
                .map(data -> fields.stream().map(field -> obtainValue(data, field)).collect(Collectors.toList())).collect(Collectors.toList());
    }

    private String obtainValue(Map<String, Object> data, String field) {
        // A blank field name gives an empty cell, which keeps later columns in place.
        if (StrUtil.isBlank(field)) {
            return "";
        }
        Object value = data.get(field);
        if (value == null) {
            return "";
        }
        if (value instanceof LocalDateTime) {
            return FORMATTER_DATETIME.format((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return FORMATTER_DATE.format((LocalDate) value);
        }
        if (value instanceof Double) {
            // Double and Float values use the money formatting from Hutool, for example 1234.5
            // becomes "1,234.50". All other types use toString.
            return NumberUtil.decimalFormatMoney((Double) value);
        }
        if (value instanceof Float) {
            return NumberUtil.decimalFormatMoney((Float) value);
        }
        return value.toString();
    }

    private File createExportFile(TmplDTO tmplDTO, String exportFileName) {
        // The name combines a timestamp with 6 random characters, so each export gets its own
        // folder that uploadImportFile or the failure paths can remove.
        String tempStr = LocalDateTime.now().format(FORMATTER_MILLSECOND) + RandomUtil.randomString(6);
        File file = null;
        try {
            File tempFileDir = new File(tempDir, tempStr);
            tempFileDir.mkdirs();
            // The export service's file name is used when it is not blank. Otherwise the name is
            // the template name followed by the unique string.
            String filename = StrUtil.blankToDefault(exportFileName, tmplDTO.getName() + "_" + tempStr);
            file = new File(tempFileDir, filename + ".xlsx");
            file.createNewFile();
        } catch (IOException e) {
            throw new BusinessException("导出失败", e);
        }
        return file;
    }

    private <E extends Serializable> E convertParam(Map<String, Object> queryParam, Class<E> paramType) {
        try {
            // Jackson throws IllegalArgumentException when a map value cannot be bound to the
            // param type. Rethrowing it as a BusinessException lets the message reach the caller.
            return OBJECT_MAPPER.convertValue(queryParam, paramType);
        }catch (IllegalArgumentException e) {
            throw new BusinessException("转换查询参数失败，请检查参数格式", e);
        }
    }


    /**
     * Parses the file, rejects empty or oversized input, stores the total, then runs inline or
     * async using the same threshold rule as exports. The import service receives headRow + 1 as
     * the starting row offset.
     */
    private ImportResultRespVO startImport(Long importId, TmplDTO tmplDTO, MultipartFile dataFile, DataImportServiceFactory.ServiceMetaData dataImportService) {
        List dataList = analyseData(tmplDTO, dataFile, dataImportService);
        int total = dataList.size();
        if (total == 0) {
            throw new BusinessException("导入数据为空");
        }
        else if (tmplDTO.getDataLimitPer() != null && tmplDTO.getDataLimitPer() != -1 && total > tmplDTO.getDataLimitPer()) {
            throw new BusinessException("每次最多允许导入" + tmplDTO.getDataLimitPer() + "条");
        }
        // Unlike exports, the total is stored synchronously before the import starts.
        fsmTmplSupport.updateImportNum(importId, (long) total);
        boolean sync = tmplDTO.getAsyncThreshold() == null || tmplDTO.getAsyncThreshold() == -1 || total <= tmplDTO.getAsyncThreshold();
        if (sync) {
            // 同步导入
            ImportResultRespVO.SyncResult syncResult = dataImportService.getDataImport().execute(dataList, tmplDTO.getHeadRow() + 1);
            return ImportResultRespVO.builder().sync(true).syncResult(syncResult).build();
        }
        // 异步导入
        CompletableFuture.supplyAsync(() -> importAsync(tmplDTO, importId, dataImportService.getDataImport(), dataList), taskExecutor)
                .whenComplete((ret, throwable) -> {
                    // The cache entry is removed before the final result is written, so getRate
                    // switches to the persisted record.
                    fsmTmplSupport.removeImportRate(importId);
                    if (throwable == null) {
                        // 记录异步导入结果
                        afterImport(tmplDTO, importId, ret.getNumSuccess().longValue(), String.join("；", ret.getFailRecords()));
                    } else {
                        afterImport(tmplDTO, importId, 0L, ExceptionUtil.getRootCause(throwable).getMessage());
                        log.error("导入数据时出现异常：", throwable);
                    }
                });
        return ImportResultRespVO.builder().sync(false).asyncResult(ImportResultRespVO.AsyncResult.builder().importId(importId).build()).build();
    }

    private ImportResultRespVO.SyncResult importAsync(TmplDTO tmplDTO, Long importId, DataImport<Serializable> dataImportService, List<Serializable> dataList) {
        int total = dataList.size();
        int size = obtainStepSize(dataImportService);
        int numSuc = 0;
        List<String> fail = new ArrayList<>(1024);
        // Each batch is obtainStepSize rows (10 unless the import service gives one). A batch
        // that throws is skipped: its rows count neither as success nor as a fail record. The loop
        // only ends through one of the two returns, both of which require start + size >= total,
        // so with size 10 and total 25 the batches are [0,10), [10,20), [20,25).
        for (int i = 0; ; i++) {
            int start = i * size;
            ImportResultRespVO.SyncResult tempResult;
            try {
                // subList is a view of the parsed rows. The offset follows the batch, so with
                // headRow 1 and start 20, the service receives 22.
                tempResult = dataImportService.execute(dataList.subList(start, Math.min(start + size, total)), tmplDTO.getHeadRow() + 1 + start);
            }
            catch (Exception exception) {
                log.error("导入失败", exception);
                // 最后一批失败时结束，否则继续下一批
                if (start + size >= total) {
                    return ImportResultRespVO.SyncResult.builder().total(total).numSuccess(numSuc).failRecords(fail).build();
                }
                continue;
            }
            numSuc += ObjectUtil.defaultIfNull(tempResult.getNumSuccess(), 0);
            if (CollUtil.isNotEmpty(tempResult.getFailRecords())) {
                fail.addAll(tempResult.getFailRecords());
            }
            boolean finish = start + size >= total;
            // count is the number of successes so far, not the number of rows processed. Failed
            // rows and skipped batches therefore never advance the rate shown by getRate.
            fsmTmplSupport.storeImportRate(importId, ImportRateDTO.builder().finish(finish).total((long) total).count((long) numSuc).tmplCode(dataImportService.getTmplCode()).build());
            if (finish) {
                return ImportResultRespVO.SyncResult.builder().total(total).numSuccess(numSuc).failRecords(fail).build();
            }
        }
    }
}
