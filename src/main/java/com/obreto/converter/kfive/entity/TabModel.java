package com.obreto.converter.kfive.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a tool list (ToolFragment, HomeFrament). The list order is the order the
 * fragments' click positions use, so an entry must not be moved without changing them too.
 */
public class TabModel {
    private final String title;

    public TabModel(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    /**
     * ToolFragment's tools, positions 0-5 of its fragmentAdClose.
     */
    public static List<TabModel> getData() {
        return build("视频裁剪", "音频裁剪", "音频合并", "视频合并", "音频提取", "视频压缩");
    }

    /**
     * HomeFrament's entries, positions 0-14 of its fragmentAdClose.
     */
    public static List<TabModel> getHomeData() {
        // Fifteen entries. Index 6 (添加配音) makes HomeFrament pick a video and then an audio, and
        // index 9 picks up to nine videos.
        return build("音频格式转换", "音频变速", "淡入淡出", "音频参数调整", "音量调节", "变声",
                "添加配音", "多音频混音", "背景音乐", "视频格式转换", "图片格式转换", "录音转文字",
                "音频压缩", "文件压缩", "PDF转图片");
    }

    /**
     * Entries keep the argument order, which is the position order the fragments switch on.
     */
    private static List<TabModel> build(String... titles) {
        List<TabModel> list = new ArrayList<>();
        for (String title : titles) {
            list.add(new TabModel(title));
        }
        return list;
    }
}
