/*
 * Gathers every DataExport bean at construction into a map keyed by template code. The query
 * parameter type is read from each bean's generic declaration, so callers can check support and
 * fetch service and parameter type together.
 */
package com.el.coordinator.boot.fsm.support;

import com.el.coordinator.boot.fsm.service.exportdata.DataExport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;

/**
 * 按模板编号查找使用方提供的数据导出服务
 */
@Component
public class DataExportServiceFactory {
    private final Map<String, ServiceMetaData> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public DataExportServiceFactory(ObjectProvider<DataExport<?, ?>> dataExports) {
        // getUserClass looks past a CGLIB proxy to the real class, whose generics hold the types;
        // resolveGeneric(1) gives P, the query type. When two beans share a template code, the
        // later one replaces the earlier.
        dataExports.forEach(dataExport -> services.put(dataExport.getTmplCode(), new ServiceMetaData((DataExport<Serializable, Serializable>) dataExport,
                (Class<? extends Serializable>) ResolvableType.forClass(ClassUtils.getUserClass(dataExport)).as(DataExport.class).resolveGeneric(1))));
    }

    public boolean isSupport(String code) {
        return services.containsKey(code);
    }

    /**
     * Null for an unknown code; check isSupport first.
     */
    public ServiceMetaData getDataExportService(String code) {
        return services.get(code);
    }

    @Getter
    @AllArgsConstructor
    public static class ServiceMetaData {
        private final DataExport<Serializable, Serializable> dataExport;
        /**
         * Null when the class leaves P unresolved.
         */
        private final Class<? extends Serializable> paramType;
    }
}
