package com.prilaria.dailybibleKJV.model;

import com.orm.SugarRecord;
import com.orm.dsl.Column;
import com.orm.dsl.Unique;

/**
 * A daily text; contentId is the web API's id, so each is stored once.
 */
public class Content extends SugarRecord {
    @Unique
    long contentId;
    String title;
    String text;
    @Column(name = "createdAt")
    String createdAt;

    public Content() {
    }

    public Content(long contentId, String title, String text, String createdAt) {
        this.contentId = contentId;
        this.title = title;
        this.text = text;
        this.createdAt = createdAt;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
