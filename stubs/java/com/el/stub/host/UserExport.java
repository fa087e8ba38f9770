package com.el.stub.host;

import com.el.coordinator.boot.fsm.service.exportdata.DataExport;
import com.el.coordinator.core.common.jpa.vo.PagingVO;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/**
 * Part of the host stand-in: exports the kept users through the user_export template, filtered by
 * name.
 */
@Component
public class UserExport implements DataExport<User, UserQuery> {
    private final UserImport userImport;

    public UserExport(UserImport userImport) {
        this.userImport = userImport;
    }

    @Override
    public String getTmplCode() {
        return "user_export";
    }

    @Override
    public PagingVO<User> execute(UserQuery query, int page, int pageSize) {
        List<User> users = userImport.getUsers().stream()
                .filter(user -> query == null || query.getName() == null || user.getName().contains(query.getName()))
                .collect(Collectors.toList());
        int from = Math.min((page - 1) * pageSize, users.size());
        return new PagingVO<>(users.size(), users.subList(from, Math.min(from + pageSize, users.size())));
    }
}
