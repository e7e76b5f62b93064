package com.telvora.mimmo;

import javax.microedition.lcdui.Form;

/**
 * Form that asks the user a yes/no question. The caller sets the title and adds the commands.
 */
public class ConfirmForm extends Form {

    public ConfirmForm() {
        super("");
    }

    /**
     * Shows the question in place of the last one.
     */
    public void setMessage(String message) {
        while (this.size() > 0) this.delete(0);
        this.append(message);
    }
}
