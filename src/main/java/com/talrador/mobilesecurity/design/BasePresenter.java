/*
 * Declares the start and stop lifecycle calls each presenter implements.
 */
package com.talrador.mobilesecurity.design;

public interface BasePresenter {
    void start();
    void stop();
}
