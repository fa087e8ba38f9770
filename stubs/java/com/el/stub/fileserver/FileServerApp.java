package com.el.stub.fileserver;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcelFactory;
import com.el.coordinator.boot.fsm.config.FsmAutoConfiguration;
import com.el.coordinator.core.common.api.ApiResult;
import com.el.coordinator.file.business.dto.TmplDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Stand-in for the central file server (not this project's code): a small Spring Boot app on port
 * 9090, without the starter, keeping files (with an image's imgThumbnail child), the templates of
 * tmpls.json and import/export records in memory and a temp folder. Only the calls the starter
 * makes.
 */
@SpringBootApplication(exclude = FsmAutoConfiguration.class)
@RestController
public class FileServerApp {
    private final File dir = FileUtil.mkdir(FileUtil.file(FileUtil.getTmpDir(), "fsm-file-server-" + IdUtil.fastSimpleUUID()));
    private final Map<String, Map<String, Object>> files = new ConcurrentHashMap<>();
    private final Map<Long, Map<String, Object>> records = new ConcurrentHashMap<>();
    private final AtomicLong recordIds = new AtomicLong();
    private final Map<String, TmplDTO> tmpls;

    public FileServerApp() throws IOException {
        List<TmplDTO> list = new ObjectMapper().readValue(new ClassPathResource("tmpls.json").getInputStream(), new TypeReference<List<TmplDTO>>() {});
        tmpls = list.stream().collect(Collectors.toMap(TmplDTO::getCode, tmpl -> tmpl));
    }

    public static void main(String[] args) {
        new SpringApplicationBuilder(FileServerApp.class).properties("server.port=9090").run(args);
    }

    @PostMapping("/files")
    public ApiResult<Map<String, Object>> upload(MultipartFile file, @RequestParam(name = "_child", required = false) List<String> children) throws IOException {
        Map<String, Object> meta = store(file);
        BufferedImage image = children != null && children.contains("imgThumbnail") ? ImageIO.read(new File(dir, (String) meta.get("fileCode"))) : null;
        if (image != null) {
            int width = Math.max(image.getWidth() / 4, 1);
            int height = Math.max(image.getHeight() / 4, 1);
            BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            thumbnail.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
            ImageIO.write(thumbnail, MediaType.parseMediaType((String) meta.get("mimeType")).getSubtype(), new File(dir, meta.get("fileCode") + ".imgThumbnail"));
        }
        return ApiResult.ok(meta);
    }

    @GetMapping("/files/{code}")
    public ApiResult<Map<String, Object>> get(@PathVariable String code) {
        return files.containsKey(code) ? ApiResult.ok(files.get(code)) : ApiResult.fail("文件不存在");
    }

    @GetMapping("/files/{code}/content")
    public ResponseEntity<Resource> content(@PathVariable String code, String child) {
        File file = new File(dir, StrUtil.isBlank(child) ? code : code + "." + child);
        if (!files.containsKey(code) || !file.exists()) {
            return ResponseEntity.notFound().build();
        }
        return ResponseEntity.ok().contentType(MediaType.parseMediaType((String) files.get(code).get("mimeType"))).body(new FileSystemResource(file));
    }

    @DeleteMapping("/files/{code}")
    public ApiResult<String> delete(@PathVariable String code) {
        if (files.remove(code) == null) {
            return ApiResult.fail("文件不存在");
        }
        FileUtil.del(new File(dir, code));
        FileUtil.del(new File(dir, code + ".imgThumbnail"));
        return ApiResult.ok(code);
    }

    @GetMapping("/tmpls/{code}")
    public ApiResult<TmplDTO> tmpl(@PathVariable String code) {
        return tmpls.containsKey(code) ? ApiResult.ok(tmpls.get(code)) : ApiResult.fail("模板不存在");
    }

    @GetMapping("/tmpls/{code}/file")
    public ResponseEntity<byte[]> tmplFile(@PathVariable String code) {
        TmplDTO tmpl = tmpls.get(code);
        if (tmpl == null) {
            return ResponseEntity.notFound().build();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EasyExcelFactory.write(out).sheet(tmpl.getName()).doWrite(tmpl.getAttributes());
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment().filename(tmpl.getName() + ".xlsx", StandardCharsets.UTF_8).build().toString())
                .body(out.toByteArray());
    }

    @PostMapping("/records")
    public ApiResult<Long> saveRecord(@RequestParam Map<String, String> params, MultipartFile file) throws IOException {
        Map<String, Object> record = Collections.synchronizedMap(new HashMap<>(params));
        if (file != null) {
            record.put("dataFileCode", store(file).get("fileCode"));
        }
        Long id = recordIds.incrementAndGet();
        record.put("id", id);
        records.put(id, record);
        return ApiResult.ok(id);
    }

    @PutMapping("/records/{id}/total")
    public void updateTotal(@PathVariable Long id, Long total) {
        records.get(id).put("total", total);
    }

    @PutMapping("/records/{id}/result")
    public void updateResult(@PathVariable Long id, @RequestBody Map<String, Object> result) {
        records.get(id).putAll(result);
    }

    @GetMapping("/records/{id}")
    public ApiResult<Map<String, Object>> record(@PathVariable Long id) {
        return records.containsKey(id) ? ApiResult.ok(records.get(id)) : ApiResult.fail("记录不存在");
    }

    @GetMapping("/records/unfinished")
    public ApiResult<List<Long>> unfinished() {
        return ApiResult.ok(records.values().stream().filter(record -> record.get("success") == null).map(record -> (Long) record.get("id")).collect(Collectors.toList()));
    }

    private Map<String, Object> store(MultipartFile file) throws IOException {
        String code = IdUtil.fastSimpleUUID();
        file.transferTo(new File(dir, code));
        Map<String, Object> meta = new HashMap<>();
        meta.put("fileCode", code);
        meta.put("originalName", file.getOriginalFilename());
        meta.put("mimeType", StrUtil.blankToDefault(file.getContentType(), MediaType.APPLICATION_OCTET_STREAM_VALUE));
        meta.put("fileSize", file.getSize());
        files.put(code, meta);
        return meta;
    }
}
