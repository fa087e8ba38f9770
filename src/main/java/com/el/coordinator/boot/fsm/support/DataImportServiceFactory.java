/*
 * Gathers every DataImport bean at construction into a map keyed by template code. Each entry
 * holds the row type taken from the bean's generic declaration, so callers get the service and the
 * type to read rows into.
 */
package com.el.coordinator.boot.fsm.support;

import com.el.coordinator.boot.fsm.service.importdata.DataImport;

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
 * 按模板编号查找使用方提供的数据导入服务
 */
@Component
public class DataImportServiceFactory {
    private final Map<String, ServiceMetaData> services = new HashMap<>();

    @SuppressWarnings("unchecked")
    public DataImportServiceFactory(ObjectProvider<DataImport<?>> dataImports) {
        // getUserClass skips a proxy subclass; resolveGeneric(0) reads T, the row type. When two
        // beans share a template code, the later one wins.
        dataImports.forEach(dataImport -> services.put(dataImport.getTmplCode(), new ServiceMetaData((DataImport<Serializable>) dataImport,
                ResolvableType.forClass(ClassUtils.getUserClass(dataImport)).as(DataImport.class).resolveGeneric(0))));
    }

    public boolean isSupport(String code) {
        return services.containsKey(code);
    }

    /**
     * Null for an unknown code; check isSupport first.
     */
    public ServiceMetaData getDataImportService(String code) {
        return services.get(code);
    }

    @Getter
    @AllArgsConstructor
    public static class ServiceMetaData {
        private final DataImport<Serializable> dataImport;
        /**
         * Null when the class does not fix T.
         */
        private final Class<?> dataType;
    }
}
