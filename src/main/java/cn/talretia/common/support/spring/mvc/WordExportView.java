/*
 * Spring MVC view that writes the model's "rows" entry into a docx table and streams the document
 * straight to the response, as an attachment named after "fileName" plus ".docx".
 */
package cn.talretia.common.support.spring.mvc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.view.AbstractView;

/**
 * Word 导出
 */
public class WordExportView extends AbstractView {

    public WordExportView() {
        setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {
        List<?> rows = (List<?>) model.get("rows");
        // Headers are set before the document is written, since they cannot change once output has
        // started.
        response.setContentType(getContentType());
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                .filename(model.get("fileName") + ".docx", StandardCharsets.UTF_8).build().toString());
        // try-with-resources closes the document after it has been written.
        try (XWPFDocument document = new XWPFDocument()) {
            // The table size is the row count times the first row's width, e.g. 4 rows of 3 values
            // give a 4 by 3 grid; an empty list requests 0 by 0.
            XWPFTable table = document.createTable(rows.size(), rows.isEmpty() ? 0 : ((List<?>) rows.get(0)).size());
            for (int i = 0; i < rows.size(); i++) {
                List<?> row = (List<?>) rows.get(i);
                for (int j = 0; j < row.size(); j++) {
                    // Cells are reached by index, so no row may hold more values than the first; a
                    // null value becomes an empty string.
                    table.getRow(i).getCell(j).setText(Objects.toString(row.get(j), ""));
                }
            }
            document.write(response.getOutputStream());
        }
    }
}
