/*
 * EasyExcel sheet hook that freezes the template's header rows in each sheet created during an
 * export.
 */
package com.el.coordinator.boot.fsm.support.handler;

import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;
import com.el.coordinator.file.business.dto.TmplDTO;

/**
 * 导出时冻结模板的表头行
 */
public class ExportSheetWriterHandler implements SheetWriteHandler {
    private final TmplDTO tmplDTO;

    public ExportSheetWriterHandler(TmplDTO tmplDTO) {
        this.tmplDTO = tmplDTO;
    }

    @Override
    public void afterSheetCreate(WriteWorkbookHolder writeWorkbookHolder, WriteSheetHolder writeSheetHolder) {
        // Freezes no columns and headRow rows; with headRow 2 the split starts at row 2, as the
        // export test checks.
        writeSheetHolder.getSheet().createFreezePane(0, tmplDTO.getHeadRow());
    }
}
