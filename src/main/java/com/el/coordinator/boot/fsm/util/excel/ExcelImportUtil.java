/*
 * Fluent sheet reader: build it with instance, set headRow and dataType, then call readAllSync.
 * dataType must come first, because readAllSync walks fields and fails while it is null. headRow
 * defaults to 0, so without it the first row is read as data. The whole sheet is loaded at once
 * and each row becomes a new dataType bean.
 */
package com.el.coordinator.boot.fsm.util.excel;

import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.excel.EasyExcelFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 读取表格第一页中表头之后的数据，第 i 列对应第 i 个字段
 */
public class ExcelImportUtil {
    private final InputStream inputStream;
    /**
     * Number of top rows skipped as header.
     */
    private int headRow;
    private Class<?> dataType;
    /**
     * Property name for each column, by index; a blank entry skips that column.
     */
    private List<String> fields;

    private ExcelImportUtil(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public static ExcelImportUtil instance(InputStream inputStream) {
        return new ExcelImportUtil(inputStream);
    }

    public ExcelImportUtil headRow(int headRow) {
        this.headRow = headRow;
        return this;
    }

    public ExcelImportUtil dataType(Class<?> dataType, List<String> fields) {
        this.dataType = dataType;
        this.fields = fields;
        return this;
    }

    public List<Object> readAllSync() {
        // Reads every row into memory as a map from column index to cell text.
        List<Map<Integer, String>> rows = EasyExcelFactory.read(inputStream).sheet(0).headRowNumber(headRow).doReadSync();
        List<Object> dataList = new ArrayList<>(rows.size());
        for (Map<Integer, String> row : rows) {
            Map<String, Object> values = new HashMap<>(fields.size());
            for (int i = 0; i < fields.size(); i++) {
                // Blank names skip their column, and columns past the end of fields are ignored; a
                // missing cell maps to null.
                if (StrUtil.isNotBlank(fields.get(i))) {
                    values.put(fields.get(i), row.get(i));
                }
            }
            // BeanUtil converts the text to each property's type, so "20" fills an int age.
            dataList.add(BeanUtil.toBean(values, dataType));
        }
        return dataList;
    }
}
