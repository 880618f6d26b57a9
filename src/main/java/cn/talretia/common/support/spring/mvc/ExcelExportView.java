/*
 * Spring MVC view that writes the model's "rows" entry, a list of lists, into one new xlsx sheet,
 * one sheet row per inner list. The response is sent as an attachment named after the model's
 * "fileName" entry plus ".xlsx".
 */
package cn.talretia.common.support.spring.mvc;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.web.servlet.view.document.AbstractXlsxView;

/**
 * Excel 导出
 */
public class ExcelExportView extends AbstractXlsxView {

    @Override
    protected void buildExcelDocument(Map<String, Object> model, Workbook workbook, HttpServletRequest request,
                                      HttpServletResponse response) throws Exception {
        // The filename is UTF-8 encoded in Content-Disposition so non-ASCII names survive; a
        // missing fileName becomes "null.xlsx" through string concatenation.
        response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                .filename(model.get("fileName") + ".xlsx", StandardCharsets.UTF_8).build().toString());
        Sheet sheet = workbook.createSheet();
        for (Object row : (List<?>) model.get("rows")) {
            // The current physical row count is the next row index, so rows 0, 1, 2 are added in
            // model order.
            Row sheetRow = sheet.createRow(sheet.getPhysicalNumberOfRows());
            for (Object cell : (List<?>) row) {
                // Cells also take the next free column index; a null value becomes an empty
                // string, and any other value its toString().
                sheetRow.createCell(sheetRow.getPhysicalNumberOfCells()).setCellValue(Objects.toString(cell, ""));
            }
        }
    }
}
