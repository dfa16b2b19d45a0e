package com.company.core.converter;

import com.company.core.ApplicationContextProvider;

import jakarta.annotation.PostConstruct;

import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.support.ConfigurableConversionService;

/**
 * A pair of converters between a service object and its row; each bean joins the conversion
 * service of ApplicationContextProvider when it is made.
 */
public abstract class AbstractConverter<DTO, ROW> {

    protected abstract Converter<ROW, DTO> row2dto();

    protected abstract Converter<DTO, ROW> dto2row();

    @PostConstruct
    private void register() {
        // The cast holds because the provider's service is a DefaultConversionService.
        ConfigurableConversionService service = (ConfigurableConversionService) ApplicationContextProvider.getConversionService();
        // Both directions are added, so either type can be converted into the other.
        service.addConverter(row2dto());
        service.addConverter(dto2row());
    }
}
