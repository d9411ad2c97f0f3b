package com.branovia.management.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Upload forms answer their result as JSON sent with a text/html content type (the page reads it
 * from a hidden frame); this last converter writes such bodies.
 */
@Configuration
public class HtmlJsonResponseConfiguration implements WebMvcConfigurer {

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public void extendMessageConverters(List<HttpMessageConverter<?>> converters) {
        MappingJackson2HttpMessageConverter htmlConverter = new MappingJackson2HttpMessageConverter(objectMapper);
        htmlConverter.setSupportedMediaTypes(Collections.singletonList(MediaType.TEXT_HTML));
        converters.add(htmlConverter);
    }
}
