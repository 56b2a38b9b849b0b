/*
 * Empty Spring bean whose post-construct hook performs no work.
 */
package com.example.workbookgenerator.view;

import jakarta.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class LoginView {
    @PostConstruct
    public void initialize() {
    }
}
