/*
 * Spring MVC view that renders the model's "rows" entry as a single PDF table. The PDF is built in
 * an in-memory buffer, then sent as an attachment named after "fileName" plus ".pdf", with the
 * application/pdf content type set in the constructor.
 */
package cn.talretia.common.support.spring.mvc;

import com.lowagie.text.Document;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.view.AbstractView;

/**
 * PDF 导出
 */
public class PdfExportView extends AbstractView {

    public PdfExportView() {
        setContentType("application/pdf");
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {
        List<?> rows = (List<?>) model.get("rows");
        // AbstractView's temporary stream lets writeToResponse set the content length before the
        // bytes go out.
        ByteArrayOutputStream out = createTemporaryOutputStream();
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, out);
        document.open();
        // Marking the page as non-empty lets close finish without error even when the table adds
        // no content.
        writer.setPageEmpty(false);
        // The column count comes from the first row, e.g. a first row of three values gives three
        // columns; an empty list gets one column.
        PdfPTable table = new PdfPTable(rows.isEmpty() ? 1 : ((List<?>) rows.get(0)).size());
        // The first table row is repeated as a header on each page.
        table.setHeaderRows(1);
        for (Object row : rows) {
            for (Object cell : (List<?>) row) {
                // Cells fill left to right and wrap to a new table row once the column count is
                // reached; null values become empty strings.
                table.addCell(Objects.toString(cell, ""));
            }
        }
        document.add(table);
        document.close();
        // The header is set only after the document is complete and before any bytes are written.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                .filename(model.get("fileName") + ".pdf", StandardCharsets.UTF_8).build().toString());
        writeToResponse(response, out);
    }
}
