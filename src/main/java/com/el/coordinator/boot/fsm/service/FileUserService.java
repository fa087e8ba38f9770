/*
 * Gives the current user as plain text, the form that job records take.
 */
package com.el.coordinator.boot.fsm.service;

/**
 * 当前用户，由使用方提供（可选）
 */
public interface FileUserService {

    String currentUser();
}
