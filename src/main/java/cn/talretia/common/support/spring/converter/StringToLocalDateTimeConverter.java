/*
 * Parses request parameter strings into LocalDateTime with a formatter fixed at construction: the
 * given pattern, or ISO_LOCAL_DATE_TIME when the pattern is blank.
 */
package cn.talretia.common.support.spring.converter;

import cn.talretia.common.utils.StringUtilPlus;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.springframework.core.convert.converter.Converter;

/**
 * 请求参数转换为LocalDateTime，格式为spring.jackson.date-format，为空时使用ISO格式
 */
public class StringToLocalDateTimeConverter implements Converter<String, LocalDateTime> {
    private final DateTimeFormatter formatter;

    public StringToLocalDateTimeConverter(String pattern) {
        this.formatter = StringUtilPlus.isBlank(pattern) ? DateTimeFormatter.ISO_LOCAL_DATE_TIME : DateTimeFormatter.ofPattern(pattern);
    }

    @Override
    public LocalDateTime convert(String source) {
        if (StringUtilPlus.isBlank(source)) {
            return null;
        }
        // Surrounding whitespace is trimmed first; text that does not fit the formatter throws
        // DateTimeParseException.
        return LocalDateTime.parse(source.trim(), this.formatter);
    }
}
