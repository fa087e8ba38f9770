package com.el.stub.host;

import cn.hutool.core.util.StrUtil;

import com.el.coordinator.boot.fsm.model.vo.ImportResultRespVO;
import com.el.coordinator.boot.fsm.service.importdata.DataImport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * Part of the host stand-in: imports users of the user_import template, keeping the valid ones in
 * memory.
 */
@Component
public class UserImport implements DataImport<User> {
    private final List<User> users = new CopyOnWriteArrayList<>();

    public List<User> getUsers() {
        return users;
    }

    @Override
    public String getTmplCode() {
        return "user_import";
    }

    @Override
    public ImportResultRespVO.SyncResult execute(List<User> rows, int startRow) {
        List<String> failRecords = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            if (StrUtil.isBlank(rows.get(i).getName())) {
                failRecords.add("第" + (startRow + i) + "行：姓名不能为空");
            }
            else {
                users.add(rows.get(i));
            }
        }
        return ImportResultRespVO.SyncResult.builder().total(rows.size()).numSuccess(rows.size() - failRecords.size()).failRecords(failRecords).build();
    }
}
