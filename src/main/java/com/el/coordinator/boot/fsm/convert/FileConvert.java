/*
 * MapStruct mappings, generated at build time, that turn upload parameters or stored file DTOs
 * into the FileObjRespVO sent by the file endpoints.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.common.UploadFileParam;
import com.el.coordinator.boot.fsm.model.dto.FileObjDTO;
import com.el.coordinator.boot.fsm.model.vo.FileObjRespVO;

import org.mapstruct.BeanMapping;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

/**
 * @Description: <b>文件相关转换处理</b>
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface FileConvert {

  FileConvert INSTANCE = Mappers.getMapper(FileConvert.class);


  @Mappings(
      {
          // fileSize stays unset on VOs built from upload parameters.
          @Mapping(target = "fileSize", ignore = true)
      }
  )
  @BeanMapping(resultType = FileObjRespVO.class)
  FileObjRespVO<?> uploadFileParam2VO(UploadFileParam fileObj);


  /**
   * resultType names the class because the wildcard return type gives MapStruct no concrete type.
   */
  @BeanMapping(resultType = FileObjRespVO.class)
  FileObjRespVO<?> dto2VO(FileObjDTO fileObjDTO);



}
