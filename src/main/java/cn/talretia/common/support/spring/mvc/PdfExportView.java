package cn.talretia.common.support.spring.mvc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.web.servlet.view.AbstractView;

/**
 * PDF 导出
 */
public class PdfExportView extends AbstractView {

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
