/*
 * MapStruct mapper copying import progress from the business-layer DTO to the response VO; target
 * fields with no matching source are silently left unset.
 */
package com.el.coordinator.boot.fsm.convert;

import com.el.coordinator.boot.fsm.model.vo.ImportRateRespVO;
import com.el.coordinator.file.business.dto.ImportRateDTO;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.mapstruct.factory.Mappers;

@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public interface TmplImportConvert {

  TmplImportConvert INSTANCE = Mappers.getMapper(TmplImportConvert.class);

  ImportRateRespVO dto2Vo(ImportRateDTO importRateDTO);



}
