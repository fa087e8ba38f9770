/*
 * Host-side export source, keyed by template code. execute returns one page of rows for a query.
 */
package com.el.coordinator.boot.fsm.service.exportdata;

import com.el.coordinator.core.common.jpa.vo.PagingVO;

import java.io.Serializable;

/**
 * 数据导出服务，由使用方按模板实现
 */
public interface DataExport<R extends Serializable, P extends Serializable> {

    String getTmplCode();

    PagingVO<R> execute(P query, int page, int pageSize);

    /**
     * Null means the implementation gives no page size of its own.
     */
    default Integer pageSize() {
        return null;
    }

    /**
     * Null means no file name of its own.
     */
    default String exportFileName() {
        return null;
    }
}
