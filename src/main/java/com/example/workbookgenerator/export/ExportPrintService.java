/*
 * Sends rendered worksheet pages, given as JavaFX nodes, to a printer, to numbered PNG files or to
 * a single A4 PDF. Each public entry point returns at once on a null or empty page list, then
 * requires AuthCodeDialog.ensureAuthorizedOrShow before showing any dialog. Printing picks a
 * printer through a choice dialog and lays each page out, scaled, onto a borderless A4 portrait
 * layout. Both exports rasterize each page with snapshotNode at twice its size on a white
 * background. These methods show modal dialogs, so they are meant to be called on the JavaFX
 * application thread.
 */
package com.example.workbookgenerator.export;

import com.example.workbookgenerator.authcode.AuthCodeDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Pos;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class ExportPrintService {
    private static Printer pickPreferredPrinter(Printer current) {
        if (current != null && !isVirtualPdfPrinter(current.getName())) {
            return current;
        }
        for (Printer p : Printer.getAllPrinters()) {
            if (p == null) {
                continue;
            }
            if (!isVirtualPdfPrinter(p.getName())) {
                return p;
            }
        }
        return current != null ? current : Printer.getDefaultPrinter();
    }

    private static boolean isVirtualPdfPrinter(String name) {
        if (name == null) {
            return false;
        }
        String n = name.toLowerCase();
        return n.contains("print to pdf") ||
                n.contains("microsoft print to pdf") ||
                n.contains("wps pdf") ||
                n.contains("pdf") ||
                n.contains("xps") ||
                n.contains("document writer") ||
                n.contains("fax");
    }

    /**
     * Stops at the first page the job rejects, ending the job without sending the remaining pages.
     */
    public void printPages(List<? extends Node> pages, Stage owner) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        // Authorization is checked before the printer dialog, so an unauthorized user never sees
        // it.
        if (!AuthCodeDialog.ensureAuthorizedOrShow(owner)) {
            return;
        }
        System.out.println("[ExportPrintService][printPages] start pages=" + pages.size());

        // Null means the user cancelled or no printers are installed; both end the call without
        // creating a job.
        Printer fxPrinter = chooseFxPrinterByDialog(owner);
        System.out.println("[ExportPrintService][printPages] fx.dialog selectedPrinter="
                + (fxPrinter == null ? "null" : fxPrinter.getName()));
        if (fxPrinter == null) {
            System.out.println("[ExportPrintService][printPages] user canceled fx printer dialog");
            return;
        }

        PrinterJob job = PrinterJob.createPrinterJob(fxPrinter);
        if (job == null) {
            System.out.println("[ExportPrintService][printPages] createPrinterJob(fxPrinter)=null");
            return;
        }
        System.out.println("[ExportPrintService][printPages] job.createdWithPrinter="
                + (job.getPrinter() == null ? "null" : job.getPrinter().getName()));

        // Zero margins on A4 portrait; the printable width and height from this layout are the
        // target size for scaledToFit.
        PageLayout layout = job.getPrinter().createPageLayout(Paper.A4, PageOrientation.PORTRAIT, 0, 0, 0, 0);
        System.out.println("[ExportPrintService][printPages] pageLayout printableW="
                + layout.getPrintableWidth() + " printableH=" + layout.getPrintableHeight()
                + " paper=" + layout.getPaper());

        int i = 0;
        for (Node page : pages) {
            i++;
            // CSS and layout run first so the page's bounds reflect its styled size; otherwise
            // they can be zero and scaledToFit would apply no scale.
            forceCssAndLayout(page);
            Node printable = scaledToFit(page, layout.getPrintableWidth(), layout.getPrintableHeight());
            System.out.println("[ExportPrintService][printPages] printPage start page=" + i + "/" + pages.size());
            boolean printed = job.printPage(layout, printable);
            System.out.println("[ExportPrintService][printPages] printPage result page=" + i + " printed=" + printed);
            if (!printed) {
                System.out.println("[ExportPrintService][printPages] printPage failed; will endJob and return");
                job.endJob();
                return;
            }
        }

        System.out.println("[ExportPrintService][printPages] endJob start");
        job.endJob();
        System.out.println("[ExportPrintService][printPages] endJob done");
    }

    /**
     * Starts on the system default printer, or the first listed one if there is none. The owner is
     * attached only when it already has a scene.
     */
    private Printer chooseFxPrinterByDialog(Stage owner) {
        List<Printer> printers = new ArrayList<>(Printer.getAllPrinters());
        if (printers.isEmpty()) {
            return null;
        }

        Printer initial = Printer.getDefaultPrinter();
        if (initial == null && !printers.isEmpty()) {
            initial = printers.get(0);
        }

        ChoiceDialog<Printer> dialog = new ChoiceDialog<>(initial, printers);
        dialog.setTitle("选择打印机");
        dialog.setHeaderText(null);
        dialog.setContentText("打印机：");
        if (owner != null && owner.getScene() != null) {
            dialog.initOwner(owner);
        }

        Optional<Printer> chosen = dialog.showAndWait();
        return chosen.orElse(null);
    }

    /**
     * Writes one file per page and never the chosen file itself: choosing "练习题.png" for three
     * pages writes 练习题_001.png to 练习题_003.png in the same folder, overwriting files of those
     * names.
     */
    public void exportAsPng(List<? extends Node> pages, Stage owner) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        if (!AuthCodeDialog.ensureAuthorizedOrShow(owner)) {
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("导出 PNG");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG", "*.png"));
        fc.setInitialFileName("练习题.png");

        File file = fc.showSaveDialog(owner);
        if (file == null) {
            return;
        }

        String baseName = stripExtension(file.getName());
        File dir = file.getParentFile();

        for (int i = 0; i < pages.size(); i++) {
            Node page = pages.get(i);
            BufferedImage img = snapshotNode(page);

            String name = baseName + "_" + String.format("%03d", i + 1) + ".png";
            File out = new File(dir, name);

            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                e.printStackTrace();
                new Alert(Alert.AlertType.ERROR, "导出PNG失败：" + out.getName() + "\n" + e.getMessage()).showAndWait();
                return;
            }
        }
    }

    /**
     * Builds the whole document in memory and saves once, so an IOException before save leaves no
     * PDF behind.
     */
    public void exportAsPdf(List<? extends Node> pages, Stage owner) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        if (!AuthCodeDialog.ensureAuthorizedOrShow(owner)) {
            return;
        }

        FileChooser fc = new FileChooser();
        fc.setTitle("导出 PDF");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        fc.setInitialFileName("练习题.pdf");

        File file = fc.showSaveDialog(owner);
        if (file == null) {
            return;
        }

        try (PDDocument doc = new PDDocument()) {
            PDRectangle a4 = PDRectangle.A4;

            for (Node page : pages) {
                BufferedImage img = snapshotNode(page);

                PDPage pdfPage = new PDPage(a4);
                doc.addPage(pdfPage);

                PDImageXObject pdImage = LosslessFactory.createFromImage(doc, img);
                float pageW = a4.getWidth();
                float pageH = a4.getHeight();

                float imgW = pdImage.getWidth();
                float imgH = pdImage.getHeight();
                // Fits the image inside A4 while keeping its aspect ratio. A 595x842 node
                // snapshotted at 2x is 1190x1684 px; against 595.28x841.89 pt, the width ratio is
                // about 0.5002 and the height ratio about 0.4999, so 0.4999 is used and x ≈ 0.2
                // centres it.
                float scale = Math.min(pageW / imgW, pageH / imgH);

                float drawW = imgW * scale;
                float drawH = imgH * scale;
                float x = (pageW - drawW) / 2;
                float y = (pageH - drawH) / 2;

                // Each page's content stream is closed before the next page is added.
                try (PDPageContentStream cs = new PDPageContentStream(doc, pdfPage)) {
                    cs.drawImage(pdImage, x, y, drawW, drawH);
                }
            }

            doc.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            new Alert(Alert.AlertType.ERROR, "导出PDF失败：" + file.getName() + "\n" + e.getMessage()).showAndWait();
        }
    }

    /**
     * Wraps the node in a StackPane fixed to the target size. Adding it to the wrapper removes it
     * from any previous parent, as a JavaFX node has only one parent. The uniform scale is the
     * smaller axis ratio, e.g. 800x1100 into 595x842 gives min(0.744, 0.765) = 0.744.
     */
    private Node scaledToFit(Node node, double targetW, double targetH) {
        StackPane wrapper = new StackPane(node);
        wrapper.setPrefSize(targetW, targetH);
        wrapper.setMinSize(targetW, targetH);
        wrapper.setMaxSize(targetW, targetH);

        double w = node.getBoundsInLocal().getWidth();
        double h = node.getBoundsInLocal().getHeight();
        // Falls back to the parent bounds when the local bounds are empty. If both are empty, or
        // the ratio is not finite, no scale is added.
        if (w <= 0 || h <= 0) {
            w = node.getBoundsInParent().getWidth();
            h = node.getBoundsInParent().getHeight();
        }

        if (w > 0 && h > 0) {
            double sx = targetW / w;
            double sy = targetH / h;
            double s = Math.min(sx, sy);

            if (Double.isFinite(s) && s > 0) {
                wrapper.getTransforms().add(new Scale(s, s));
            }
        }

        wrapper.setAlignment(Pos.CENTER);
        return wrapper;
    }

    /**
     * Null-safe; only Parent nodes have a layout pass to run.
     */
    private void forceCssAndLayout(Node node) {
        if (node == null) {
            return;
        }
        node.applyCss();
        if (node instanceof Parent p) {
            p.layout();
        }
    }

    /**
     * The 2x transform doubles the pixel size, so a 600x800 node becomes a 1200x1600 image. The
     * white fill replaces any transparent background. Unlike printing, only CSS is applied here,
     * with no layout pass.
     */
    private BufferedImage snapshotNode(Node node) {
        node.applyCss();

        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.WHITE);
        double scale = 2.0;
        params.setTransform(new Scale(scale, scale));

        WritableImage fxImg = node.snapshot(params, null);
        return SwingFXUtils.fromFXImage(fxImg, null);
    }

    /**
     * A dot at index 0 or no dot keeps the whole name, so ".png" stays ".png"; only the last
     * extension goes, so "a.b.png" becomes "a.b".
     */
    private String stripExtension(String name) {
        int idx = name.lastIndexOf('.');
        if (idx <= 0) {
            return name;
        }
        return name.substring(0, idx);
    }
}
