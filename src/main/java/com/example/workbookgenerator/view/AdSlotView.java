/*
 * Shows a single clickable ad image fetched in the background. loadAdAsync asks AdService for one
 * item on a daemon thread. Then, on the JavaFX thread, it either shows the image and records its
 * target link or hides the slot. Clicks pass the recorded link to openUrl, which tries the
 * application's host services first and the desktop browser second. The slot stays hidden and
 * unmanaged, so it takes no layout space, until an ad with a non-blank image URL arrives.
 */
package com.example.workbookgenerator.view;

import com.example.workbookgenerator.WorkbookGeneratorApplication;
import com.example.workbookgenerator.service.AdService;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

public class AdSlotView extends StackPane {

    private final ImageView imageView = new ImageView();
    /**
     * Written on the FX thread when an ad loads and read on each click; it is null until then, so
     * early clicks do nothing.
     */
    private String targetUrl;

    public AdSlotView() {
        setAlignment(Pos.CENTER);
        setPadding(new Insets(0));
        setMinSize(0, 0);

        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setCache(true);
        // Image height tracks the slot height less 4 px, so a 60 px slot gives a 56 px image, with
        // the width following the aspect ratio.
        imageView.fitHeightProperty().bind(heightProperty().subtract(4));

        getChildren().add(imageView);

        setCursor(Cursor.HAND);
        setOnMouseClicked(e -> openUrl(targetUrl));

        setVisible(false);
        setManaged(false);
    }

    /**
     * 异步加载广告（不阻塞 UI）
     */
    public void loadAdAsync(AdService adService, String softNumber, String advPosition) {
        if (adService == null) return;

        Task<AdService.AdvItem> task = new Task<>() {
            @Override
            protected AdService.AdvItem call() {
                // 网络请求在后台线程
                try {
                    return adService.getOneAdv(softNumber, advPosition);
                } catch (Exception ex) {
                    // Any request failure becomes null, so it ends in the succeeded handler's hide
                    // branch rather than in onFailed.
                    return null;
                }
            }
        };

        task.setOnSucceeded(e -> {
            AdService.AdvItem adv = task.getValue();
            if (adv == null || adv.advUrl() == null || adv.advUrl().isBlank()) {
                setVisible(false);
                setManaged(false);
                return;
            }

            targetUrl = adv.targetUrl();

            // If the Image constructor throws, for example on a malformed URL, the slot is hidden
            // instead of being left empty.
            try {
                // backgroundLoading=true，Image 会在后台线程解码
                Image img = new Image(adv.advUrl(), true);
                imageView.setImage(img);
                setVisible(true);
                setManaged(true);
            } catch (Exception ex) {
                setVisible(false);
                setManaged(false);
            }
        });

        task.setOnFailed(e -> {
            setVisible(false);
            setManaged(false);
        });

        Thread t = new Thread(task, "ad-load-thread");
        // Daemon thread, so a slow request never keeps the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    private void openUrl(String url) {
        if (url == null || url.isBlank()) return;
        try {
            java.net.URI uri = java.net.URI.create(url);
            try {
                if (WorkbookGeneratorApplication.getInstance() != null) {
                    WorkbookGeneratorApplication.getInstance()
                            .getHostServices()
                            .showDocument(uri.toString());
                    return;
                }
            } catch (Exception ignored) {
            }

            if (java.awt.Desktop.isDesktopSupported()) {
                java.awt.Desktop.getDesktop().browse(uri);
            }
        } catch (Exception e) {
        }
    }
}
