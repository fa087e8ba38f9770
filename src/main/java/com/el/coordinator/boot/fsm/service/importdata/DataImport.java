/*
 * Host-side import target, keyed by template code. execute receives one batch of parsed rows and
 * reports its own successes and failures.
 */
package com.el.coordinator.boot.fsm.service.importdata;

import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;

import java.io.Serializable;
import java.util.List;

/**
 * 数据导入服务，由使用方按模板实现
 */
public interface DataImport<T extends Serializable> {

    String getTmplCode();

    /**
     * @param startRow 第一条数据在表格中的行号
     */
    ImportResultRespVO.SyncResult execute(List<T> rows, int startRow);

    /**
     * Null means the implementation sets no batch size of its own.
     */
    default Integer stepSize() {
        return null;
    }
}
