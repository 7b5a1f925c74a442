package com.obreto.converter.kfive.entity;

/**
 * An output format (type "MP3", cmd the ffmpeg output arguments, space separated) or a voice
 * effect (type its label, cmd the ffmpeg filter graph, null for the original sound).
 */
public class TransformTypeModel {
    private final String type;
    private final String cmd;

    /**
     * Both fields are fixed here. A null cmd is kept as is, so users of getCmd() get null back.
     */
    public TransformTypeModel(String type, String cmd) {
        this.type = type;
        this.cmd = cmd;
    }

    public String getType() {
        return type;
    }

    public String getCmd() {
        return cmd;
    }
}
