/*
 * Looks up Book allocations and turns them into QR codes. It returns either a Base64 PNG string
 * for one text or an Excel workbook of labelled QR images written to the user's Desktop.
 * exportToExcel draws each label through generateQRCodeImage, which encodes shelf code, barcode
 * and shelf name and prints the shortened shelf code under the code. Database reads go through
 * BookRepository.
 */
package com.tz.lib.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.tz.lib.model.Book;
import com.tz.lib.repository.BookRepository;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Picture;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BookService {

    @Autowired
    private BookRepository bookRepository;

    private static final Map<String, Book> bookDatabase = new HashMap<>();

    static {
        // 初始化预设数据
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        bookDatabase.put("0001706", new Book(115L, "0001706", "17（A）—2—5", "第17架第2层第5格", LocalDateTime.parse("2024-12-25 10:39:36", formatter)));
        bookDatabase.put("0001477", new Book(116L, "0001477", "1（A）—1—1", "第1架第1层第1格", LocalDateTime.parse("2024-12-25 10:39:36", formatter)));
        bookDatabase.put("0003496", new Book(117L, "0003496", "11（A）—2—5", "第11架第2层第5格", LocalDateTime.parse("2024-12-25 10:39:36", formatter)));
    }

    /**
     * Only the map's values are used as barcodes; its keys are ignored, and barcodes with no row
     * are simply absent from the result.
     */
    public List<Book> getBooksByBarcodes(Map<String, String> barcodes) {
        List<String> barcodeList = new ArrayList<>(barcodes.values());
        return bookRepository.findByBarcodeIn(barcodeList);
    }

    // 生成二维码图像并返回 Base64 编码字符串
    public String generateQRCode(String text) throws WriterException, IOException {
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        // The BitMatrix is requested at 105 by 140, and the loops below copy exactly that area
        // pixel by pixel, black for set bits and white otherwise.
        BitMatrix bitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, 105, 140); // 调整尺寸
        BufferedImage image = new BufferedImage(105, 140, BufferedImage.TYPE_INT_RGB); // 调整尺寸

        for (int x = 0; x < 105; x++) {
            for (int y = 0; y < 140; y++) {
                image.setRGB(x, y, bitMatrix.get(x, y) ? 0x000000 : 0xFFFFFF); // 黑白二维码
            }
        }

        // 将图像编码为 PNG
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(image, "PNG", baos);
        // Returns bare Base64 of the PNG bytes, with no data-URI prefix.
        return Base64.getEncoder().encodeToString(baos.toByteArray());
    }

    public File exportToExcel(List<Book> books) throws Exception {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("Books");

        // 设置列宽（单位为 1/256 字符宽度）
        int qrCodeWidth = 15 * 256;
        int spacerWidth = 5 * 256;

        // Ten columns alternate wide and narrow, so pictures sit in the wide columns 0, 2, 4, 6
        // and 8 with gaps between them.
        for (int i = 0; i < 10; i++) {
            if (i % 2 == 0) {
                sheet.setColumnWidth(i, qrCodeWidth); // 二维码列
            } else {
                sheet.setColumnWidth(i, spacerWidth); // 空行列
            }
        }

        int rowNum = 0;  // 当前行
        int colNum = 0;  // 当前列
        final int maxCols = 5;  // 每行放置 5 个二维码

        for (Book book : books) {
            // 生成二维码
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            BufferedImage qrImage = generateQRCodeImage(book.getShelfCode(), book.getBarcode(), book.getShelfName());

            ImageIO.write(qrImage, "PNG", baos);
            int pictureIdx = workbook.addPicture(baos.toByteArray(), Workbook.PICTURE_TYPE_PNG);

            Drawing<?> drawing = sheet.createDrawingPatriarch();
            CreationHelper helper = workbook.getCreationHelper();
            ClientAnchor anchor = helper.createClientAnchor();
            anchor.setCol1(colNum);
            anchor.setRow1(rowNum);

            Picture picture = drawing.createPicture(anchor, pictureIdx);
            // resize sets the picture to the image's own pixel size, spreading from the anchor
            // cell over as many cells as it needs.
            picture.resize();

            // 更新列位置
            colNum += 2;

            // 换行控制
            if (colNum >= maxCols * 2) {
                colNum = 0;
                rowNum += 7;
            }
        }

        // 保存到桌面
        String filePath = System.getProperty("user.home") + "/Desktop/Books_QRCode_" +
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".xlsx";
        File file = new File(filePath);

        // try-with-resources closes the file stream once the workbook is written, even if writing
        // fails; the workbook itself is closed afterwards.
        try (FileOutputStream fileOut = new FileOutputStream(file)) {
            workbook.write(fileOut);
        }
        workbook.close();
        return file;
    }

    // 生成二维码图像
    private BufferedImage generateQRCodeImage(String title, String barcode, String shelfName) throws WriterException {
        // 如果 title 超过 5 个字符，截取前 5 个字符并添加省略号
        if (title.length() > 5) {
            // Shelf code 17（A）—2—5 keeps its first five characters and becomes 17（A）..., which is
            // both encoded and printed.
            title = title.substring(0, 5) + "...";
        }
        // 拼接二维码内容，包含 title
        String qrContent = String.join(", ", title, barcode, shelfName);
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");  // 设置字符编码为UTF-8
        // UTF-8 lets Chinese shelf names encode correctly, and level H lets the code survive the
        // most damage at the cost of density.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);  // 最高容错率

        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        BitMatrix bitMatrix = qrCodeWriter.encode(qrContent, BarcodeFormat.QR_CODE, 120, 120, hints);

        // 获取二维码的宽高
        int qrWidth = bitMatrix.getWidth();
        int qrHeight = bitMatrix.getHeight();

        // 创建二维码图像
        BufferedImage qrImage = new BufferedImage(qrWidth, qrHeight, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < qrWidth; x++) {
            for (int y = 0; y < qrHeight; y++) {
                qrImage.setRGB(x, y, bitMatrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }

        // 创建新图像，用于绘制 title 在底部
        int titleHeight = 20;  // 用于绘制title的区域高度
        // The canvas is 20 pixels taller than the code, and that band under the code holds the
        // title.
        BufferedImage combinedImage = new BufferedImage(qrWidth, qrHeight + titleHeight, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = combinedImage.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, qrWidth, qrHeight + titleHeight); // 填充背景为白色
        g.drawImage(qrImage, 0, 0, null); // 绘制二维码图像

        // 绘制 title，设置字体为宋体，大小12号
        g.setColor(Color.BLACK);
        g.setFont(new Font("宋体", Font.PLAIN, 12)); // 设置字体大小为12号
        FontMetrics fontMetrics = g.getFontMetrics();

        // 获取 title 的宽度
        int titleWidth = fontMetrics.stringWidth(title);
        int titleX = 5; // 居左对齐，稍微留一点边距
        // The baseline sits near the middle of the band: for a 120-pixel code and an ascent of 12,
        // it is 120 + 10 + 6 - 2 = 134.
        int titleY = qrHeight + (titleHeight / 2) + (fontMetrics.getAscent() / 2) - 2; // 垂直居中稍微偏高一点

        // 绘制 title
        g.drawString(title, titleX, titleY);
        g.dispose();

        return combinedImage; // 返回合并了二维码和 title 的图像
    }

    /**
     * Returns null when no book has this barcode.
     */
    public Book getBookByBarcode(String barcode) {
        return bookRepository.findBookByBarcode(barcode);
    }
}
