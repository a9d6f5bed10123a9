package com.cytelin.tuberlog2;

/**
 * Action what is to do on clicking on the positive dialog button
 */
public interface FinitDialogAction {
    /**
     * Called only from the positive button of FinitDialog, on the UI thread.
     */
    public void positiveAction();
}
