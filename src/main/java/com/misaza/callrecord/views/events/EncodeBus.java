package com.misaza.callrecord.views.events;

/**
 * Carries the path of an exported file.
 */
public class EncodeBus {
    private String command;

    public EncodeBus(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }
}
