/*
 * Starts the JavaFX window on top of a Spring context that the launcher has already built. start()
 * fetches that context, lets it create the FXML controllers, and shows a transparent, undecorated
 * stage styled from the application stylesheet. The context, stage and instance sit in static
 * fields so other code can reach them through the getters. Closing the window shuts the context
 * down before exiting JavaFX.
 */
package com.example.workbookgenerator;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 习题字帖生成器 - 主应用类
 *
 * 采用 JavaFX + Spring Boot 混合架构：
 * - JavaFX 负责客户端图形界面
 * - Spring Boot 提供依赖注入和服务管理
 */
@SpringBootApplication
public class WorkbookGeneratorApplication extends Application {

    private static ConfigurableApplicationContext springContext;
    private static Stage primaryStage;
    /** JavaFX 启动阶段创建的实例 */
    private static Application instance;

    public WorkbookGeneratorApplication() {
        // Each construction overwrites this field. Application.launch builds its instance after
        // the Spring context has started, so the JavaFX instance is the one that remains.
        instance = this;
    }

    @Override
    public void start(Stage primaryStage) throws IOException {
        // 从启动器获取 Spring 上下文，由 Spring 创建 Controller
        springContext = WorkbookGeneratorLauncher.getSpringContext();
        WorkbookGeneratorApplication.primaryStage = primaryStage;

        // 加载主界面 FXML，通过 Spring 上下文创建 Controller
        FXMLLoader fxmlLoader = new FXMLLoader(
            getClass().getResource("/fxml/main.fxml")
        );
        // A bound method reference evaluates springContext at once, so start() fails with a
        // NullPointerException unless the launcher's main ran first.
        fxmlLoader.setControllerFactory(springContext::getBean);

        Parent root = fxmlLoader.load();

        // 创建透明背景的场景
        Scene scene = new Scene(root, 1200, 800);
        scene.setFill(Color.TRANSPARENT); // 场景背景透明

        // 加载样式表
        scene.getStylesheets().add(
            getClass().getResource("/application.css").toExternalForm()
        );

        // 移除窗口系统标题栏（透明）
        primaryStage.initStyle(StageStyle.TRANSPARENT);

        // 设置窗口图标
        primaryStage.getIcons().add(
            new Image(getClass().getResourceAsStream("/images/Logo.png"))
        );

        primaryStage.setTitle("习题字帖生成器");
        primaryStage.setScene(scene);
        // show() comes after initStyle, which JavaFX only accepts before the stage is first shown.
        primaryStage.show();

        // 关闭窗口时关闭 Spring 上下文并退出 JavaFX
        primaryStage.setOnCloseRequest(event -> {
            springContext.close();
            Platform.exit();
        });
    }

    public static Stage getPrimaryStage() {
        return primaryStage;
    }

    /**
     * 获取 JavaFX Application 实例
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * 获取 Spring 上下文
     */
    public static ConfigurableApplicationContext getSpringContext() {
        return springContext;
    }
}
