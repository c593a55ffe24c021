package com.tz.lib.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.web.multipart.MultipartFile;

public class ExcelUtils {

    /**
     * Reads the first sheet of an .xlsx or .xls file. The first row holds the column names; every
     * later row with any text becomes a map from column name to the cell's text as shown. A blank
     * cell puts no entry. A file that is no spreadsheet throws.
     */
    public static List<Map<String, String>> parseExcel(MultipartFile file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        DataFormatter formatter = new DataFormatter(); // 按显示文本读取，条形码前导零不丢失
        try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(sheet.getFirstRowNum());
            for (Row row : sheet) {
                if (row == header) {
                    continue;
                }
                Map<String, String> values = new HashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    Cell name = header.getCell(cell.getColumnIndex());
                    if (!text.isEmpty() && name != null) {
                        values.put(formatter.formatCellValue(name), text);
                    }
                }
                if (!values.isEmpty()) {
                    rows.add(values);
                }
            }
        }
        return rows;
    }
}
