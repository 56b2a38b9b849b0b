/*
 * Entry point that logs a few startup diagnostics, builds the Spring context without a web server,
 * and stores it in a static field. Only then does it hand control to JavaFX, whose start() reads
 * that field.
 */
package com.example.workbookgenerator;

import java.util.Arrays;

import javafx.application.Application;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 应用启动器
 *
 * 在 JavaFX 启动前先启动 Spring Boot 上下文。
 */
public class WorkbookGeneratorLauncher {

    private static ConfigurableApplicationContext springContext;

    /**
     * The context must be assigned before Application.launch. That call blocks until the JavaFX
     * application exits, and it creates the Application instance that calls getSpringContext().
     */
    public static void main(String[] args) {
        System.out.println("[WorkbookDebug] Launcher main() entered");
        System.out.println("[WorkbookDebug] java.version=" + System.getProperty("java.version"));
        System.out.println("[WorkbookDebug] args=" + Arrays.toString(args));
        System.out.println("[WorkbookDebug] workbook.debug=" + System.getProperty("workbook.debug"));

        // 先启动Spring Boot上下文
        springContext = new SpringApplicationBuilder(WorkbookGeneratorApplication.class)
            .web(WebApplicationType.NONE)  // 桌面应用不需要web服务器
            .run(args);

        // 再启动JavaFX应用
        Application.launch(WorkbookGeneratorApplication.class, args);
    }

    /**
     * 获取 Spring 上下文（供 JavaFX Application 使用）
     */
    public static ConfigurableApplicationContext getSpringContext() {
        return springContext;
    }
}
